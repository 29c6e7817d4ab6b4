/*
 * Wraps a remote file API and a separate download API to list, look up, lock, upload and download
 * files inside a sandbox. The Flowable-returning methods wrap blocking calls, emit a single value
 * and run on the IO scheduler. The other methods block the calling thread through execute(). Lock
 * state is mirrored locally: a successful lock stores the server's opOrderStamp in FileLockSP
 * under the file path, and a successful unlock removes it. updateApi replaces both API fields, so
 * every later call goes through the new instances.
 */
package norravio.android.markdown.ui.norravio

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.io.File
import norravio.android.markdown.Injection
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.markdown.utils.FileLockSP
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.api.NorravioApi
import norravio.android.sdk.download.DownloadProgressListener
import norravio.android.sdk.download.NorravioDownloadFileApi
import norravio.android.sdk.model.FileLockV1
import norravio.android.sdk.model.FileLockV1Response
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.MetadataList
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.model.UserInfo
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.MetadataUtils
import norravio.android.sdk.util.SandboxUtils
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Both API references are var because updateApi reassigns them at runtime.
 */
class NorravioFilesRepository(var norravioApi: NorravioApi,
                              var downloadFileApi: NorravioDownloadFileApi) {

    /**
     * Each emitted UserInfo is saved to UserInfoRepository before subscribers receive it, so the
     * stored copy is written on the IO thread.
     */
    fun fetchUserInfo(): Flowable<UserInfo> = norravioApi.userInfoV2
            .subscribeOn(SchedulerProvider.io())
            .doOnNext { UserInfoRepository.getInstance().saveUserInfo(it) }

    fun listDirectories(sandbox: Sandbox, path: String): Flowable<MutableList<Metadata>> {
        // Emits the whole paged listing as one list and then completes; any exception thrown by
        // the blocking requests is routed to onError instead of escaping the emitter.
        return Flowable.create<MutableList<Metadata>>({ emitter ->
            try {
                val metadataList = listDirectoriesSync(sandbox, path)
                emitter.onNext(metadataList)
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(SchedulerProvider.io())
    }

    /**
     * Turns the Sandbox into its encoded id and magic strings, then runs the paging loop below.
     */
    private fun listDirectoriesSync(sandbox: Sandbox, path: String): MutableList<Metadata> {
        return listDirectoriesSync(SandboxUtils.encodeSandboxId(sandbox),
                SandboxUtils.encodeMagic(sandbox),
                path)
    }

    // Pages through the directory listing, continuing after the last returned entry while the result is truncated
    fun listDirectoriesSync(sndId: String, sndMagic: String, path: String): MutableList<Metadata> {
        // Both cursors start null, so the first request reads from the beginning of the directory;
        // each later request sends the etag and cursor from the previous page.
        var etag: String? = null
        var startAfter: String? = null
        val result = mutableListOf<Metadata>()
        var response: MetadataList?
        do {
            // execute() blocks until the response arrives, which is why callers must stay off the
            // main thread.
            response = norravioApi.getMetadataList(sndId, sndMagic, path, etag, startAfter).execute().body()
            if (response != null) {
                etag = response.etag
                response.contents?.let {
                    if (it.isNotEmpty()) {
                        // The next page starts after the display name of the last entry. For
                        // example, a truncated page ending in "b.md" makes the next request pass
                        // "b.md". An empty page leaves the cursor unchanged.
                        startAfter = MetadataUtils.getDisplayName(it[it.size - 1])
                        result.addAll(it)
                    }
                }
            }
            // Paging stops when the server reports no more entries, or when no entry has been seen
            // yet, which covers an empty first page.
            if (response!!.isTruncated.not() || startAfter == null) {
                break
            }
        } while (true)
        return result
    }

    fun fileSync(sndId: String,
                 sndMagic: String,
                 path: String): Metadata? {
        // Fetches metadata for one path with no etag or cursor; the result is null when the
        // response has no body.
        return norravioApi.getMetadata(sndId, sndMagic, path, null, null)
                .execute()
                .body()
    }

    fun lockFile(sndId: String, sndMagic: String, path: String): FileLockV1Response {
        // Lock and unlock send the same request shape and differ only in the second flag, true
        // here.
        val result = norravioApi.updateFileLockV1(sndId, sndMagic, FileLockV1(path, true, false))
                .execute()
                .body()!!
        // The stamp is stored only after the call succeeds; a failed request or an empty body
        // throws before FileLockSP is touched.
        FileLockSP.put(path, result.opOrderStamp)
        return result
    }

    /**
     * Makes the same request as lockFile, but any failure is swallowed, so nothing is stored and
     * the caller gets no signal.
     */
    fun lockFileQuietly(sndId: String, sndMagic: String, path: String) {
        try {
            val result = norravioApi.updateFileLockV1(sndId, sndMagic, FileLockV1(path, true, false))
                    .execute()
                    .body()!!
            FileLockSP.put(path, result.opOrderStamp)
        } catch (ignored: Exception) {

        }
    }

    fun unlockFile(sndId: String, sndMagic: String, path: String): FileLockV1Response {
        val result = norravioApi.updateFileLockV1(sndId, sndMagic, FileLockV1(path, false, false))
                .execute()
                .body()!!
        // The local stamp is cleared only after the server accepts the unlock; if the request
        // throws, the entry stays.
        FileLockSP.remove(path)
        return result
    }

    fun checkSyncFileExists(fileEntity: FileEntity): Flowable<MutableList<Metadata>> {
        return Flowable.create<MutableList<Metadata>>({ emitter ->
            try {
                emitter.onNext(getSyncFileMetadata(fileEntity))
                emitter.onComplete()
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(SchedulerProvider.io())
    }

    // Searches the parent directory listing page by page and returns the matching entry as soon as it is found
    private fun getSyncFileMetadata(syncFile: FileEntity): MutableList<Metadata> {
        // Walks the parent directory, which is subPath or the root separator when subPath is
        // empty, using the same etag and cursor paging as listDirectoriesSync.
        var etag: String? = null
        var startAfter: String? = null
        val result = mutableListOf<Metadata>()
        var response: MetadataList?
        val remotePath = if (syncFile.subPath.isEmpty()) File.separator else syncFile.subPath
        do {
            response = norravioApi.getMetadataList(syncFile.sandboxId, syncFile.sandboxMagic, remotePath, etag, startAfter).execute().body()
            if (response != null) {
                etag = response.etag
                response.contents?.let {
                    if (it.isNotEmpty()) {
                        startAfter = MetadataUtils.getDisplayName(it[it.size - 1])
                        it.forEach { item ->
                            val remoteFilePath = "${syncFile.subPath}${File.separator}${syncFile.name}".replace("//", "/")
                            // The wanted path is subPath, a separator and the name, with "//"
                            // collapsed. For example, subPath "/" and name "a.md" give "//a.md",
                            // which becomes "/a.md". The result holds one entry when found and
                            // stays empty otherwise.
                            if (item.path == remoteFilePath) {
                                result.add(item)
                                return result
                            }
                        }
                    }
                }
            }
        } while (response!!.isTruncated && startAfter != null)
        return result
    }

    /**
     * Sends the file with no media type to subPath joined to the name by "/", with a doubled slash
     * collapsed.
     */
    fun uploadFile(fileEntity: FileEntity, norravioPath: NorravioPath): Metadata {
        return norravioApi.uploadFile(
                norravioPath.sandboxId,
                norravioPath.magicId,
                "${norravioPath.subPath}/${fileEntity.name}".replace("//", "/"),
                fileEntity.file.asRequestBody(null))
                .execute()
                .body()!!
    }

    /**
     * Same as the overload above, but takes the sandbox strings directly and joins the path with
     * File.separator.
     */
    fun uploadFile(fileEntity: FileEntity,
                   sandboxId: String,
                   magicId: String,
                   subPath: String): Metadata {
        return norravioApi.uploadFile(
                sandboxId,
                magicId,
                "$subPath${File.separator}${fileEntity.name}".replace("//", "/"),
                fileEntity.file.asRequestBody(null))
                .execute()
                .body()!!
    }

    /**
     * Both API fields are replaced after the release. Callers that kept the earlier NorravioApi
     * reference still hold the old instance.
     */
    fun updateApi(): NorravioApi {
        // Existing API instances are released before new ones are obtained from Injection.
        ApiManager.forceReleaseApis()
        norravioApi = Injection.provideNorravioAPI()
        downloadFileApi = Injection.provideNorravioDownloadAPI()
        return norravioApi
    }

    fun downloadFile(norravioFile: MyNorravioFile,
                     destFile: File,
                     listener: DownloadProgressListener) {
        // Encodes the file's sandbox the same way as listDirectories and passes the metadata
        // version as text.
        return downloadFileApi.downloadFile(
                SandboxUtils.encodeSandboxId(norravioFile.sandbox),
                SandboxUtils.encodeMagic(norravioFile.sandbox),
                norravioFile.absolutePath,
                norravioFile.metadata?.version.toString(),
                destFile,
                listener)
    }

    fun downloadFile(sandboxId: String,
                     sandboxMagic: String,
                     path: String,
                     version: String,
                     destFile: File,
                     listener: DownloadProgressListener) {
        // Forwards every argument unchanged to the download API, which reports progress through
        // the listener.
        return downloadFileApi.downloadFile(
                sandboxId,
                sandboxMagic,
                path,
                version,
                destFile,
                listener)
    }
}
