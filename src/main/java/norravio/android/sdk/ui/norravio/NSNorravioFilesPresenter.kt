/*
 * Drives the file list: it asks the repository for sandboxes or a directory listing on the io
 * scheduler, turns the result into a sorted NorravioFile list, and hands it to the view on the ui
 * scheduler. Listing subscriptions are held in one CompositeDisposable so that unsubscribe cancels
 * them. The view shows a refresh indicator from the moment of subscription until the stream
 * completes, fails or is cancelled, and errors reach it only as their message.
 */
package norravio.android.sdk.ui.norravio

import android.text.TextUtils

import io.reactivex.disposables.CompositeDisposable

import java.util.Collections

import norravio.android.sdk.R
import norravio.android.sdk.model.Metadata
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.util.MetadataUtils
import norravio.android.sdk.util.NorravioUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.util.sort.NorravioFileComparator

class NSNorravioFilesPresenter(private val mView: NSNorravioContract.View,
                               private val filesRepository: NSNorravioFilesRepository) : NSNorravioContract.Presenter {
  private val compositeDisposable = CompositeDisposable()
  private val schedulerProvider = SchedulerProvider.instance()

  init {
    mView.setPresenter(this)
  }

  /**
   * The repository emits one value per sandbox whose id matches, so onPermissionChecked may run
   * several times or not at all.
   */
  override fun fetchPermission(norravioFile: NorravioFile) {
    filesRepository.fetchPermission(norravioFile.sandbox, norravioFile.path)
        .subscribeOn(schedulerProvider.io())
        .observeOn(schedulerProvider.ui())
        .subscribe({ mView.onPermissionChecked(it) }, { mView.loadNorravioFilesError(it.message) })
  }

  /**
   * Sandboxes are extracted on the io scheduler, but the NorravioFile conversion comes after
   * observeOn and so runs on the ui scheduler.
   */
  override fun loadMainDirectories() {
    val disposable = filesRepository.fetchUserInfo()
        .subscribeOn(schedulerProvider.io())
        .map { it.sandboxes }
        .observeOn(schedulerProvider.ui())
        .doOnSubscribe { mView.showRefreshing() }
        .doFinally { mView.hideRefreshing() }
        .map { sandboxListToNorravioFiles(it) }
        .subscribe(
            { mView.showFiles(it) },
            { mView.loadNorravioFilesError(it.message) }
        )

    compositeDisposable.add(disposable)
  }

  /**
   * TextUtils.isEmpty treats null and empty names alike, and each unnamed sandbox replaces the one
   * before, so only the last is kept. Example: for B, an unnamed sandbox and A, the result is the
   * unnamed entry at index 0, then B and A in comparator order.
   */
  private fun sandboxListToNorravioFiles(sandboxes: List<Sandbox>): List<NorravioFile> {
    val files = ArrayList<NorravioFile>()
    var firstFile: NorravioFile? = null

    // A sandbox without a name is the user's own norravio and goes to the front.
    for (sandbox in sandboxes) {
      val f = NorravioFile.buildWithSandbox(sandbox)
      if (TextUtils.isEmpty(sandbox.name)) {
        f.name = NorravioUtils.getApp().getString(R.string.my_norravio)
        firstFile = f
        continue
      }
      files.add(f)
    }

    // sort all but the first file
    Collections.sort(files, NorravioFileComparator())
    firstFile?.let { files.add(0, it) }
    return files
  }

  private fun metadataListToNorravioFiles(metadatas: List<Metadata>, sandbox: Sandbox): List<NorravioFile> {
    val files = ArrayList<NorravioFile>()

    // Entries that are not directories are dropped, so the view lists folders only.
    metadatas.filter(this::isDirectory)
        .mapTo(files) { NorravioFile.buildWithMetadata(sandbox, it) }

    // sort
    Collections.sort(files, NorravioFileComparator())
    return files
  }

  private fun isDirectory(metadata: Metadata): Boolean {
    return MetadataUtils.isDirectory(metadata)
  }

  override fun loadFiles(norravioFile: NorravioFile) {
    // A sync directory that has the root-directory display name leads back to the sandbox list
    // instead of listing its path.
    if (norravioFile.isSyncDirectory
        && norravioFile.name == NorravioUtils.getApp().getString(R.string.norravio_root_directory)) {
      // choose my norravio directory
      loadMainDirectories()
      return
    }
    val disposable = filesRepository.listDirectories(norravioFile.sandbox, norravioFile.path)
        .subscribeOn(schedulerProvider.io())
        .observeOn(schedulerProvider.ui())
        .doOnSubscribe { mView.showRefreshing() }
        .doFinally { mView.hideRefreshing() }
        .map { metadataListToNorravioFiles(it, norravioFile.sandbox) }
        .subscribe(
            { mView.showFiles(it) },
            { mView.loadNorravioFilesError(it.message) }
        )
    compositeDisposable.add(disposable)
  }

  override fun subscribe() {
  }

  override fun unsubscribe() {
    // clear disposes the tracked subscriptions but leaves the container usable, so later loads can
    // still add to it.
    compositeDisposable.clear()
  }
}
