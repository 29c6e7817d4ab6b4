/*
 * Browses the remote cloud folders as a list, with a breadcrumb of tabs holding one tab per folder
 * entered. The directories list and the tabs are kept parallel. showDirectory either appends a
 * folder through addTab or, for a folder already in the path, cuts both back with removeTabsFrom,
 * then asks the presenter to load it. Clicking a file instead starts a checkout, and its
 * Disposable lets the progress dialog cancel it. The presenter answers through the view callbacks,
 * while EventBus events (registered in onCreateView, dropped in onDestroyView) drive login
 * changes, refresh after sync, back navigation and backup failure alerts.
 */
package norravio.android.markdown.ui.norravio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.tabs.TabLayout

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_norravio.*

import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseFragment
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.bean.MyNorravioFile
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.BackUpFailEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.service.SyncCompletedEvent
import norravio.android.markdown.ui.common.ProgressDialogFragment
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.NorravioFileUtils
import norravio.android.markdown.utils.UiUtils
import norravio.android.markdown.widget.RecycleViewDivider
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.ui.welcome.WelcomeActivity
import norravio.android.sdk.util.ExceptionUtils
import norravio.android.sdk.util.SPManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pub.devrel.easypermissions.EasyPermissions

/**
 * Request code passed to startActivityForResult in showLogin and matched in onActivityResult.
 */
const val REQUEST_LOGIN = 0

/**
 * 坚果云Tab的Fragment
 */
class NorravioFragment : BaseFragment<NorravioContract.Presenter>(), NorravioContract.View {
    companion object {

        /**
         * Bundle keys for the current folder and the breadcrumb path, written in
         * onSaveInstanceState and read back in onActivityCreated.
         */
        const val KEY_CURRENT_FILE = "current_file"

        const val KEY_CURRENT_DIRECTORIES = "current_directories"
        /**
         * Fragment tag under which the download progress dialog is shown.
         */
        const val FRAGMENT_TAG_DOWNLOAD_FILE_DIALOG = "fragment_tag_download_file_dialog"
    }

    private var hasShownLogin: Boolean = false

    /**
     * Handle returned by presenter.checkoutFile for the running download; the progress dialog's
     * cancel listener disposes it.
     */
    private var downloadDisposable: Disposable? = null

    private val adapter: NorravioFilesAdapter by lazy { NorravioFilesAdapter() }

    /**
     * Breadcrumb path with the root first; entry i belongs to tab i in tabLayout, so every change
     * to one is made together with the other.
     */
    private var directories = ArrayList<MyNorravioFile>()
    /**
     * Folder whose contents the list shows; pull-to-refresh, sync, visibility and login all reload
     * this one.
     */
    private var currentFile: MyNorravioFile = NorravioFileUtils.ROOT
    private var downloadFileDialog: ProgressDialogFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Builds the presenter for this view with the files repository and the user info
        // repository.
        NorravioFilesPresenter(
                this,
                Injection.provideNorravioFilesRepository(),
                Injection.provideUserInfoRepository())

        // Registered here and unregistered in onDestroyView, so the subscribers below get events
        // while the view exists.
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.fragment_norravio, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        /*
                UI初始化
             */

