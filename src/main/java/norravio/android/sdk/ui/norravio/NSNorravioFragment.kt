/*
 * Lets the user browse remote folders through a breadcrumb tab bar and return one as the chosen
 * location to the hosting activity. onCreateView builds the repository and presenter from the
 * fragment arguments, and onActivityCreated wires the tabs, list and pull-to-refresh. Every
 * navigation goes through showDirectory, which edits `directories` and the tab bar together and
 * then asks the presenter to load. The presenter answers through showFiles, showNoFile, the
 * refresh methods and the error method. A save event starts a permission request whose answer in
 * onPermissionChecked decides whether save sets the result and finishes the activity.
 */
package norravio.android.sdk.ui.norravio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.ns_fragment_norravio.*
import norravio.android.sdk.R
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.model.Sandbox
import norravio.android.markdown.base.BaseFragment
import norravio.android.sdk.ui.upload.ActionEvent
import norravio.android.sdk.util.NorravioUtils
import norravio.android.sdk.util.PermissionUtils
import norravio.android.markdown.utils.UiUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NSNorravioFragment : BaseFragment<NSNorravioContract.Presenter>(), NSNorravioContract.View {

    /**
     * The directory whose contents are listed; the refresh, the permission request and the saved
     * path all use it.
     */
    private var currentFile: NorravioFile = NorravioFile(NorravioUtils.getApp().getString(R.string.my_norravio), size = 0, isDirectory = true, isFile = false, sandbox = Sandbox())

    /**
     * The most recently opened sync directory; save takes its name as the path prefix, and while
     * it is the root, saving is refused.
     */
    private var currentDir: NorravioFile = NorravioFile(NorravioUtils.getApp().getString(R.string.norravio_root_directory), size = 0, isDirectory = true, isFile = false, isSyncDirectory = true, sandbox = Sandbox())

    /**
     * Breadcrumb stack kept index-for-index with the tabs in tabLayout, so both must always be
     * changed together.
     */
    private var directories: ArrayList<NorravioFile> = arrayListOf()

    private val adapter by lazy { NSNorravioFilesAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Both arguments are force-unwrapped, so the fragment must be created through newInstance
        // or this throws.
        val baseUrl = arguments!!.getString("base_url")

        val authToken = arguments!!.getString("auth_token")

        val repository = NSNorravioFilesRepository(ApiManager.getNorravioAPI(baseUrl!!, authToken!!))

        // The presenter attaches itself to this view
        NSNorravioFilesPresenter(this, repository)
        return inflater.inflate(R.layout.ns_fragment_norravio, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                filesRecyclerView.smoothScrollToPosition(0)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Every tab gets its NorravioFile as tag in addTabToTablayout, which makes
                    // this cast hold.
                    val file = tab.tag as NorravioFile
                    if (file.isSyncDirectory) {
                        currentDir = file
                    }

                    // showDirectory sets currentFile before adding and selecting the new tab, so
                    // that selection ends here instead of loading a second time.
                    if (currentFile == file) {
                        return
                    }

                    showDirectory(file)
                }
            }
        })

        swipeRefresh.setOnRefreshListener { mPresenter.loadFiles(currentFile) }

        filesRecyclerView.setHasFixedSize(true)
        filesRecyclerView.adapter = adapter

        adapter.bindToRecyclerView(filesRecyclerView)
        adapter.setEmptyView(R.layout.ns_empty_folder)

        // The lambda's adapter parameter shadows the field and is cast back to read the clicked
        // entry.
        adapter.setOnItemClickListener { adapter, view, position ->
            val file = (adapter as NSNorravioFilesAdapter).data[position]
            if (file.isSyncDirectory) {
                currentDir = file
            }
            showDirectory(file)
        }

        if (savedInstanceState == null) {
            addTab(currentDir)
            mPresenter.loadMainDirectories()
        } else {
            // Restores the breadcrumb written by onSaveInstanceState and reloads the folder that
            // was open.
            currentFile = savedInstanceState.getParcelable(KEY_CURRENT_FILE)!!
            directories = savedInstanceState.getParcelableArrayList(KEY_CURRENT_DIRECTORIES)!!
            directories.forEach { addTabToTablayout(it) }
            mPresenter.loadFiles(currentFile)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable(KEY_CURRENT_FILE, currentFile)
        outState.putParcelableArrayList(KEY_CURRENT_DIRECTORIES, directories)
    }

    override fun chooseMyNorravio() {
        // The 100 ms delay gives the list time to lay out; if the first row has no view holder
        // yet, nothing is clicked.
        filesRecyclerView.postDelayed({
            filesRecyclerView.findViewHolderForAdapterPosition(0)?.itemView?.performClick()
        }, 100)
    }

    override fun showFiles(norravioFiles: List<NorravioFile>) {
        adapter.replaceData(norravioFiles)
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

    override fun loadNorravioFilesError(errorMsg: String?) {
        // Posted to the UI thread because the presenter may report errors from another thread.
        activity?.runOnUiThread {
            UiUtils.showToast(errorMsg)
        }
    }

    private fun showDirectory(norravioFile: NorravioFile) {
        if (norravioFile.isFile) {
            return
        }

        currentFile = norravioFile

        // An already listed directory means going back: its arrow is hidden and every deeper
        // breadcrumb is dropped.
        if (directories.contains(norravioFile)) {
            val indexOfFile = directories.indexOf(norravioFile)

            setArrowToTabAt(indexOfFile, false)
            removeTabsFrom(indexOfFile)

        } else {

            addTab(norravioFile)
        }

        /**
         * 如果点击回到我的坚果页面,
         * 移除当前目录和当前目录下的所有目录,
         * 不再展示小箭头.
         */
        if (currentFile.isSyncDirectory && currentFile.name == getString(R.string.norravio_root_directory)) {
            setArrowToTabAt(0, false)
            removeTabsFrom(0)
        }

        mPresenter.loadFiles(norravioFile)
    }


    /**
     * 从 position + 1 移除 tab
     * @param position 起始位置
     */
    private fun removeTabsFrom(position: Int) {
        val length = directories.size


        // Always removes index position + 1, so the later entries shift into it; for size 4 and
        // position 1 the entries at 2 and 3 go, and the third pass finds no tab and does nothing.
        repeat(length - position) {
            val lastTab = tabLayout.getTabAt(position + 1)
            if (lastTab != null) {
                tabLayout.removeTab(lastTab)
                if ((position + 1) <= directories.size)
                    directories.removeAt(position + 1)
            }
        }
    }

    private fun addTab(file: NorravioFile) {
        if (file.isFile) {
            return
        }

        directories.add(file)

        addTabToTablayout(file)
    }

    private fun addTabToTablayout(file: NorravioFile) {
        // Shows an arrow on the current last tab before appending; on an empty bar the index is -1
        // and getTabAt returns null, so nothing changes.
        setArrowToTabAt(tabLayout.tabCount - 1, true)
        // The new tab is selected at once, which fires onTabSelected.
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.ns_tab_without_arrow).setText(file.name).setTag(file), true)
    }

    private fun setArrowToTabAt(position: Int, show: Boolean) {
        val tab = tabLayout.getTabAt(position)
        if (tab != null) {
            // Clears the old custom view first so the chosen layout replaces it.
            tab.customView = null
            tab.setCustomView(if (show) R.layout.ns_tab_with_arrow else R.layout.ns_tab_without_arrow)
        }
    }

    private fun showLastDirectory() {

        val currentIndex = directories.indexOf(currentFile)
        // Opens the breadcrumb just before currentFile; showDirectory then finds it in the list
        // and cuts the deeper entries.
        showDirectory(directories[currentIndex - 1])

    }

    override fun onStart() {
        super.onStart()
        // Events are received only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAction(e: ActionEvent) {
        when (e.action) {
            ActionEvent.ACTION_BACK -> {
                // Back pops one breadcrumb level; with one level or fewer it closes the activity.
                if (directories.size > 1) {
                    showLastDirectory()
                } else {
                    activity?.finish()
                }
            }

            ActionEvent.ACTION_SAVE -> {
                // A true result only means the request was sent; the outcome arrives later in
                // onPermissionChecked.
                if (!checkDirectoryPermission()) {
                    UiUtils.showToast(getString(R.string.unable_to_choose_root_directory))
                }
            }
        }
    }

    override fun onPermissionChecked(permissionId: Int) {
        val permission = PermissionUtils.Permission.fromId(permissionId)
        if (permission.isWritable) {
            save()
        } else {
            UiUtils.showToast(getString(R.string.no_write_permission))
        }
    }

    private fun checkDirectoryPermission(): Boolean {
        // Refuses while the root sync directory is selected, before any request goes to the
        // presenter.
        if (currentDir.isSyncDirectory && currentDir.name == getString(R.string.norravio_root_directory)) {
            return false
        }

        mPresenter.fetchPermission(currentFile)
        return true
    }

    private fun save() {
        val norravioPath = NorravioPath(currentFile.sandbox, currentFile.path).apply {
            // Display path is the sync directory name plus the folder path, so "Docs" and "/a/b"
            // give "Docs/a/b".
            displayPath = currentDir.name + currentFile.path
        }
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra(NorravioPath.EXTRA_NORRAVIO_PATH, norravioPath))
        activity?.finish()
    }

    companion object {

        const val KEY_CURRENT_FILE = "current_file"
        const val KEY_CURRENT_DIRECTORIES = "current_directories"

        /**
         * The only place that fills the argument keys read in onCreateView.
         */
        fun newInstance(baseUrl: String, token: String): NSNorravioFragment {

            return NSNorravioFragment().apply {
                arguments = Bundle().apply {
                    putString("base_url", baseUrl)
                    putString("auth_token", token)
                }
            }
        }
    }

}
