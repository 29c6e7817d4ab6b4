package norravio.android.sdk.ui.norravio

import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

/**
 * Pairs the view and presenter of the Norravio file list, so each side depends only on the other's
 * interface.
 */
@Suppress("WeakerAccess")
interface NSNorravioContract {
  interface View : BaseView<Presenter> {
    fun showRefreshing()

    fun hideRefreshing()

    fun showFiles(norravioFiles: List<NorravioFile>)

    fun showNoFile()

    fun loadNorravioFilesError(errorMsg: String?)

    fun chooseMyNorravio()

    fun onPermissionChecked(permissionId: Int)
  }

  interface Presenter : BasePresenter {
    fun loadFiles(norravioFile: NorravioFile)
    fun loadMainDirectories()
    fun fetchPermission(norravioFile: NorravioFile)
  }
}
