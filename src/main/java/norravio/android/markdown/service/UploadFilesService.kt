/*
 * Uploads local files to a remote sandbox on the single worker thread of an IntentService, driven
 * by three intent actions that the companion's starter methods build. The two backup actions go
 * through onBackFileUpload, which shows a notification (foreground from API 26), uploads the files
 * one after another with backupLoadInner, then posts a success or failure-count notification and a
 * SyncCompletedEvent. The unback action uploads and locks a single file asynchronously and reports
 * by toast or by posting a RenameEvent. Shared state is the companion's uploadAbsolutePathList,
 * which the sandboxId starter fills and backupLoadInner drains as each synced file settles. A lock
 * conflict renames the file through generateConflictFile and uploads it again by recursion.
 */
package norravio.android.markdown.service

import android.app.Application
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import java.io.File
import java.util.Collections
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackUpFailEvent
import norravio.android.markdown.data.event.LocalFilesUpdateEvent
import norravio.android.markdown.data.event.RenameEvent
import norravio.android.markdown.ui.markdowneditor.MDEditorPresenter
import norravio.android.markdown.ui.norravio.NorravioFilesRepository
import norravio.android.markdown.utils.ExceptionUtils
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.NotificationHelper
import norravio.android.markdown.utils.UiUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.NorravioUtils
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus

/**
 * IntentService hands intents to onHandleIntent one at a time on one worker thread, so two backup
 * batches never run at the same time.
 */
class UploadFilesService : IntentService("UploadFilesService") {

    /**
     * Created once with the service instance; every upload and lock call in this class goes
     * through it.
     */
    private val norravioFilesRepository: NorravioFilesRepository = Injection.provideNorravioFilesRepository()

    /**
     * Set in onCreate, which runs before any onHandleIntent call. It serves the pre-O progress
     * notification and both result notifications.
     */
    private lateinit var mNotificationHelper: NotificationHelper

    override fun onCreate() {
        super.onCreate()
        mNotificationHelper = NotificationHelper(this)
    }

