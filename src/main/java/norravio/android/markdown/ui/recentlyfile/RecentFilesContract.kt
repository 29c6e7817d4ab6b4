/*
 * Declares the two sides of the recent-files screen: a presenter that loads the file list and
 * checks or refreshes a file's synced copy, and a view that shows the list, progress and errors.
 * updateNorravioFile returns its Disposable so the view can cancel the running download.
 */
package norravio.android.markdown.ui.recentlyfile

import io.reactivex.disposables.Disposable

import norravio.android.markdown.data.bean.FileEntity
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

interface RecentFilesContract {

    interface Presenter : BasePresenter {

        fun loadFiles()

        fun updateApi()

        fun checkNorravioFileExists(fileEntity: FileEntity)

        fun updateNorravioFile(fileEntity: FileEntity): Disposable

    }

    interface View : BaseView<Presenter> {

        fun showFiles(fileEntities: List<RecentFilesSection>)

        fun showEmptyPage()

        fun showLoading(active: Boolean)

        fun showLoadFilesError(msg: String?)

        fun editMarkdownFile(fileEntity: FileEntity)

        fun showFileNeedUpdateUI(fileEntity: FileEntity)

        fun showDownloadProgress(percent: Int)

        fun hideDownloadProgress()

        fun handleDownloadError(throwable: Throwable)

        fun showFileNotExistsUI(fileEntity: FileEntity)

    }

}
