package norravio.android.markdown.utils

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import norravio.android.markdown.App
import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.util.StringUtils

/**
 * Where the app keeps its files: new drafts and local copies in the app's own files folder
 * (listed by the local tab), cloud copies in a cache folder kept out of that list.
 */
object FileUtil {

    private const val NORRAVIO_CACHE_DIR = "norravio"

    /**
     * The folder for local drafts: the app's external files folder, or its internal one when
     * there is no external storage.
     */
    private fun getLocalDir(): File {
        val dir = App.context.getExternalFilesDir(null) ?: App.context.filesDir
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** The local drafts folder + [name]. */
    @JvmStatic
    fun getCacheFile(name: String): File = File(getLocalDir(), name)

    /** The folder for copies of cloud files; nothing under it counts as a local file. */
    @JvmStatic
    fun getNorravioCacheDir(): File {
        val dir = File(App.context.externalCacheDir ?: App.context.cacheDir, NORRAVIO_CACHE_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** One folder per content hash: the cloud copy of [name] with that [hash]. */
    @JvmStatic
    fun getUniqueCacheFile(hash: String?, name: String): File {
        val dir = File(getNorravioCacheDir(), hash ?: "")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, name)
    }

    @JvmStatic
    fun getUniqueCacheFile(metadata: Metadata, name: String): File = getUniqueCacheFile(metadata.hash, name)

    /** Null when the cloud file carries no metadata (so no hash). */
    @JvmStatic
    fun getUniqueCacheFile(file: MyNorravioFile): File? =
        file.metadata?.let { getUniqueCacheFile(it.hash, file.name) }

    @JvmStatic
    fun isMarkdownFile(name: String?): Boolean = name != null && name.lowercase().endsWith(".md")

    @JvmStatic
    fun readableFileSize(size: Long): String = StringUtils.readableFileSize(size)

    /** Puts [inserted] before the extension: ("note.md", "（1）") gives "note（1）.md". */
    @JvmStatic
    fun updateFileName(fileName: String, inserted: String): String {
        val dot = fileName.lastIndexOf('.')
        return if (dot > 0) fileName.substring(0, dot) + inserted + fileName.substring(dot) else fileName + inserted
    }

    /** Has the media scanner index [file]; [callback] gets the scanned path and its content URI. */
    @JvmStatic
    fun updateMediaStore(file: File, callback: ((String?, Uri?) -> Unit)?) {
        MediaScannerConnection.scanFile(App.context, arrayOf(file.absolutePath), null) { path, uri ->
            callback?.invoke(path, uri)
        }
    }

    /**
     * The file behind [uri]: a file URI's path, a content URI's DATA column, or else a copy of
     * the content in the cloud-copy folder (the editor writes saves back to the URI itself).
     */
    @JvmStatic
    fun getFileByUri(context: Context, uri: Uri?): File? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path?.let { File(it) }
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) return null
        var displayName: String? = null
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (dataIndex >= 0) {
                        val path = cursor.getString(dataIndex)
                        if (path != null && File(path).canRead()) return File(path)
                    }
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) displayName = cursor.getString(nameIndex)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val name = displayName ?: uri.lastPathSegment?.substringAfterLast('/') ?: return null
        return try {
            val copy = getUniqueCacheFile("external", name)
            context.contentResolver.openInputStream(uri)?.use { input ->
                copy.outputStream().use { input.copyTo(it) }
            } ?: return null
            copy
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