    /**
     * The platform may pass a null intent when it restarts the service, and that case does
     * nothing. An action not listed in the when is ignored in the same way.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        when (intent.action) {
            ACTION_UPLOAD_FILES_WITH_NORRAVIO_PATH -> {
                val files =
                    intent.getParcelableArrayListExtra<FileEntity>(EXTRA_UPLOAD_FILES)
                val norravioPath = intent.getParcelableExtra<NorravioPath>(EXTRA_UPLOAD_NORRAVIO_PATH)!!
                // Collapses doubled slashes, so "/docs//a" becomes "/docs/a". This is a single
                // left-to-right pass, so "///" becomes "//".
                val subPath = norravioPath.subPath.replace("//", "/")
                // This action's starter does not add paths to uploadAbsolutePathList. The later
                // removals in backupLoadInner therefore find nothing for these files.
                onBackFileUpload(files!!, norravioPath.sandboxId, norravioPath.magicId, subPath)
            }

            ACTION_UPLOAD_FILES -> {
                val files =
                    intent.getParcelableArrayListExtra<FileEntity>(EXTRA_UPLOAD_FILES)
                val sandboxId = intent.getStringExtra(EXTRA_UPLOAD_SANDBOXID)

                val magicId = intent.getStringExtra(EXTRA_UPLOAD_MAGICID)
                val subPath = intent.getStringExtra(EXTRA_UPLOAD_SUB_PATH)
                // Every extra is required. If one is missing, !! throws a NullPointerException on
                // the worker thread.
                onBackFileUpload(files!!, sandboxId!!, magicId!!, subPath!!)
            }

            ACTION_UPLOAD_FILES_UNBACK -> {
                val files =
                    intent.getParcelableExtra<FileEntity>(EXTRA_UPLOAD_FILES)
                val sandboxId = intent.getStringExtra(EXTRA_UPLOAD_SANDBOXID)
                val magicId = intent.getStringExtra(EXTRA_UPLOAD_MAGICID)
                val subPath = intent.getStringExtra(EXTRA_UPLOAD_SUB_PATH)
                val hasToast = intent.getBooleanExtra(EXTRA_UPLOAD_HAS_TOAST, false)
                // Unlike the two backup actions, this one shows no notification and does not block
                // the worker thread.
                unBackFileUpload(hasToast, files!!, sandboxId!!, magicId!!, subPath!!)
            }
        }
    }

    /**
     * Uploads one file and then locks its remote path on the io scheduler, with the result
     * observed on the UI thread. A FileBeingLocked error becomes a RenameEvent item instead of an
     * error. Any other failure reaches the error consumer, which reports only when hasToast is
     * set.
     */
    private fun unBackFileUpload(hasToast: Boolean, it: FileEntity, sandboxId: String, magicId: String, subPath: String) {
        Observable.fromCallable {
            norravioFilesRepository.uploadFile(it, sandboxId, magicId, subPath)
            norravioFilesRepository.lockFileQuietly(sandboxId, magicId, it.netAbsolutePath)
            // A plain Any() is the success marker, so the consumer can tell it apart from a
            // RenameEvent by type.
            Any()
        }.onErrorResumeNext { e: Throwable ->
            if (e is ServerException &&
                e.errorCode == "FileBeingLocked"
            ) {
                // Emitted as a normal item, not an error, so the success consumer posts it to
                // EventBus for subscribers to act on.
                return@onErrorResumeNext Observable.just(RenameEvent())
            }
            Observable.error<Any>(e)
        }
            .subscribeOn(SchedulerProvider.io())
            .observeOn(SchedulerProvider.ui())
            .subscribe({
                if (it is RenameEvent) {
                    EventBus.getDefault().post(it)
                } else {
                    if (hasToast) {
                        UiUtils.showToast(R.string.save_succeed)
                    }
                }
            }, {
                if (hasToast) {
                    // The generic save-failed toast appears only when ExceptionUtils.defaultDeal
                    // returns false for this error.
                    if (!ExceptionUtils.defaultDeal(it)) {
                        UiUtils.showToast(R.string.file_save_failed)
                    }
                }
            })
    }

