/*
 * Loads a Markdown file for an editor view and writes the view's save requests back to storage.
 * Content goes to the view Base64-encoded inside JSON, and save data comes back the same way. Each
 * load, save and remote lock check first clears mDisposable, so starting one cancels whichever is
 * still running. Lock state compares a remote metadata stamp with the stamp FileLockSP stores
 * under the file path, where 0 means none is stored. Relative images are resolved against the
 * document's remote folder, whose listing is cached, and are served from a local cache file that
 * is downloaded on first use.
 */
package norravio.android.markdown.ui.markdowneditor

import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceResponse
import com.google.gson.Gson
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import norravio.android.markdown.App
import norravio.android.markdown.Injection
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.jsbean.ReadFileBean
import norravio.android.markdown.data.jsbean.SaveFileBean
import norravio.android.markdown.ui.norravio.NorravioFilesRepository
import norravio.android.markdown.utils.ExceptionUtils
import norravio.android.markdown.utils.FileLockSP
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.model.Metadata
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader

class MDEditorPresenter(private val mView: MDEditorContract.View) : MDEditorContract.Presenter {

    /**
     * Holds only the current operation's subscription, because every public operation clears it
     * before adding its own.
     */
    private val mDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Cached listing of the remote folder named by mdListFolder. The two fields are replaced
     * together whenever an image from a different folder is requested.
     */
    private var mdListMetadata: List<Metadata>? = null
    private var mdListFolder: String? = null

    init {
        mView.setPresenter(this)
    }

    override fun loadFile(fileEntity: FileEntity) {
        // Cancels any save, load or lock check still in flight, so a late result from it cannot
        // reach the view.
        mDisposable.clear()
        val disposable = Flowable.create<String>({
            val fileContent = readFile(fileEntity.file)
            saveRecentlyOpenedFile(fileEntity, fileContent)

            var readFileBean = ReadFileBean()
            // The JSON sent to the view carries the UTF-8 bytes of the text encoded as Base64, not
            // raw text.
            val encode = Base64.encodeToString(fileContent.toByteArray(), Base64.DEFAULT)
            readFileBean.data = encode
            it.onNext(Gson().toJson(readFileBean))
            it.onComplete()
        }, BackpressureStrategy.LATEST)
                .subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe({
                    mView.showEditorUI(it)
                }, {
                    mView.showFileLoadFailedUI()
                })
        mDisposable.add(disposable)
    }

    override fun saveFile(fileEntity: FileEntity, data: String, isBack: Boolean) {
        mDisposable.clear()
        val disposable = Observable.fromCallable {
            // The view sends a JSON SaveFileBean whose source selects the branch below and whose
            // data holds the Base64 text.
            var saveFileBean = Gson().fromJson(data, SaveFileBean::class.java)

            // A back save always writes and then calls backFileUpload, whatever its source is, and
            // its errors are not shown to the user.
            if (isBack) {
                backupLocal(saveFileBean, fileEntity)
                mView.backFileUpload()
            } else {
                when (saveFileBean.source) {
                    "native:saveFile" -> {
                        backupLocal(saveFileBean, fileEntity)
                        mView.unBackFileUpload(false)
                    }
                    "manual" -> {
                        // A manual save that still needs a rename writes nothing and reports
                        // nothing here.
                        if (!mView.isNeedRename(fileEntity)) {
                            backupLocal(saveFileBean, fileEntity)
                            mView.unBackFileUpload(true)
                        }
                    }
                    else -> mView.callbackH5SaveIsSuccess(false)
                }
            }
        }
                .subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe({}, {
                    if (!isBack) {
                        mView.showSaveFailedUI()
                    }
                })
        mDisposable.add(disposable)
    }

