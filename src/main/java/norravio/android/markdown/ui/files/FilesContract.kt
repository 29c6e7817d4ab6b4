/*
 * Defines the roles for the local file list: the presenter loads, renames and deletes files, and
 * the view shows progress, the files or an empty state, errors, and the outcome of each operation.
 */
package norravio.android.markdown.ui.files

import android.content.Context

import norravio.android.markdown.data.bean.FileEntity
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

/**
 * This specifies the contract between the view and the presenter.
 */
interface FilesContract {

    interface View : BaseView<Presenter> {
        fun showProgress()

        fun hideProgress()

        fun showFiles(fileEntities: List<FileEntity>)

        fun showNoFile()

        fun showLoadFilesError(errorMsg: String?)

        fun isFileRenameSucceed(isSucceed: Boolean)

        fun isFileDeleteSucceed(isSucceed: Boolean)

        fun fileDeleteCompleted()

        /**
         * These are the modes passed to FilesAdapter.setMode; the adapter draws MODE_NORMAL with
         * operation buttons and any other value with checkboxes.
         */
        companion object {
            const val MODE_NORMAL = 1
            const val MODE_CHOICE = 2
            const val MODE_NONE = -1
        }
    }

    interface Presenter : BasePresenter {
        fun loadFiles(context: Context)
        fun fileRename(fileEntity: FileEntity, newName: String)
        fun fileDelete(fileEntities: List<FileEntity>)
    }
}
