/*
 * Exercises FilesFragment hosted alone in an AppCompatActivity through hostTab, over the app's
 * external files folder. Each test writes markdown files there, opens the fragment and waits for
 * FilesAdapter to fill. It then drives rows, popup menus, dialogs and the action mode as a user
 * would, and checks the started intents, toasts, files on disk and recent-files rows. Loading and
 * file work run off the main thread, so every check of loaded data goes through waitUntil, which
 * idles the main looper between polls. setUp clears shared state and database rows and grants
 * storage before any test opens the fragment.
 */
package norravio.android.markdown.ui.files

import android.Manifest
import android.app.AlertDialog as FrameworkAlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.ActionMode
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import norravio.android.markdown.R
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LocalFilesUpdateEvent
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.TimeUtils
import norravio.android.markdown.widget.NavigationView
import norravio.android.sdk.ui.upload.UploadToNorravioActivity
import norravio.android.sdk.util.SPManager
import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FilesFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the folder of the current test's application; the !! fails if
     * external storage is unavailable.
     */
    private val dir: File get() = app.getExternalFilesDir(null)!!
    /**
     * Set by open; close checks isInitialized, so a test that never opens the fragment does not
     * fail in teardown.
     */
    private lateinit var controller: ActivityController<AppCompatActivity>
    private lateinit var fragment: FilesFragment

    @Before
    fun setUp() {
        resetLocalState()
        grantStorage()
    }

    private fun grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun close() {
        // Runs the remaining lifecycle steps in order after the setup done by hostTab.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * The default text "# name" keeps the file non-empty, since the first test shows that empty
     * files are left out of the list.
     */
    private fun md(name: String, text: String = "# $name") = File(dir, name).apply { writeText(text) }

    private fun open(): FilesAdapter {
        fragment = FilesFragment()
        controller = hostTab(fragment)
        // The adapter is returned at once, while its data is loaded later, which is why callers
        // wait on adapter.data.
        return recycler().adapter as FilesAdapter
    }

    private fun recycler() = controller.get().findViewById<RecyclerView>(R.id.filesRecyclerView)
    /**
     * Only laid-out positions have a view holder, so the !! fails for a row that is not bound.
     */
    private fun row(pos: Int) = recycler().findViewHolderForAdapterPosition(pos)!!.itemView
    /**
     * The navigation bar's end view is the select entry: it is clickable only while the list has
     * files, and grey otherwise.
     */
    private fun endView() = controller.get().findViewById<NavigationView>(R.id.navigation_view).endView
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Opens the row's more-operations popup and taps the item whose localized title matches.
     */
    private fun more(pos: Int, item: Int) {
        row(pos).findViewById<android.view.View>(R.id.image_file_info_more_operations).performClick()
        clickPopupItem(str(item))
    }

    /**
     * Idles first so the dialog opened by the previous click exists, then presses the positive
     * button of the newest dialog; the cast fails for any dialog that is not an appcompat
     * AlertDialog.
     */
    private fun positive() = ShadowLooper.idleMainLooper().let { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(FrameworkAlertDialog.BUTTON_POSITIVE).performClick() }

    @Test
    fun listsMarkdownFilesOfTheAppFolderWithNameDateSizeAndFolder() {
        val a = md("a.md", "hello")
        md("b.md")
        md("empty.md", "")
        File(dir, "c.txt").writeText("not markdown")

        val adapter = open()
        // Two of the four files are listed: c.txt is not markdown, and empty.md has no content.
        waitUntil { adapter.data.size == 2 }

        val shown = texts(row(adapter.data.indexOfFirst { it.name == "a.md" }))
        // Each row shows the name, readable date, display size and absolute path of its file.
        assertTrue(shown.containsAll(listOf("a.md", TimeUtils.getReadableDate(a.lastModified()),
            FileUtils.byteCountToDisplaySize(a.length()), a.absolutePath)))
        assertTrue(endView().isClickable)
    }

    @Test
    fun emptyFolderShowsEmptyViewAndGreysSelect() {
        open()
        // The select entry greying out is the sign that the empty load has finished.
        waitUntil { !endView().isClickable }
        assertEquals(app.getColor(R.color.gray), endView().currentTextColor)
        assertTrue(texts(recycler()).contains(str(R.string.empty_local_file_hint)))
    }

    @Test
    fun storageIsAskedOnceConsentIsGivenAndTheListLoadsWhenGranted() {
        // Storage is denied and consent is recorded, so opening the fragment should request
        // storage permission rather than list files.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SPManager.recordShowSplashPrivacy()
        md("a.md")
        val adapter = open()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        grantStorage()
        // IntArray(2) holds two zeros, which equal PackageManager.PERMISSION_GRANTED, so the
        // result reports both permissions as granted.
        fragment.onRequestPermissionsResult(FilesFragment.RC_STORAGE, request.requestedPermissions, IntArray(2))
        waitUntil { adapter.data.size == 1 }
    }

    @Test
    fun tappingAFileOpensTheEditor() {
        val a = md("a.md")
        val adapter = open()
        waitUntil { adapter.data.size == 1 }

        row(0).performClick()

        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MDEditorActivity::class.java.name, started.component!!.className)
        // The editor receives the tapped file under the extra_file_entity key.
        assertEquals(a.absolutePath, started.getParcelableExtra<FileEntity>("extra_file_entity")!!.absolutePath)
    }

    @Test
    fun backupChecksSignInAndNetworkThenOpensTheFolderPicker() {
        md("a.md")
        val adapter = open()
        waitUntil { adapter.data.size == 1 }
        row(0).findViewById<android.view.View>(R.id.image_file_info_more_operations).performClick()
        // While signed out, the popup does not offer backup at all.
        assertFalse(popupTitles().contains(str(R.string.backup_to_norravio)))

        UserInfoRepository.getInstance().saveUsernameAndToken("user@example.org", "token")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With no active network, choosing backup only shows a toast and starts nothing; the saved
        // network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null)
        more(0, R.string.backup_to_norravio)
        assertEquals(str(R.string.network_not_connected), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        shadowOf(cm).setActiveNetworkInfo(network)
        more(0, R.string.backup_to_norravio)
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(UploadToNorravioActivity::class.java.name, started.intent.component!!.className)
        // A request started from a fragment carries the fragment's index in the upper bits of the
        // code, so only the lower 16 bits are compared with the picker's request code.
        assertEquals(UploadToNorravioActivity.REQUEST_CHOOSE_FOLDER, started.requestCode and 0xffff)
    }

    @Test
    fun shareSendsTheFileAsContentUriThroughAChooser() {
        md("a.md")
        val adapter = open()
        waitUntil { adapter.data.size == 1 }

        more(0, R.string.share)

        val chooser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream is shared as a content URI through FileProvider, not as a file path.
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun renameKeepsTheNameRulesAndMovesFileAndRecentRow() {
        val a = md("a.md")
        md("taken.md")
        RecentFilesRepository.getInstance().saveRecentlyOpenedFile(FileEntity(a))
        waitUntil { RecentFilesRepository.getInstance().allRecentlyOpenedFile.blockingFirst().any { it.absolutePath == a.absolutePath } }
        val adapter = open()
        waitUntil { adapter.data.size == 2 }
        val pos = adapter.data.indexOfFirst { it.name == "a.md" }

        more(pos, R.string.file_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(R.id.et_dialog_content)!!
        // The dialog is prefilled with the base name, without ".md".
        assertEquals("a", name.text.toString())
        name.setText("my note")
        positive()
        // "my note" is refused by the name rules with the name-error toast, and the dialog stays
        // open for another try.
        assertEquals(str(R.string.module_file_rename_dialog_file_name_error), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        name.setText("taken")
        // "taken" clashes with taken.md, so the rename fails and a.md stays in place.
        positive()
        waitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.file_rename_failed) }
        assertTrue(a.exists())

        // The position is looked up again, because the list may have been reloaded in between.
        more(adapter.data.indexOfFirst { it.name == "a.md" }, R.string.file_rename)
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.et_dialog_content)!!.setText("b")
        positive()
        val b = File(dir, "b.md")
        waitUntil { adapter.data.any { it.name == "b.md" } }
        assertFalse(a.exists())
        // The recent-files rows now hold only b's path: the row was moved, not copied.
        waitUntil { RecentFilesRepository.getInstance().allRecentlyOpenedFile.blockingFirst().map { it.absolutePath } == listOf(b.absolutePath) }
    }

    @Test
    fun deleteAsksThenRemovesFileAndRecentRow() {
        val a = md("a.md")
        RecentFilesRepository.getInstance().saveRecentlyOpenedFile(FileEntity(a))
        val adapter = open()
        waitUntil { adapter.data.size == 1 }

        more(0, R.string.file_delete)
        // The confirmation text names the file being deleted.
        assertTrue(texts((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView).contains(str(R.string.dialog_delete_file_hint, "a.md")))
        positive()

        // After deletion, the list is empty and the select entry is greyed out again.
        waitUntil { adapter.data.isEmpty() && !endView().isClickable }
        assertFalse(a.exists())
        waitUntil { RecentFilesRepository.getInstance().allRecentlyOpenedFile.blockingFirst().none { it.absolutePath == a.absolutePath } }
    }

    @Test
    fun multiSelectCountsSelectsAllOrNoneAndDeletesTheChecked() {
        val a = md("a.md")
        val b = md("b.md")
        val c = md("c.md")
        val adapter = open()
        waitUntil { adapter.data.size == 3 }

        endView().performClick()
        // The action mode is read from the fragment's mActionMode field; its title carries the
        // count of selected files.
        val mode = ReflectionHelpers.getField<ActionMode>(fragment, "mActionMode")
        assertEquals(str(R.string.files_selected_statistics, 0), mode.title)
        // Backup is hidden because the test is signed out.
        assertFalse(mode.menu.findItem(R.id.action_backup).isVisible)

        // Select-all toggles: the first press checks all three files, and the second clears them.
        mode.menu.performIdentifierAction(R.id.action_select_all, 0)
        assertEquals(str(R.string.files_selected_statistics, 3), mode.title)
        mode.menu.performIdentifierAction(R.id.action_select_all, 0)
        assertEquals(str(R.string.files_selected_statistics, 0), mode.title)
        // Waits for the rows to be bound again after the toggle, before tapping them.
        waitUntil { recycler().findViewHolderForAdapterPosition(0) != null }

        // In action mode a tap toggles that row's check instead of opening the editor.
        row(adapter.data.indexOfFirst { it.name == "a.md" }).performClick()
        row(adapter.data.indexOfFirst { it.name == "c.md" }).performClick()
        assertEquals(str(R.string.files_selected_statistics, 2), mode.title)
        mode.menu.performIdentifierAction(R.id.action_delete, 0)
        positive()

        waitUntil { adapter.data.map { it.name } == listOf("b.md") }
        assertFalse(a.exists() || c.exists())
        assertTrue(b.exists())
    }

    @Test
    fun multiSelectBacksUpOnlyTheCheckedWhenSignedIn() {
        md("a.md")
        md("b.md")
        UserInfoRepository.getInstance().saveUsernameAndToken("user@example.org", "token")
        val adapter = open()
        waitUntil { adapter.data.size == 2 }
        // A long click starts the action mode with that row already checked, which gives a count
        // of 1.
        recycler().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val mode = ReflectionHelpers.getField<ActionMode>(fragment, "mActionMode")
        assertEquals(str(R.string.files_selected_statistics, 1), mode.title)

        mode.menu.performIdentifierAction(R.id.action_backup, 0)

        val started = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(UploadToNorravioActivity::class.java.name, started.intent.component!!.className)
        // Only the checked entity at position 0 is queued for backup.
        assertEquals(listOf(adapter.data[0]), ReflectionHelpers.getField<List<FileEntity>>(fragment, "prepareBackUpFiles"))
    }

    @Test
    fun localFilesUpdateEventReloadsAndBackClosesTheApp() {
        val adapter = open()
        waitUntil { !endView().isClickable }
        md("new.md")

        // The event makes the fragment reload, which picks up new.md written after the first load.
        EventBus.getDefault().post(LocalFilesUpdateEvent())
        waitUntil { adapter.data.size == 1 }

        // A BackPressedEvent naming this fragment finishes the host activity.
        EventBus.getDefault().post(BackPressedEvent("FilesFragment"))
        assertTrue(controller.get().isFinishing)
    }
}