    private fun backupLocal(saveFileBean: SaveFileBean, fileEntity: FileEntity) {
        // A null data field throws here, and the exception reaches saveFile's error handler.
        val decode = Base64.decode(saveFileBean.data!!, Base64.DEFAULT)
        val fileContent = String(decode)
        saveRecentlyOpenedFile(fileEntity, fileContent)
        // The local copy is written first. A failure writing to originUri is logged and rethrown,
        // so the save fails instead of reporting success.
        fileEntity.file.writeText(fileContent)

        fileEntity.originUri?.let { originUri ->
            try {
                // Mode "wt" truncates the target, so shorter content does not leave old bytes
                // behind.
                var outputStream = App.context.contentResolver.openOutputStream(originUri, "wt")
                outputStream?.let {
                    try {
                        val bytes = fileContent.toByteArray()
                        outputStream.write(bytes, 0, bytes.size)
                        outputStream.flush()
                    } finally {
                        // Runs even if writing fails; the outer catch then reports the failure.
                        outputStream.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
        }
        // Reached only when both writes succeeded, because any exception above skips this call.
        mView.callbackH5SaveIsSuccess(true)
    }

    private fun readFile(file: File): String {
        var stringBuilder = StringBuilder()
        // Every line gets a trailing newline, including the last, so a file without a final
        // newline gains one when read.
        BufferedReader(FileReader(file)).use {
            var line: String = ""
            do {
                line = it.readLine() ?: break
                stringBuilder.append(line)
                stringBuilder.append("\n")
            } while (true)
        }
        return stringBuilder.toString()
    }

    private fun saveRecentlyOpenedFile(fileEntity: FileEntity, fileContent: String) {
        // The summary keeps only the characters inside the regex's code-point range and drops all
        // others.
        var desc = fileContent.replace(Regex("[^\u4e00-\u9fa5]"), "")
        // A result of 51 or more characters is cut to its first 49, and one of exactly 50 is kept
        // whole.
        if (desc.length > 50) {
            desc = desc.substring(0, 49)
        }
        fileEntity.summary = desc
        RecentFilesRepository.getInstance().saveRecentlyOpenedFile(fileEntity)
    }

    override fun unsubscribe() {
    }

    override fun subscribe() {
    }

    override fun checkLockStateRemote(fileEntity: FileEntity) {
        mDisposable.clear()
        val disposable = Observable.fromCallable {
            // A blank owner means the file is not locked by someone else, and checkLockUpdateUI
            // relies on this. A null metadata result also leaves it blank.
            var owner = ""
            val metadata = mNorravioFilesRepository.fileSync(fileEntity.sandboxId, fileEntity.sandboxMagic, fileEntity.netAbsolutePath)
            metadata?.let {
                if (!lockIsSame(fileEntity, it)) {
                    // A null nickname throws, and the exception is passed to
                    // ExceptionUtils.defaultDeal instead of updating the UI.
                    owner = it.auxInfo?.nickName!!
                }
            }
            owner
        }
                .subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe({
                    checkLockUpdateUI(it)
                }, {
                    ExceptionUtils.defaultDeal(it)
                })
        mDisposable.add(disposable)
    }

    override fun checkIsLock(fileEntity: FileEntity): Boolean {
        // Returns true only when the entity has auxInfo and its stamp differs from the stored one.
        // With nothing stored, any stamp other than 0 counts as locked.
        return fileEntity.auxInfo?.let {
            it.opOrderStamp != FileLockSP.get(fileEntity.netAbsolutePath, 0L)
        } ?: false
    }

    private fun checkLockUpdateUI(it: String) {
        if (it.isNotBlank()) {
            mView.showFileLockedTips(it)
        } else {
            mView.redirectUnLockedUI()
        }
    }

    private fun lockIsSame(fileEntity: FileEntity, metadata: Metadata): Boolean {
        // When the remote file carries no lock info, this also calls lockFile and treats the lock
        // as already held by this client.
        if (metadata.auxInfo != null) {
            val lock = FileLockSP.get(metadata.path, 0L)
            return metadata.auxInfo.opOrderStamp == lock
        } else {
            mNorravioFilesRepository.lockFile(fileEntity.sandboxId, fileEntity.sandboxMagic, fileEntity.netAbsolutePath)
            return true
        }
    }

    /**
     * @return null -> use original uri
     */
    override fun getRelativeImageResource(uri: Uri, currentFileEntity: FileEntity): WebResourceResponse? {
        if (uri.isOpaque) {
            return null
        }

        uri.getQueryParameter("relativePath")?.let {
            try {
                // For example, "./img/a.png" splits into [".", "img", "a.png"], and with subPath
                // "/docs" this gives folder "/docs/img" and target "/docs/img/a.png". A path with
                // fewer than three parts throws, is caught below, and falls back to null.
                val split = it.split("/")

                val repository = Injection.provideNorravioFilesRepository()

                // The listing is fetched once per folder. Later images in the same folder are
                // looked up in that listing.
                val folder = (currentFileEntity.subPath + "/" + split[1]).replace("//", "/")
                if (mdListMetadata == null || mdListFolder != folder) {
                    mdListMetadata = repository.listDirectoriesSync(
                            currentFileEntity.sandboxId,
                            currentFileEntity.sandboxMagic,
                            folder)
                    mdListFolder = folder
                }

                mdListMetadata?.let { listMetadata ->
                    // A document at the root has subPath "/", which must not double the slash.
                    val targetFileAbsPath = (currentFileEntity.subPath + "/" + split[1] + "/" + split[2]).replace("//", "/")
                    val metadata: Metadata? = findImageMeta(targetFileAbsPath, listMetadata)
                    metadata?.let {
                        // The cache file is keyed by the content hash, so a changed remote image
                        // gets a new cache file instead of reusing the stale one.
                        val imageCache = FileUtil.getUniqueCacheFile(metadata.hash, split[2])
                        // The download runs only when the cache file is missing or empty, and it
                        // runs on the calling thread before the stream is opened.
                        if (!imageCache.exists() || imageCache.length() <= 0) {
                            repository.downloadFile(
                                    currentFileEntity.sandboxId,
                                    currentFileEntity.sandboxMagic,
                                    targetFileAbsPath,
                                    it.version.toString(),
                                    imageCache
                            ) { _: Long, _: Long -> }
                        }
                        return WebResourceResponse("*", "UTF-8", FileInputStream(imageCache))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Reached for an opaque URI, a missing relativePath, an image absent from the listing, or
        // any exception.
        return null
    }

    /**
     * Linear scan that returns the first entry whose path exactly equals the target, or null if
     * none does.
     */
    private fun findImageMeta(targetImageName: String, listMetadata: List<Metadata>): Metadata? {
        var metadata: Metadata? = null
        for (index in listMetadata.indices) {
            if (listMetadata[index].path == targetImageName) {
                metadata = listMetadata[index]
                break
            }
        }
        return metadata
    }

    companion object {
        /**
         * Each access asks Injection for the repository again instead of holding one instance.
         */
        private val mNorravioFilesRepository: NorravioFilesRepository
            get() = Injection.provideNorravioFilesRepository()

        @JvmStatic
        fun unlockIfHaveLock(sandboxId: String, magicId: String, absolutePath: String) {
            // A stored stamp of 0 means this client holds no lock, so there is nothing to release.
            if (FileLockSP.get(absolutePath, 0L) == 0L) {
                return
            } else {
                // Fire-and-forget: the subscription is not kept, so it cannot be cancelled, and it
                // is not tied to any presenter instance.
                Observable.fromCallable {
                    mNorravioFilesRepository.unlockFile(sandboxId, magicId, absolutePath)
                }
                        .subscribeOn(SchedulerProvider.io())
                        .subscribe({}, {
                            ExceptionUtils.defaultDeal(it)
                        })
            }
        }
    }
}
