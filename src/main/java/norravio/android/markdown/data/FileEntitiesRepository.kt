/*
 * Builds the list of local Markdown files shown by the app. The MediaStore is queried off the main
 * thread for files whose name ends in .md, newest edits first. The results are filtered to
 * existing, non-empty files outside the Norravio cache directory. Then .md files from the app's
 * own external files directory are appended if their path is not already listed.
 */
package norravio.android.markdown.data

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import io.reactivex.Flowable
import java.io.File
import norravio.android.markdown.App
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.schedulers.SchedulerProvider

object FileEntitiesRepository {
    /**
     * 获取这个 Context 中所有的 FileEntity，媒体库中的 FileEntities 是按照最近编辑的先排列的
     * @param context 这个 context 仅仅被用于访问媒体库，因此一般来说 ApplicationContext 即可
     */
    fun listFilesOf(context: Context): Flowable<List<FileEntity>> {
        // The single emitted list is built on the io scheduler, so subscribers must switch threads
        // themselves before touching views.
        return Flowable.just(context)
            .subscribeOn(SchedulerProvider.io())
            .map { getLocalMarkdownFiles(it) }
    }

    internal fun getLocalMarkdownFiles(context: Context): List<FileEntity> {
        val list = ArrayList<FileEntity>()
        val contentResolver = context.contentResolver
        var cursor: Cursor? = null
        // DATA is requested in both branches because it is the only column read back.
        // RELATIVE_PATH is added only on Android R and above.
        val projection: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.DATA)
        else
            arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA)
        // On R and above, matching uses the display name. Before R it uses the full DATA path.
        // With the pattern %.md, a name such as notes.md matches either way.
        val selection: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ? "
            else
                MediaStore.Files.FileColumns.DATA + " LIKE ? "
        val selectionArgs = arrayOf("%.md")
        val sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        // Before Q, the literal volume name is passed instead of the VOLUME_EXTERNAL constant.
        val queryUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else
            MediaStore.Files.getContentUri("external")
        // Any exception during the query or iteration is printed, and the entities gathered so far
        // are kept. The app-directory files are still added afterwards.
        try {
            cursor = contentResolver.query(queryUri,
                projection, selection, selectionArgs, sortOrder)
            val index = cursor!!.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            while (cursor.moveToNext()) {
                val path = cursor.getString(index)
                val file = File(path)
                // Missing or zero-length files are skipped, and so is anything under the Norravio
                // cache directory.
                if (file.exists() && file.length() > 0) {
                    // A substring test, so any path that contains the cache directory's path is
                    // excluded, nested folders included.
                    if (!file.absolutePath.contains(FileUtil.getNorravioCacheDir().absolutePath)) {
                        list.add(FileEntity(file))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }
        // These entries go after the MediaStore ones, so they do not take part in the newest-first
        // order.
        list.addAll(addLocalMdFiles(list))
        return list
    }

    /**
     * 获取应用外部文件目录下的.md的文件
     */
    private fun addLocalMdFiles(entities: ArrayList<FileEntity>): ArrayList<FileEntity> {
        val externalFilesDir = App.context.getExternalFilesDir(null)
        val list = ArrayList<FileEntity>()
        externalFilesDir?.listFiles()?.forEach {
            // Only direct children are checked, and the test is case-sensitive, so notes.MD is
            // skipped here.
            val isMarkDown = it.path.endsWith(".md")
            if (it.exists() && it.length() > 0 && isMarkDown && !isExist(
                    entities,
                    it.path
                )
            ) {
                list.add(FileEntity(it))
            }
        }
        return list
    }

    /**
     * A linear scan comparing exact path strings. Paths that differ only in form, such as relative
     * versus absolute, count as distinct.
     */
    private fun isExist(entities: ArrayList<FileEntity>, path: String): Boolean {
        entities.forEach {
            if (it.file.path == path) {
                return true
            }
        }
        return false
    }
}
