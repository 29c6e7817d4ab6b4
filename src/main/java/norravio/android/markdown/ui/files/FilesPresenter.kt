/*
 * Runs file list operations off the UI thread and reports their results to the view, and
 * construction registers the presenter with that view. All three operations share one
 * CompositeDisposable and clear it first, so starting an operation cancels one still running;
 * unsubscribe clears it too. Rename and delete also keep the recently opened files list in step
 * with the disk.
 */
package norravio.android.markdown.ui.files

import android.content.Context

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import norravio.android.markdown.data.FileEntitiesRepository
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.LocalFilesUpdateEvent
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.schedulers.SchedulerProvider

import org.greenrobot.eventbus.EventBus

/**
 * Listens to user actions from the UI, retrieves the data and updates the
 * UI as required.
 */
class FilesPresenter(private val mView: FilesContract.View) : FilesContract.Presenter {

    private val compositeDisposable = CompositeDisposable()

    init {
        mView.setPresenter(this)
    }

    override fun loadFiles(context: Context) {
        compositeDisposable.clear()
        // An empty result shows the no-file state instead of an empty list; doFinally hides
        // progress on success, error or disposal.
        val disposable = FileEntitiesRepository.listFilesOf(context)
                .observeOn(SchedulerProvider.ui())
                .doOnSubscribe { mView.showProgress() }
                .doFinally { mView.hideProgress() }
                .subscribe({ fileEntities ->
                    if (fileEntities.isEmpty()) {
                        mView.showNoFile()
                    } else {
                        mView.showFiles(fileEntities)
                    }
                }, { e ->
                    mView.showLoadFilesError(e.message)
                })
        compositeDisposable.add(disposable)

    }

    override fun fileRename(fileEntity: FileEntity, newName: String) {
        compositeDisposable.clear()
        val disposable = Flowable.create<Boolean>({ emitter ->
            val to = File(fileEntity.file.parent + File.separator + newName + ".md")
            val renameSucceed = !to.exists() && fileEntity.file.renameTo(to)
            // Runs even when the rename failed; its callback posts LocalFilesUpdateEvent so file
            // lists reload.
            FileUtil.updateMediaStore(to) { _, _ -> EventBus.getDefault().post(LocalFilesUpdateEvent()) }

            // The recent entry is found by the old path, rewritten to point at the new file,
            // removed under the old entity and saved again.
            if (renameSucceed && RecentFilesRepository.getInstance().findRecentlyOpenedFile(fileEntity.absolutePath) != null) {
                // 更新最近打开文件列表中的文件
                val recentlyOpenedFile = RecentFilesRepository.getInstance().findRecentlyOpenedFile(fileEntity.absolutePath)
                recentlyOpenedFile.absolutePath = to.absolutePath
                recentlyOpenedFile.name = to.name
                recentlyOpenedFile.file = to

                RecentFilesRepository.getInstance().removeRecentlyOpenedFile(fileEntity)
                RecentFilesRepository.getInstance().saveRecentlyOpenedFile(recentlyOpenedFile)
            }
            emitter.onNext(renameSucceed)
            emitter.onComplete()
        }, BackpressureStrategy.LATEST).subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe({ mView.isFileRenameSucceed(it) }, { mView.isFileRenameSucceed(false) })
        compositeDisposable.add(disposable)


    }

    override fun fileDelete(fileEntities: List<FileEntity>) {
        compositeDisposable.clear()
        val disposable = Flowable.create<Boolean>({ emitter ->
            fileEntities.forEach {
                // Missing files are skipped with no result, so the view may get fewer results than
                // entities. Only a successful delete drops the file from recent files.
                if (it.file.exists()) {

                    val deleteResult = it.file.delete()
                    if (deleteResult) {
                        RecentFilesRepository.getInstance().removeRecentlyOpenedFile(it)
                    }
                    emitter.onNext(deleteResult)
                }
            }
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER).subscribeOn(SchedulerProvider.io())
                .observeOn(SchedulerProvider.ui())
                .subscribe({ mView.isFileDeleteSucceed(it) }, { mView.isFileDeleteSucceed(false) }, { mView.fileDeleteCompleted() })
        compositeDisposable.add(disposable)
    }

    override fun subscribe() {

    }

    override fun unsubscribe() {
        compositeDisposable.clear()
    }


}