    /**
     * Uploads each file in order and returns failedFilesNum plus this batch's failures. It also
     * writes the latest usable failure reason into failedMsg. Example: three files where the
     * second times out gives a result of 1 and an errorCode of NO_NETWORK. The method calls itself
     * for each lock conflict, passing the running count in and taking the new total back.
     */
    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun backupLoadInner(files: List<FileEntity>, sandboxId: String, magicId: String, subPath: String, failedMsg: SyncFailedMsg, failedFilesNum: Int): Int {

        // A local copy that the error consumer and the recursive conflict call both update. It is
        // read once, after every file has settled.
        var failedCount = failedFilesNum
        for (fileEntity in files) {
            //监听文件上传
            Observable.fromCallable {
                val uploadMetadata =
                    norravioFilesRepository.uploadFile(
                        fileEntity,
                        sandboxId,
                        magicId,
                        subPath
                    )
                // The true flag marks an upload that went through directly; only such results move
                // the local file.
                Pair(true, uploadMetadata)
            }.onErrorResumeNext { e: Throwable ->
                // File is locked elsewhere: keep a renamed conflict copy and retry
                if (e is ServerException &&
                    e.errorCode == "FileBeingLocked"
                ) {
                    return@onErrorResumeNext  Observable.fromCallable {
                        // Drops the queued remote path before the entity is renamed. The recursive
                        // call may try to remove it again, which removes nothing.
                        uploadAbsolutePathList.remove(fileEntity.netAbsolutePath)
                        generateConflictFile(this, fileEntity)
                        // A lock conflict uploads this file again under the conflict name, and its
                        // failures join the count. The outer stream then emits a false flag, so the
                        // success handler skips this file.
                        failedCount = backupLoadInner(listOf(fileEntity), sandboxId, magicId, subPath, failedMsg, failedCount)
                        // An empty Metadata placeholder. The false flag makes the success consumer
                        // skip it, so its fields are never read.
                        Pair(false, Metadata())
                    }
                }
                // Any other error goes straight to the error consumer of blockingSubscribe.
                Observable.error<Pair<Boolean, Metadata>>(e)
            }
                // Blocking, on the service's own thread: the count and the result notification
                // follow the uploads, and the service stays alive until they end.
                .blockingSubscribe(
                    {
                        val metadata = it.second
                        // Only files marked synced are moved after a direct success. Other files
                        // stay where they are, and their queued path is not removed here.
                        if (it.first && fileEntity.isSynced) {
                            try {
                                // Releases any edit lock on the returned remote path. Its
                                // exceptions are swallowed so that a failed unlock does not stop
                                // the move.
                                MDEditorPresenter.unlockIfHaveLock(
                                    sandboxId,magicId,metadata.path
                                )
                            } catch (e: Exception) {
                            }
                            // A copy keeps the old path for the queued delete while the entity moves on.
                            RecentFilesRepository.getInstance().removeRecentlyOpenedFile(FileEntity(fileEntity.file))

                            val originFile = fileEntity.file
                            // The cache location comes from the returned metadata together with
                            // the original file name.
                            val newFile = FileUtil.getUniqueCacheFile(
                                metadata, originFile.name
                            )

                            // When the target equals the current path, the rename and delete are
                            // skipped, so the file is not deleted onto itself.
                            val isEqualFile =
                                newFile.absolutePath == fileEntity.absolutePath

                            if (!isEqualFile) {
                                // A failed rename (another volume) copies first, so the delete
                                // never loses the only copy.
                                if (!fileEntity.file.renameTo(newFile)) {
                                    FileUtils.copyFile(fileEntity.file, newFile)
                                }
                                fileEntity.file.delete()
                            }

                            // fileEntity.file still points at the old location here, so this
                            // removes the old parent directory when the move has left it empty.
                            if (fileEntity.file.parentFile.isDirectory && fileEntity.file.parentFile.listFiles().isEmpty()) {
                                fileEntity.file.parentFile.delete()
                            }
                            fileEntity.file = newFile
                            fileEntity.absolutePath = newFile.absolutePath
                            // Entities that never had a sandbox take the upload target. Every entity
                            // takes the returned version, so its own upload is not seen as newer.
                            if (fileEntity.sandboxId == null) {
                                fileEntity.sandboxId = sandboxId
                                fileEntity.sandboxMagic = magicId
                                fileEntity.subPath = subPath
                            }
                            // Stored as a string taken from the returned metadata.
                            fileEntity.version = metadata.version.toString()
                            RecentFilesRepository.getInstance().saveRecentlyOpenedFile(fileEntity)
                            val isAlsoSaveLocal =
                                UserInfoRepository.getInstance().isAlsoSaveLocal
                            // When the user setting is on, a second copy goes into the cache
                            // directory and is added to the media store. A LocalFilesUpdateEvent
                            // is posted when the scan callback runs.
                            if (isAlsoSaveLocal) {
                                var tempCacheFile = FileUtil.getCacheFile(fileEntity.file.name)
                                // 复制到公共文件中，重名时加时间戳前缀
                                if (tempCacheFile.exists()) {
                                    // The millisecond timestamp is placed directly before the name
                                    // with no separator.
                                    val timestamp = System.currentTimeMillis().toString()
                                    tempCacheFile =
                                        FileUtil.getCacheFile(
                                            timestamp + fileEntity.file.name
                                        )
                                }
                                FileUtils.copyFile(fileEntity.file, tempCacheFile)
                                if (tempCacheFile.exists() && tempCacheFile.length() >= 0) {
                                    // 将缓存目录中的文件插入到媒体库 - 图库。
                                    FileUtil.updateMediaStore(
                                        tempCacheFile
                                    ) { path, uri -> EventBus.getDefault().post(LocalFilesUpdateEvent()) }
                                }
                            }
                            // The path leaves the pending queue only after the file is moved and
                            // recorded in the recent list.
                            uploadAbsolutePathList.remove(fileEntity.netAbsolutePath)
                        }
                    }, {
                        // errorCode is overwritten on each failure, so the notification shows the
                        // last reason. Errors of other types leave the earlier code in place. A
                        // server error with an unmapped code resets it to NONE.
                        if (it is ServerException) {
                            failedMsg.errorCode = handleServerException(it)
                        } else if (it is UnknownHostException ||
                            it is ConnectException ||
                            it is SocketTimeoutException
                        ) {
                            failedMsg.errorCode = SyncFailedMsg.NO_NETWORK
                        }

                        //upload failed, add to failed counter
                        failedCount++
                        // 上传失败，移入缓存并添加缓存的summary
                        if (fileEntity.isSynced) {
                            RecentFilesRepository.getInstance()
                                .removeRecentlyOpenedFile(fileEntity)

                            val originFile = fileEntity.file
                            var newFile = FileUtil.getCacheFile(originFile.name)
                            if (newFile.exists()) {
                                // Tries names built by updateFileName with the full-width counter
                                // "（1）", then "（2）", and so on. It stops at the first name that is
                                // not taken in the cache directory.
                                var i = 1
                                while (i < Int.MAX_VALUE) {
                                    val fileName = FileUtil.updateFileName(
                                        fileEntity.file.name,
                                        "（$i）"
                                    )
                                    newFile = FileUtil.getCacheFile(
                                        fileName
                                    )
                                    if (newFile.exists()) {
                                        i++
                                    } else {
                                        break
                                    }
                                }
                            }
                            // The new recent entry and the media scan both use newFile from here
                            // on.
                            fileEntity.file.renameTo(newFile)
                            if (newFile.exists() && newFile.length() >= 0) {
                                // 将缓存目录中的文件插入到媒体库 - 图库。
                                FileUtil.updateMediaStore(
                                    newFile
                                ) { _, _ ->
                                    EventBus.getDefault().post(LocalFilesUpdateEvent())
                                }
                            }
                            // The replacement entry is built from the cache file. Only the summary
                            // is copied over from the failed entity.
                            val entity = FileEntity(newFile)
                            entity.summary = fileEntity.summary
                            RecentFilesRepository.getInstance().saveRecentlyOpenedFile(entity)
                            // Posted once for each failed synced file, after its replacement entry
                            // is saved.
                            EventBus.getDefault().post(BackUpFailEvent())
                            // As on success, the queued path is removed only after the local copy
                            // is in place.
                            uploadAbsolutePathList.remove(fileEntity.netAbsolutePath)
                        }
                    }
                )
        }
        return failedCount
    }

