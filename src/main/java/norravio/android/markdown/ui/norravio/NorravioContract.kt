/*
 * Defines the view and presenter pair for browsing remote files. The presenter loads the top-level
 * directories or one folder's contents and checks out files. The view shows refreshing, download
 * progress, file lists, the empty state or errors.
 */
package norravio.android.markdown.ui.norravio

import android.content.Intent
import io.reactivex.disposables.Disposable
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

interface NorravioContract {
  interface View : BaseView<Presenter> {
    fun showRefreshing()
    fun hideRefreshing()
    fun showDownloadProgress(percent: Int)
    fun hideDownloadProgress()
    fun editMarkdownFile(fileEntity: FileEntity)
    fun showLogin()
    fun toastUploading()
    fun handleLoadFilesError(throwable: Throwable)
    fun handleDownloadError(throwable: Throwable)
    fun showNoFile()
    fun showFiles(norravioFiles: List<MyNorravioFile>)
  }

  interface Presenter : BasePresenter {
    fun updateApi()
    fun showLogin()
    fun saveUserInfo(data: Intent?)
    fun loadMainDirectories()
    fun loadFiles(norravioFile: MyNorravioFile)
    /**
     * Returns the RxJava Disposable of the checkout so the caller can dispose it and stop the work
     * early.
     */
    fun checkoutFile(norravioFile: MyNorravioFile): Disposable
  }
}
