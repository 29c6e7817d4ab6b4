/*
 * Shows the recently opened files as dated sections and routes taps to the editor, with the
 * presenter doing the loading and remote checks and calling back into this view. The presenter is
 * created in onCreateView, so it exists before onViewCreated wires refresh and clicks to it. A tap
 * skips headers; a missing local file is dropped from the recent list and the list reloads. A
 * synced file while logged in is first checked through the presenter, and any other file opens in
 * MDEditorActivity. An update download is tracked by downloadDisposable and the lazily created
 * progress dialog, and cancelling the dialog disposes the download.
 */
package norravio.android.markdown.ui.recentlyfile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import io.reactivex.disposables.Disposable

import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseFragment
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.common.ProgressDialogFragment
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.SPManager
import norravio.android.markdown.utils.UiUtils
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.util.ExceptionUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecentFilesFragment : BaseFragment<RecentFilesContract.Presenter>(),
    RecentFilesContract.View {

    private var fileUpdateDialog: ProgressDialogFragment? = null
    private var downloadDisposable: Disposable? = null

    private val mAdapter: RecentFilesAdapter by lazy { RecentFilesAdapter() }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView; EventBus refuses to register the same
        // subscriber twice, so every view creation needs the matching destruction.
        EventBus.getDefault().register(this)
        // the presenter attaches itself to this view
        RecentFilesPresenter(this, Injection.provideNorravioFilesRepository())
        return inflater.inflate(R.layout.fragment_recent_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setColorSchemeResources(R.color.accent)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            .setOnRefreshListener {
                mPresenter.loadFiles()
            }

        // A span count of 1 gives a single column, so the grid behaves as a vertical list.
        requireView().findViewById<RecyclerView>(R.id.recentRecyclerView).layoutManager = GridLayoutManager(context, 1)
        requireView().findViewById<RecyclerView>(R.id.recentRecyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recentRecyclerView).adapter = mAdapter

        // Binding first gives the adapter its recycler view, which setEmptyView below uses as the
        // parent when inflating the empty layout.
        mAdapter.bindToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recentRecyclerView))
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val item = (adapter as RecentFilesAdapter).data[position]
            if (item.isHeader) {
                return@setOnItemClickListener
            } else {
                openFile(item.t)
            }
        }

        mAdapter.setEmptyView(R.layout.empty_recent, requireView().findViewById<RecyclerView>(R.id.recentRecyclerView))
        // The refresh indicator stays on until showLoading(false) is called.
        showLoading(true)
    }

    override fun showFiles(fileEntities: List<RecentFilesSection>) {
        mAdapter.replaceData(fileEntities)
    }

    override fun showEmptyPage() {
        // Clearing the data leaves the adapter empty, so the empty view set in onViewCreated is
        // shown.
        mAdapter.setNewData(null)
    }

    override fun showLoading(active: Boolean) {
        // The change is posted so it runs on the UI thread after work already queued on the view.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).post {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = active
        }
    }

    override fun showLoadFilesError(msg: String?) {
        UiUtils.showErrorToast(R.string.load_files_failed, msg)
    }

    private fun openFile(fileEntity: FileEntity) {
        if (!fileEntity.file.exists()) { // if file not exists, remove it from recent files and reload them
            RecentFilesRepository.getInstance().removeRecentlyOpenedFile(fileEntity)
            mPresenter.loadFiles()
            UiUtils.showToast(R.string.file_not_exist)
            return
        } else if (!UserInfoRepository.getInstance().needLogin() && fileEntity.isSynced) {
            mPresenter.checkNorravioFileExists(fileEntity)
            return
        }

        val noSaveNewFile = SPManager.getNoSaveNewFile()
        // A null stored path matches no file, so isNewFile is true only for the exact path
        // SPManager holds.
        val isNewFile = noSaveNewFile != null && fileEntity.absolutePath == noSaveNewFile
        startActivity(MDEditorActivity.makeIntent(activity!!, fileEntity, isNewFile))
    }

    override fun editMarkdownFile(fileEntity: FileEntity) {
        // Unlike openFile, this always opens with isNewFile false.
        startActivity(MDEditorActivity.makeIntent(activity!!, fileEntity, false))
    }

    override fun showFileNeedUpdateUI(fileEntity: FileEntity) {
        // Kept so that cancelling the dialog can dispose the download and showDownloadProgress can
        // drop late updates.
        downloadDisposable = mPresenter.updateNorravioFile(fileEntity)
    }

    override fun hideDownloadProgress() {
        if (fileUpdateDialog != null) {
            fileUpdateDialog?.dismiss()
            // Nulling it lets the next download build a fresh dialog.
            fileUpdateDialog = null
        }
    }

    override fun showDownloadProgress(percent: Int) {
        // Progress still posted by a cancelled download is dropped.
        if (downloadDisposable?.isDisposed == true) return
        showFileUpdateDialog(percent)
    }

    override fun handleDownloadError(throwable: Throwable) {
        ExceptionUtils.handleException(throwable, R.string.file_update_failed)
    }

    override fun showFileNotExistsUI(fileEntity: FileEntity) {
        // Same handling as the missing local file branch of openFile, with its own message.
        RecentFilesRepository.getInstance().removeRecentlyOpenedFile(fileEntity)
        mPresenter.loadFiles()
        UiUtils.showToast(R.string.norravio_file_not_exists)
    }

    private fun showFileUpdateDialog(percent: Int) {
        // The dialog is built only on the first progress call of a download; later calls only
        // update its text, e.g. 0 at creation, then 40 on the next call.
        if (null == fileUpdateDialog) {
            fileUpdateDialog = ProgressDialogFragment.newInstance(
                getString(R.string.dialog_title_file_update),
                getString(R.string.dialog_content_file_update, 0))

            fileUpdateDialog?.show(fragmentManager!!, FRAGMENT_TAG_UPDATE_FILE_DIALOG)

            fileUpdateDialog?.setOnCancelListener { _ ->
                fileUpdateDialog = null
                downloadDisposable?.let {
                    it.dispose()
                    UiUtils.showToast(R.string.download_canceled)
                }
            }
        }
        // Runs on every call, the first included, so the 0 used at creation is at once replaced by
        // the real percent.
        fileUpdateDialog?.setProgress(getString(R.string.dialog_content_file_update, percent))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the presenter and UI are called directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginResult(e: LoginEvent) {
        // A result of RESULT_OK only refreshes the API. Any other result reloads the files and releases
        // the current APIs.
        if (e.loginResult != Activity.RESULT_OK) {
            mPresenter.loadFiles()
            ApiManager.forceReleaseApis()
        } else {
            mPresenter.updateApi()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackPressed(e: BackPressedEvent) {
        // Only the fragment whose simple class name is in the event finishes the host activity.
        if (e.currentFragmentName == javaClass.simpleName) {
            activity?.finish()
        }
    }

    companion object {
        /**
         * Tag under which the update progress dialog is shown in the fragment manager.
         */
        private const val FRAGMENT_TAG_UPDATE_FILE_DIALOG = "fragment_tag_update_file_dialog"
    }
}