        //顶部tab
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Adding a tab with select set to true fires this callback. showDirectory sets
                    // currentFile before it adds the tab, so this check keeps the same folder from
                    // loading twice.
                    if (currentFile == tab.tag as MyNorravioFile) return
                    showDirectory(tab.tag as MyNorravioFile)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                filesRecyclerView.smoothScrollToPosition(0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

        })
        //swipeRefreshLayout控件
        swipeRefresh.setColorSchemeResources(R.color.accent)
        swipeRefresh.setOnRefreshListener {
            // Pull-to-refresh reloads whatever folder is current.
            mPresenter.loadFiles(currentFile)
        }
        //filesRecyclerView控件
        val divider = RecycleViewDivider(context, RecyclerView.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_file_list)!!)
        divider.setMargins(20, 0, 20, 0)
        filesRecyclerView.addItemDecoration(divider)
        filesRecyclerView.setHasFixedSize(true)
        filesRecyclerView.adapter = adapter
        adapter.bindToRecyclerView(filesRecyclerView)
        // Tapping a row opens it: a folder gets a breadcrumb tab, and a file starts a download.
        adapter.onItemClickListener =
                BaseQuickAdapter.OnItemClickListener { baseQuickAdapter, view, position ->
                    showDirectory((baseQuickAdapter as NorravioFilesAdapter).data[position])
                }


        // A first start shows the root tab and loads the top-level folders. After recreation, the
        // saved path rebuilds the tabs and the saved folder is reloaded.
        if (savedInstanceState == null) {
            addTab(currentFile)
            mPresenter.loadMainDirectories()
        } else {
            currentFile =
                    savedInstanceState.getParcelable(KEY_CURRENT_FILE)!!
            directories = savedInstanceState.getParcelableArrayList(KEY_CURRENT_DIRECTORIES)!!
            directories.forEach { addTabToTablayout(it) }
            mPresenter.loadFiles(currentFile)
        }
        // Shows the login prompt in place of the tabs when the user info repository says login is
        // needed.
        setLoginLayoutVisible(UserInfoRepository.getInstance().needLogin())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_CURRENT_FILE, currentFile)
        outState.putParcelableArrayList(KEY_CURRENT_DIRECTORIES, directories)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Nothing is loaded while the privacy splash is showing. Otherwise every time the tab
        // becomes visible it checks login and reloads. A pager restoring this page calls this
        // before the view (and presenter) exist; onActivityCreated then loads.
        if (!isVisibleToUser || SPManager.isShowSplashPrivacy() || view == null) {
            return
        }
        mPresenter.showLogin()
        mPresenter.loadFiles(currentFile)
    }

    /**
     * Opens the login screen for a result, which onActivityResult handles; nothing happens while
     * the fragment has no context.
     */
    override fun showLogin() {
        /*
        调用API前先登录
         */
        if (context != null) {
            val intent = WelcomeActivity.makeIntent(requireContext(),
                    UserInfoRepository.getInstance().baseUrl)
            startActivityForResult(intent, REQUEST_LOGIN)
            hasShownLogin = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                //登录成功
                setLoginLayoutVisible(false)
                mPresenter.saveUserInfo(data)
                mPresenter.loadFiles(currentFile)
                // This event also reaches this fragment's own onLoginResult, which hides the login
                // layout again and calls updateApi.
                EventBus.getDefault().post(LoginEvent(resultCode))
            } else {
                //登陆失败
                setLoginLayoutVisible(true)
            }
        }
    }

    /**
     * With show set to true, the list is emptied, the breadcrumb is cut back to its first tab and
     * hidden, and the login button reopens the login screen. With false, it only swaps the
     * visibility back.
     */
    private fun setLoginLayoutVisible(show: Boolean) {
        if (show) {
            adapter.setNewData(null)
            login.visibility = View.VISIBLE
            login.setOnClickListener {
                hasShownLogin = false
                showLogin()
            }
            removeTabsFrom(0)
            tabLayout.visibility = View.GONE
        } else {
            login.visibility = View.GONE
            tabLayout.visibility = View.VISIBLE
        }
    }

    override fun showFiles(norravioFiles: List<MyNorravioFile>) {
        adapter.replaceData(norravioFiles)
    }

    override fun editMarkdownFile(fileEntity: FileEntity) {
        startActivity(
                MDEditorActivity.makeIntent(requireActivity(), fileEntity, false))
    }

    override fun showNoFile() {
        adapter.setNewData(null)
    }

    override fun showRefreshing() {
        swipeRefresh.isRefreshing = true
    }

    override fun hideRefreshing() {
        swipeRefresh.isRefreshing = false
    }

    override fun hideDownloadProgress() {
        // DialogFragment.dismiss commits a fragment transaction, which throws once state is saved.
        // In that case both the dialog and its reference are left as they are.
        if (downloadFileDialog != null && !requireFragmentManager().isStateSaved) {
            downloadFileDialog?.dismiss()
            downloadFileDialog = null
        }
    }

    override fun showDownloadProgress(percent: Int) {
        // Progress queued before a cancel shows no new dialog.
        if (downloadDisposable?.isDisposed == true) return
        showDownloadDialog(percent)
    }

    override fun handleDownloadError(throwable: Throwable) {
        ExceptionUtils.handleException(throwable, R.string.download_files_failed)
    }

    override fun handleLoadFilesError(throwable: Throwable) {
        ExceptionUtils.handleException(throwable, R.string.load_files_failed)
    }

    private fun showDownloadDialog(percent: Int) {
        // The dialog is created once per download, and later calls only update its text.
        if (downloadFileDialog == null) {
            downloadFileDialog = ProgressDialogFragment.newInstance(
                    getString(R.string.dialog_title_file_download),
                    getString(R.string.downloading_file, 0))

            // showNow creates the dialog at once, so the progress set next is shown.
            downloadFileDialog?.showNow(requireFragmentManager(), FRAGMENT_TAG_DOWNLOAD_FILE_DIALOG)
            // Cancelling clears the reference so the next download builds a new dialog, then
            // disposes the running download and shows a toast.
            downloadFileDialog?.setOnCancelListener {
                downloadFileDialog = null
                if (downloadDisposable != null) {
                    downloadDisposable?.dispose()
                    UiUtils.showToast(R.string.download_canceled)
                }
            }
        }

        downloadFileDialog?.setProgress(getString(R.string.dialog_content_file_update, percent))
    }

    /**
     * 显示某一个文件夹
     */
    private fun showDirectory(norravioFile: MyNorravioFile) {
        // Files are never entered as folders; they go to the presenter as a checkout.
        if (norravioFile.isFile) {
            clickFile(norravioFile)
            return
        } else {
            currentFile = norravioFile
            // A folder already in the path is a breadcrumb jump: its tab loses the arrow and every
            // later tab is removed. For example, path [root, A, B] and tapping A leaves [root, A].
            if (directories.contains(norravioFile)) {
                val index = directories.indexOf(norravioFile)
                setArrowToTabAt(index, false)
                removeTabsFrom(index)
            } else {
                // A folder not yet in the path is appended as the new last tab.
                addTab(norravioFile)
            }

            // The root folder collapses the breadcrumb to the first tab only.
            if (NorravioFileUtils.isRootNorravioDirectory(currentFile)) {
                setArrowToTabAt(0, false)
                removeTabsFrom(0)
            }

            mPresenter.loadFiles(norravioFile)
        }
    }


    /**
     * Keeps entries 0 through position and removes the rest from both the tabs and directories.
     * The loop runs size minus position times and always removes index position+1, because the
     * list shifts down. Example: size 4 and position 1 remove index 2 twice, then getTabAt(2) is
     * null, leaving entries 0 and 1.
     */
    private fun removeTabsFrom(position: Int) {
        for (i in position until directories.size) {
            val tabToRemove = tabLayout.getTabAt(position + 1)
            if (tabToRemove != null) {
                tabLayout.removeTab(tabToRemove)
                if (position +1 <= directories.size) {
                    directories.removeAt(position + 1)
                }
            }
        }
    }

    /**
     * Keeps the checkout's Disposable so that cancelling the progress dialog can stop it.
     */
    private fun clickFile(norravioFile: MyNorravioFile) {
        downloadDisposable = mPresenter.checkoutFile(norravioFile)
    }

    /**
     * Files never become breadcrumb tabs.
     */
    private fun addTab(file: MyNorravioFile) {
        if (file.isFile) return
        directories.add(file)
        addTabToTablayout(file)
    }

    private fun addTabToTablayout(file: MyNorravioFile) {
        // The tab shows the localized name; the file keeps "root", which isRootNorravioDirectory checks.
        val title = if (NorravioFileUtils.isRootNorravioDirectory(file))
                getString(R.string.norravio_root_directory) else file.name
        // Puts the arrow on the tab that was last. For the very first tab, tabCount minus 1 is -1,
        // getTabAt returns null, and nothing changes.
        setArrowToTabAt(tabLayout.tabCount - 1, true)
        // Passing true selects the new tab, which fires onTabSelected.
        tabLayout.addTab(tabLayout.newTab()
                .setCustomView(R.layout.tab_without_arrow)
                .setText(title).setTag(file), true)
    }

    /**
     * The arrow comes from a separate custom layout, so the tab's view is cleared and inflated
     * again. A position with no tab is skipped by the safe call.
     */
    private fun setArrowToTabAt(position: Int, show: Boolean) {
        tabLayout.getTabAt(position)?.apply {
            customView = null
            setCustomView(if (show) R.layout.tab_with_arrow else R.layout.tab_without_arrow)

        }

    }

    /**
     * Opens the entry just before currentFile. With [root, A, B] and B current, it opens A, which
     * showDirectory treats as a jump, removing B's tab.
     */
    private fun showLastDirectory() {
        val currentIndex = directories.indexOf(currentFile)
        val lastIndex = currentIndex - 1
        val last = directories[lastIndex]
        showDirectory(last)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the results to EasyPermissions, with this fragment as the receiver of its
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }


    /**
     * 接收 @LoginEvent,
     * 重新进行登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginResult(e: LoginEvent) {
        // A successful login hides the prompt and refreshes the API. Any other result shows the
        // prompt and releases the APIs.
        if (e.loginResult == Activity.RESULT_OK) {
            setLoginLayoutVisible(false)
            mPresenter.updateApi()
        } else {
            setLoginLayoutVisible(true)
            ApiManager.forceReleaseApis()
        }
    }

    /**
     * 接收 @SyncCompletedEvent,
     * 直接刷新页面
     */
    @Suppress("UNUSED_PARAMETER")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncResult(e: SyncCompletedEvent) {
        // A finished sync reloads the current folder.
        mPresenter.loadFiles(currentFile)
    }

    /**
     * 接收 @BackPressedEvent
     * 内部回退
     * 当前Fragment被显示的时候，容器Activity收到返回信号
     * 分发到相应的Fragment去处理，Fragment退出，或者内部回退
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackPressed(e: BackPressedEvent) {
        // The event is broadcast, so only the fragment whose class simple name matches handles it.
        // Below the root it goes up one folder, and at the root it finishes the activity.
        if (e.currentFragmentName != this::class.java.simpleName) return
        if (directories.size > 1) {
            showLastDirectory()
        } else {
            activity?.finish()
        }
    }

    override fun toastUploading() {

        UiUtils.showToast(R.string.file_is_uploading)

    }

    /**
     * 接受云端异常通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackUpFailEvent(e: BackUpFailEvent) {
        // Inflates a title view with no parent and uses it as the custom title of the OK alert.
        val titleView = LayoutInflater.from(requireContext()).inflate(R.layout.item_dialog_title_view,
                null, false) as TextView
        titleView.text = getString(R.string.upload_fail_tips)
        UiUtils.getOKAlert(requireContext())
                .setCustomTitle(titleView)
                .create()
                .show()
    }

}