    /**
     * Runs on the worker thread and blocks until every upload has settled. The result notification
     * and SyncCompletedEvent therefore always come after the whole batch.
     */
    private fun onBackFileUpload(files: List<FileEntity>, sandboxId: String, magicId: String, subPath: String) {

        // From API 26, a service launched with startForegroundService must call startForeground
        // soon after starting. ContextCompat uses that launch method on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Run as a foreground service
            val builder = NotificationHelper(this)
                .getNotification(
                    R.string.app_name,
                    R.string.module_upload_file_service_backup
                )
                .setAutoCancel(true)

            // ID 1 is the in-progress notification, and ID 2 holds the result. Cancelling ID 1
            // therefore never removes the result notification.
            startForeground(1, builder.build())
        } else {
            val builder = mNotificationHelper.getNotification(
                R.string.app_name,
                R.string.module_upload_file_service_backup
            )
                .setSmallIcon(R.drawable.ic_stat_notify_syncing)
                .setTicker(getText(R.string.module_upload_file_service_backup))
                .setAutoCancel(true)
            mNotificationHelper.notify(1, builder)
        }

        // 上传内容
        val failedMsg = SyncFailedMsg()
        // The count starts at 0, so any nonzero result means at least one file in the batch
        // failed.
        val failedFilesNum = backupLoadInner(files, sandboxId, magicId, subPath, failedMsg, 0)

