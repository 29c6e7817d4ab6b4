/*
 * Shows the local file list and the actions on it: pull-to-refresh, share, rename, delete, and
 * backup to a remote folder picked in a separate activity. Loading starts when the page becomes
 * visible to the user and goes through a storage-permission check first. The presenter does the
 * file work and reports back through the View callbacks, which refill the adapter and enable or
 * disable the navigation end button. A contextual action mode switches the adapter between choice
 * and normal mode for multi-file delete and backup. Files queued for backup wait in
 * prepareBackUpFiles until onActivityResult uploads them or discards them.
 */
package norravio.android.markdown.ui.files

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import java.io.File
import java.util.Arrays
import kotlinx.android.synthetic.main.fragment_files.*
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseFragment
import norravio.android.markdown.Injection
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LocalFilesUpdateEvent
import norravio.android.markdown.service.UploadFilesService
import norravio.android.markdown.ui.common.FileRenameDialogFragment
import norravio.android.markdown.ui.common.OKCancelDialogFragment
import norravio.android.markdown.utils.NetUtil
import norravio.android.markdown.utils.UiUtils
import norravio.android.markdown.widget.NavigationView
import norravio.android.markdown.widget.RecycleViewDivider
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.ui.upload.UploadToNorravioActivity
import norravio.android.sdk.util.IntentUtils
import norravio.android.sdk.util.SPManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import pub.devrel.easypermissions.EasyPermissions

/**
 * The View side of FilesContract. After a rename or delete, the presenter's callbacks decide
 * whether the list is reloaded.
 */
