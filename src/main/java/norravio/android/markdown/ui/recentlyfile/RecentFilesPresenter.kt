/*
 * Runs the recently opened files screen: it loads the stored recent list, sorts and groups it into
 * sections, and hands it to the view. When a synced file is picked, it checks the remote copy and
 * then opens the file, reports it missing or offers an update. An update downloads the new version
 * into a cache file, moves the entity onto that file and opens it. All work shares one
 * CompositeDisposable, and each operation clears it first, so starting one operation cancels any
 * other that is still running.
 */
package norravio.android.markdown.ui.recentlyfile

import android.os.Handler

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File

import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.norravio.NorravioFilesRepository
import norravio.android.markdown.utils.ExceptionUtils
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.NumberUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.download.DownloadProgressListener

class RecentFilesPresenter(val mView: RecentFilesContract.View,
                           val filesRepository: NorravioFilesRepository) : RecentFilesContract.Presenter {
  /**
   * clear() disposes the current subscriptions but leaves the container usable, so later
   * operations can still add to it.
   */
  private val compositeDisposable = CompositeDisposable()

  init {
    // Registers this presenter with the view when the presenter is built.
    mView.setPresenter(this)
  }

  override fun subscribe() {
    loadFiles()
  }

  override fun loadFiles() {
    compositeDisposable.clear()

    // The read runs on the io scheduler, but the sorting and grouping in map run on the UI thread
    // because map comes after observeOn.
    val disposable = RecentFilesRepository
        .getInstance()
        .allRecentlyOpenedFile
        .subscribeOn(SchedulerProvider.io())
        .observeOn(SchedulerProvider.ui())
        .map { FilesSectionHeaderUtil.sortAndGroupFiles(it) }
        .subscribe({
          if (it.isEmpty()) {
            mView.showEmptyPage()
          } else {
            mView.showFiles(it)
          }
          mView.showLoading(false)
        }, {
          mView.showLoadFilesError(it.message)
        })

    compositeDisposable.add(disposable)
  }

  override fun checkNorravioFileExists(fileEntity: FileEntity) {
    compositeDisposable.clear()

    compositeDisposable.add(
        filesRepository.checkSyncFileExists(fileEntity)
            .observeOn(SchedulerProvider.ui())
            .subscribe({
              if (it.isEmpty()) { // file does not exist
                mView.showFileNotExistsUI(fileEntity)
              } else {
                // check version
                if (it[0].version.toString().equals(fileEntity.version)) { // version is same
                  fileEntity.auxInfo = it[0].auxInfo
                  mView.editMarkdownFile(fileEntity)
                } else { // have new file
                  // A newer remote copy stores its version and hash on the entity, and the
                  // download then names its cache file by that hash.
                  fileEntity.version = it[0].version.toString()
                  fileEntity.metadataHash = it[0].hash
                  fileEntity.auxInfo = it[0].auxInfo
                  mView.showFileNeedUpdateUI(fileEntity)
                }
              }
            }, {
              ExceptionUtils.defaultDeal(it)
            })
    )
  }

  override fun updateNorravioFile(fileEntity: FileEntity): Disposable {
    compositeDisposable.clear()
    // The Handler binds to the calling thread's looper, so work posted from the io thread runs on
    // that thread.
    val handler = Handler()
    val uniqueCacheFile = FileUtil.getUniqueCacheFile(fileEntity.metadataHash, fileEntity.name)
    val disposable = Flowable.just(fileEntity)
        .subscribeOn(SchedulerProvider.io())
        .doOnNext {
          // Joining the parts can double the separator: "/docs/" + "/" + "a.md" gives
          // "/docs//a.md", and the replace turns it into "/docs/a.md".
          val filePath = (it.subPath + File.separator + it.name).replace("//", "/")
          val sandboxId = it.sandboxId
          val sandboxMagic = it.sandboxMagic
          val version = it.version

          filesRepository.downloadFile(sandboxId, sandboxMagic,
              filePath, version, uniqueCacheFile, DownloadProgressListener { bytesRead, contentLength ->
                val percent = NumberUtils.getPercent(bytesRead, contentLength)
                handler.post {
                  mView.showDownloadProgress(percent.toInt())
                }
              })
          // Reached only after downloadFile returns; if it throws, the entity keeps its old file
          // and recent entry, and the error callback runs.
          // remove item; a copy keeps the old path for the queued delete while the entity moves on.
          RecentFilesRepository.getInstance().removeRecentlyOpenedFile(FileEntity(it.file))

          // delete the old file, unless the new version landed on the same path.
          if (it.file.exists() && it.file != uniqueCacheFile) {
            it.file.delete()
          }
          it.file = uniqueCacheFile
          it.absolutePath = uniqueCacheFile.absolutePath

          handler.post {
            mView.hideDownloadProgress()
          }
        }
        .observeOn(SchedulerProvider.ui())
        .subscribe({ mView.editMarkdownFile(it) }, {
          // The progress is hidden here because the hide inside doOnNext is never reached on
          // failure.
          it.printStackTrace()
          mView.hideDownloadProgress()
          mView.handleDownloadError(it)
        })
    compositeDisposable.add(disposable)
    // The disposable is also returned so the caller can cancel the download.
    return disposable
  }

  override fun updateApi() {
    filesRepository.updateApi()
  }

  override fun unsubscribe() {
    compositeDisposable.clear()
  }
}