        // Only the pre-O path posted ID 1 with notify, so only that path cancels it here. On O and
        // later, ID 1 belongs to startForeground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mNotificationHelper.cancel(1)
        }

        //Build failed or succeed notification
        if (failedFilesNum == 0) {
            val builder = mNotificationHelper.getNotification(
                R.string.app_name,
                R.string.module_upload_file_service_backup_succeed
            )
                .setTicker(getText(R.string.module_upload_file_service_backup_succeed))

            mNotificationHelper.notify(2, builder)
        } else {
            val builder = mNotificationHelper.getNotification(
                R.string.app_name,
                R.string.module_upload_file_service_backup_failed
            )
                .setContentText(
                    getString(
                        R.string.module_upload_file_service_backup_failed_hint,
                        failedFilesNum
                    ) + when (failedMsg.errorCode) {
                        // The reason the last failure gave, when it is one the user can act on.
                        SyncFailedMsg.STORAGE_SPACE_EXHAUSTED -> getString(R.string.upload_failed_storage_exhausted)
                        SyncFailedMsg.TRAFFIC_RATE_EXHAUSTED -> getString(R.string.upload_failed_traffic_exhausted)
                        SyncFailedMsg.NO_NETWORK -> getString(R.string.upload_failed_no_network)
                        else -> ""
                    }
                )

            mNotificationHelper.notify(2, builder)
        }

        // Posted after the result notification, whether or not any file failed.
        EventBus.getDefault().post(SyncCompletedEvent())
    }

    /**
     * Only the traffic and storage codes are kept. Every other server code maps to NONE.
     */
    private fun handleServerException(e: ServerException): String {
        val errorCode = e.errorCode
        return when {
            SyncFailedMsg.TRAFFIC_RATE_EXHAUSTED == errorCode -> SyncFailedMsg.TRAFFIC_RATE_EXHAUSTED
            SyncFailedMsg.STORAGE_SPACE_EXHAUSTED == errorCode -> SyncFailedMsg.STORAGE_SPACE_EXHAUSTED
            else -> SyncFailedMsg.NONE
        }
    }

    companion object {
        /**
         * Resolved when the companion is first loaded. If NorravioUtils.getApp() has no
         * Application yet, !! throws at that point.
         */
        val context: Application = NorravioUtils.getApp()!!

        fun uploadFile(
            results: List<FileEntity>,
            norravioPath: NorravioPath
        ) {
            val intent = Intent(context, UploadFilesService::class.java)
            intent.action = ACTION_UPLOAD_FILES_WITH_NORRAVIO_PATH
            intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILES, ArrayList(results))
            intent.putExtra(EXTRA_UPLOAD_NORRAVIO_PATH, norravioPath)

            // On API 26 and later this uses startForegroundService, which is why onBackFileUpload
            // calls startForeground.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Holds the remote paths queued by the sandboxId overload of uploadFile. The NorravioPath
         * overload and uploadFileUnBack never add to it.
         */
        val uploadAbsolutePathList by lazy {
            // Written from the service thread and the main thread, read on io: synchronized.
            Collections.synchronizedList(ArrayList<String>())
        }

        fun uploadFile(
            results: List<FileEntity>,
            sandboxId: String,
            magicId: String,
            subPath: String
        ) {
            // Paths are queued before the intent is sent, so a caller can see them as pending
            // right away, before the service starts.
            results.forEach {
                uploadAbsolutePathList.add(it.netAbsolutePath)
            }

            val intent = Intent(context, UploadFilesService::class.java)
            intent.action = ACTION_UPLOAD_FILES
            intent.putParcelableArrayListExtra(EXTRA_UPLOAD_FILES, ArrayList(results))
            intent.putExtra(EXTRA_UPLOAD_SANDBOXID, sandboxId)
            intent.putExtra(EXTRA_UPLOAD_MAGICID, magicId)
            intent.putExtra(EXTRA_UPLOAD_SUB_PATH, subPath)

            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * These action strings must match the branches in onHandleIntent; an intent with any other
         * action does nothing.
         */
        const val ACTION_UPLOAD_FILES = "markdown.action.UPLOAD_FILES"
        const val ACTION_UPLOAD_FILES_WITH_NORRAVIO_PATH =
            "markdown.action.UPLOAD_FILES_WITH_NORRAVIO_PATH"
        const val EXTRA_UPLOAD_FILES = "'markdown.extra.UPLOAD_FILES"
        const val ACTION_UPLOAD_FILES_UNBACK = "markdown.action.UPLOAD_FILES_UNBACK"
        const val EXTRA_UPLOAD_HAS_TOAST = "markdown.extra.UPLOAD_HAS_TOAST"
        const val EXTRA_UPLOAD_MAGICID = "markdown.extra.UPLOAD_MAGICID"
        const val EXTRA_UPLOAD_NORRAVIO_PATH = "markdown.extra.NORRAVIO_PATH"
        const val EXTRA_UPLOAD_SANDBOXID = "markdown.extra.UPLOAD_SANDBOXID"
        const val EXTRA_UPLOAD_SUB_PATH = "markdown.extra.UPLOAD_SUB_PATH"

        /**
         * Uses plain startService, so this path has no startForeground obligation, and
         * unBackFileUpload never calls it.
         */
        fun uploadFileUnBack(
            hasToast: Boolean,
            result: FileEntity,
            sandboxId: String,
            magicId: String,
            subPath: String
        ) {
            val intent = Intent(context, UploadFilesService::class.java)
            intent.action = ACTION_UPLOAD_FILES_UNBACK
            intent.putExtra(EXTRA_UPLOAD_FILES, result)
            intent.putExtra(EXTRA_UPLOAD_SANDBOXID, sandboxId)
            intent.putExtra(EXTRA_UPLOAD_MAGICID, magicId)
            intent.putExtra(EXTRA_UPLOAD_SUB_PATH, subPath)
            intent.putExtra(EXTRA_UPLOAD_HAS_TOAST, hasToast)

            context.startService(intent)
        }

        const val RENAME_EVENT = "RENAME_EVENT"

        // Renames the local file to a lock-conflict copy in the cache directory
        fun generateConflictFile(context: Context, currentFileEntity: FileEntity) {
            // "NONE" stands in as the nickname when no user info is stored.
            val nickName = UserInfoRepository.getInstance().getUserInfo()?.nickName ?: "NONE"
            // The conflict name has "-" + lock_conflict + "-" + nickname + "_Android" added by
            // updateFileName, and the file lives in the Norravio cache directory.
            val addedFileName =
                "-" +
                    context.getString(R.string.lock_conflict) +
                    "-" +
                    nickName + "_Android"
            val newFileName =
                FileUtil.updateFileName(
                    currentFileEntity.name,
                    addedFileName
                )
            // The conflict copy always goes to the Norravio cache directory, whatever directory
            // the file was in before.
            val cacheDir = FileUtil.getNorravioCacheDir()
            val newFilePath =  cacheDir.absolutePath + File.separator + newFileName
            val newConflictFile = File(newFilePath)
            // Built before the rename, so the recent-list removal below matches the old path.
            val oldFileEntity = FileEntity(currentFileEntity.file)
            // No rename happens when the target already equals the current path. If the rename
            // fails, the entity is left unchanged and the recursive upload reuses the old name.
            if (currentFileEntity.file?.absolutePath != newConflictFile.absolutePath &&
                currentFileEntity.file.renameTo(newConflictFile)
            ) {
                currentFileEntity.name = newConflictFile.name
                currentFileEntity.absolutePath = newConflictFile.absolutePath
                currentFileEntity.file = newConflictFile
                // 改名成功后，把打开过的文件中的旧记录删除
                RecentFilesRepository.getInstance()
                    .removeRecentlyOpenedFile(oldFileEntity)
            }
        }
    }
}