class FilesFragment :
    BaseFragment<FilesContract.Presenter>(),
    FilesContract.View {

    private lateinit var navigationView: NavigationView
    private val adapter by lazy { FilesAdapter() }
    /**
     * Holds the files chosen for backup from the moment the folder chooser is launched until
     * onActivityResult. Every result clears it, whether the upload ran or was cancelled.
     */
    private val prepareBackUpFiles = arrayListOf<FileEntity>()
    /**
     * True when every row is checked. Select-all uses it to flip state: with 3 files and 3 checked
     * it is true, so the next tap calls toggleSelectAllItems(false).
     */
    private var isCheckedAll = false
    /**
     * Set by startChoiceMode. Used to update the title and select-all icon, and to end choice mode
     * when the page is hidden.
     */
    private var mActionMode: ActionMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered here and unregistered in onDestroyView, so there is one subscription per view
        // lifetime.
        EventBus.getDefault().register(this)
        // The presenter is built with this fragment as its view. The returned instance is not kept
        // in this method.
        FilesPresenter(this)
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navigationView = view.findViewById(R.id.navigation_view)

        // Only the end button does anything: it enters choice mode. showNoFile makes it
        // unclickable when the list is empty.
        navigationView.setOnNavigationViewListener(object : NavigationView.OnNavigationViewListener {
            override fun onStartClicked(view: View) {

            }

            override fun onEndClicked(view: View) {
                startChoiceMode()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        localFilesSwipeRefresh.setColorSchemeResources(R.color.accent)
        localFilesSwipeRefresh.setOnRefreshListener {
            mPresenter.loadFiles(context!!)
        }

        val itemDecoration = RecycleViewDivider(context, LinearLayoutManager.VERTICAL)
        val drawable = ContextCompat.getDrawable(context!!, R.drawable.divider_file_list)!!
        itemDecoration.setDrawable(drawable)
        // Insets the divider 20 on the left and right so the lines do not run edge to edge.
        itemDecoration.setMargins(20, 0, 20, 0)
        filesRecyclerView.addItemDecoration(itemDecoration)
        filesRecyclerView.setHasFixedSize(true)

        filesRecyclerView.adapter = adapter
        // Binds the adapter to the RecyclerView before setEmptyView, which is given the same
        // RecyclerView as its parent.
        adapter.bindToRecyclerView(filesRecyclerView)
        // A long press enters choice mode and then checks the pressed row, so selection starts
        // with that file. Returning true consumes the long click.
        adapter.setOnItemLongClickListener { _, _, position ->
            startChoiceMode()
            adapter.setItemChecked(adapter.data[position], true)
            true
        }
        adapter.setEmptyView(R.layout.empty_local_file, filesRecyclerView)
        // A tap on a row's child view opens that file's popup menu, anchored to the tapped view.
        adapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            showQuickActionMenu(view, adapter.data[position] as FileEntity)
        }

        adapter.setCheckedItemsChangeListener(object : FilesAdapter.CheckedItemsChangeListener {
            override fun onCheckedItemsChange(checkedItemsCount: Int) {
                // Example: with 5 rows, checking the 5th makes this true and shows the filled
                // checkbox icon. Unchecking one puts the outline icon back.
                isCheckedAll = checkedItemsCount == adapter.data.size
                if (isCheckedAll) mActionMode?.menu?.findItem(R.id.action_select_all)?.setIcon(R.drawable.ic_check_box_black_24dp)
                else mActionMode?.menu?.findItem(R.id.action_select_all)?.setIcon(R.drawable.ic_check_box_outline_blank_black_24dp)

                mActionMode?.let {
                    // The title shows the current count, for example 2 when two files are checked.
                    val title = String.format(getString(R.string.files_selected_statistics), checkedItemsCount)
                    it.title = title
                }
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Hiding the page ends choice mode, so a selection does not carry over to another page.
        if (isVisibleToUser) load() else mActionMode?.finish()
    }

    private fun load() {
        val storagePermission =
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Loads at once if storage access is already granted. Otherwise it asks for permission,
        // but only when the privacy splash is not being shown. If the splash is shown, nothing
        // happens.
        if (EasyPermissions.hasPermissions(context!!, *storagePermission)) {
            mPresenter.loadFiles(context!!)
        } else if (!SPManager.isShowSplashPrivacy()) {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.storage_rationale),
                RC_STORAGE,
                *storagePermission
            )
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to start loading once access is granted.
         */
        const val RC_STORAGE = 0

        /**
         * Item ids for the per-file popup menu built in showQuickActionMenu.
         */
        private const val CONTEXT_MENU_BACKUP = 1
        private const val CONTEXT_MENU_SHARE = 2
        private const val CONTEXT_MENU_FILE_RENAME = 3
        private const val CONTEXT_MENU_DELETE_FILE = 4

        private const val FRAGMENT_TAG_FILE_RENAME_DIALOG = "fragment_tag_file_rename_dialog"
        private const val FRAGMENT_TAG_DELETE_FILE_DIALOG = "fragment_tag_delete_file_dialog"
    }

    private fun showQuickActionMenu(anchorView: View, fileEntity: FileEntity) {
        val popupMenu = PopupMenu(context!!, anchorView)
        val menu = popupMenu.menu
        // The backup entry appears only for a logged-in user. fileBackup checks login again in
        // case state has changed.
        if (!UserInfoRepository.getInstance().needLogin()) {
            menu.add(Menu.NONE, CONTEXT_MENU_BACKUP, Menu.NONE, getString(R.string.backup_to_norravio))
        }
        menu.add(Menu.NONE, CONTEXT_MENU_SHARE, Menu.NONE, getString(R.string.share))
        menu.add(Menu.NONE, CONTEXT_MENU_FILE_RENAME, Menu.NONE, getString(R.string.file_rename))
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE_FILE, Menu.NONE, getString(R.string.file_delete))

        // Each handled item returns false, so the return value does not reflect whether an action
        // ran.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // A single-file backup replaces any earlier queue with just this file before
                // launching the chooser.
                CONTEXT_MENU_BACKUP -> {
                    prepareBackUpFiles.clear()
                    prepareBackUpFiles.add(fileEntity)
                    fileBackup()
                }
                CONTEXT_MENU_SHARE -> shareFile(fileEntity.file)
                CONTEXT_MENU_FILE_RENAME -> {
                    // The name field is pre-filled without the ".md" suffix: "notes.md" becomes
                    // "notes", while "notes.txt" is left unchanged. The result comes back through
                    // isFileRenameSucceed.
                    val dialog = FileRenameDialogFragment
                        .newInstance(
                            getString(R.string.file_rename),
                            fileEntity.name.removeSuffix(".md"),
                            getString(R.string.ok),
                            getString(R.string.canceled)
                        )
                        .setPositiveBtnListener { _, newFileName -> mPresenter.fileRename(fileEntity, newFileName) }
                    dialog.show(fragmentManager!!, FRAGMENT_TAG_FILE_RENAME_DIALOG)
                }
                CONTEXT_MENU_DELETE_FILE -> {
                    // A single-file delete goes through the same list-based presenter call as
                    // multi-select delete. Its outcome comes back through isFileDeleteSucceed and
                    // fileDeleteCompleted.
                    val dialog = OKCancelDialogFragment
                        .newInstance(
                            getString(R.string.dialog_delete_file_title),
                            getString(R.string.dialog_delete_file_hint, fileEntity.name),
                            getString(R.string.ok),
                            getString(R.string.canceled)
                        )
                        .setPositiveButtonListener { _, _ -> mPresenter.fileDelete(Arrays.asList(fileEntity)) }
                    dialog.show(fragmentManager!!, FRAGMENT_TAG_DELETE_FILE_DIALOG)
                }
            }
            false
        }

        popupMenu.show()
    }

    /**
     * Checks login, then network, before launching the folder chooser. On either failure it shows
     * a toast and returns, and the queued files stay in prepareBackUpFiles until the next action
     * clears them.
     */
    private fun fileBackup() {
        if (UserInfoRepository.getInstance().needLogin()) {
            UiUtils.showToast(R.string.please_login_hint)
            return
        }

        if (!NetUtil.isNetworkConnected(context)) {
            UiUtils.showToast(R.string.network_not_connected)
            return
        }

        // The chooser activity gets the server base URL and the auth token so it can browse remote
        // folders.
        val intent = UploadToNorravioActivity.makeIntent(
            context!!,
            UserInfoRepository.getInstance().baseUrl,
            Injection.provideAuthToken()
        )

        startActivityForResult(intent, UploadToNorravioActivity.REQUEST_CHOOSE_FOLDER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code must match the one passed to startActivityForResult in fileBackup; any
        // other result falls through to the clear below.
        if (requestCode == UploadToNorravioActivity.REQUEST_CHOOSE_FOLDER && resultCode == RESULT_OK && data != null) {
            // The picked folder comes back as a parcelable extra, and the whole queued list is
            // uploaded into it.
            val norravioPath = data.getParcelableExtra<NorravioPath>(NorravioPath.EXTRA_NORRAVIO_PATH)
            UploadFilesService.uploadFile(prepareBackUpFiles, norravioPath!!)
        }
        prepareBackUpFiles.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        EventBus.getDefault().unregister(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Hands the result to EasyPermissions so its own callbacks and rationale handling run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Once granted, the list loads without waiting for the page to be shown again.
        if (requestCode == RC_STORAGE && EasyPermissions.hasPermissions(context!!, *permissions)) mPresenter.loadFiles(context!!)
    }

    private fun shareFile(file: File) {
        // Returns quietly if the fragment is detached, since building the intent needs a context.
        context ?: return

        try {
            // If no app can take the send intent, the user gets a toast instead of a crash.
            startActivity(IntentUtils.makeSendFileIntent(requireContext(), file))
        } catch (e: ActivityNotFoundException) {
            UiUtils.showToast(R.string.not_found_activity_to_share)
        }
    }

    private fun startChoiceMode() {
        // The action mode is started on the host activity, and its callback drives the adapter's
        // mode.
        mActionMode = activity!!.startActionMode(object : ActionMode.Callback {
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_delete -> {
                        // With nothing checked, the tap is consumed and no dialog opens.
                        if (adapter.checkedData.size <= 0) return true
                        val title = getString(R.string.dialog_delete_file_title)
                        val dialog = OKCancelDialogFragment.newInstance(
                            title,
                            getString(if (adapter.checkedData.size == adapter.data.size) R.string.dialog_delete_all_files_hint else R.string.dialog_delete_selected_files_hint),
                            getString(R.string.ok),
                            getString(R.string.canceled)
                        ).setPositiveButtonListener { _, _ ->
                            mPresenter.fileDelete(adapter.checkedData)
                            // Choice mode ends only after the user confirms, so cancelling the
                            // dialog keeps the selection.
                            mode.finish()
                        }
                        dialog.show(fragmentManager!!, FRAGMENT_TAG_DELETE_FILE_DIALOG)
                    }
                    R.id.action_backup -> {
                        if (adapter.checkedData.size <= 0) return true
                        prepareBackUpFiles.clear()
                        // The checked files are copied into the queue before the mode is finished,
                        // so the backup does not depend on the adapter's checked state afterward.
                        prepareBackUpFiles.addAll(adapter.checkedData)
                        fileBackup()
                        mode.finish()
                    }
                    R.id.action_select_all -> adapter.toggleSelectAllItems(!isCheckedAll)
                }
                return true
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                mode.menuInflater.inflate(R.menu.menu_action_mode, menu)
                // switch the adapter into multi-choice mode
                adapter.setMode(FilesContract.View.MODE_CHOICE)
                // A new action mode starts with a count of 0 until a row is checked.
                val title = String.format(getString(R.string.files_selected_statistics), 0)
                mode.title = title
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                // Backup is hidden from the action bar when login is required, matching the popup
                // menu rule.
                if (UserInfoRepository.getInstance().needLogin()) {
                    menu.findItem(R.id.action_backup).isVisible = false
                }
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {
                // back to the normal list mode
                adapter.setMode(FilesContract.View.MODE_NORMAL)
            }
        })
    }

    override fun showFiles(fileEntities: List<FileEntity>) {
        navigationView.endView.setTextColor(ContextCompat.getColor(context!!, R.color.accent))
        navigationView.endView.isClickable = true
        // Enables the end button with the accent color so choice mode can be started, then swaps
        // in the new list.
        adapter.replaceData(fileEntities)
    }

    override fun showNoFile() {
        navigationView.endView.setTextColor(ContextCompat.getColor(context!!, R.color.gray))
        navigationView.endView.isClickable = false
        // Grays out and disables the end button, and clears the data so the empty view shows.
        adapter.setNewData(null)
    }

    override fun showProgress() {
        // The change is posted to the view's queue, and the safe calls skip it when the view is
        // gone.
        localFilesSwipeRefresh?.post {
            localFilesSwipeRefresh?.isRefreshing = true
        }
    }

    override fun hideProgress() {
        localFilesSwipeRefresh?.post {
            localFilesSwipeRefresh?.isRefreshing = false
        }
    }

    override fun showLoadFilesError(errorMsg: String?) {
        UiUtils.showErrorToast(R.string.load_files_failed, errorMsg)
    }

    override fun isFileRenameSucceed(isSucceed: Boolean) {
        // A successful rename reloads the list to show the new name. A failure only shows a toast.
        if (isSucceed) mPresenter.loadFiles(context!!) else UiUtils.showToast(R.string.file_rename_failed)
    }

    override fun isFileDeleteSucceed(isSucceed: Boolean) {
        // A failure only shows a toast here. The reload happens in fileDeleteCompleted.
        if (!isSucceed) UiUtils.showToast(R.string.file_delete_failed)
    }

    override fun fileDeleteCompleted() {
        // Reloads after a delete finishes, whatever its outcome.
        mPresenter.loadFiles(context!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocalFilesUpdate(e: LocalFilesUpdateEvent) {
        // Any local-files update posted on the bus reloads the list on the main thread.
        mPresenter.loadFiles(context!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBackPressed(e: BackPressedEvent) {
        // The back event is shared across fragments. Only the one whose class name matches
        // finishes the activity.
        if (e.currentFragmentName != this.javaClass.simpleName) return
        activity?.finish()
    }

}
