/*
 * Exercises the recent-files tab through several cases. It checks the day-grouped listing, removal
 * of rows whose file is gone, opening local files, the reaction to sign-out, and checking synced
 * files against the server before opening them. recent() writes an optional file, saves its row to
 * the database off the main thread and returns it; open() hosts a new fragment, while rows() and
 * stored() read what the adapter shows and what the repository keeps. Each test starts from reset
 * local state, and only the cloud tests start the server, which close() stops in every case.
 * Listings and clicks reach the database or the server asynchronously, so the tests wait with
 * waitUntil.
 */
package norravio.android.markdown.ui.recentlyfile

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.widget.TextView
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.ui.norravio.signInAtServer
import norravio.android.markdown.ui.norravio.startCloud
import norravio.android.markdown.ui.norravio.stopCloud
import norravio.android.sdk.util.SandboxUtils
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowDialog
import norravio.android.markdown.data.FilesDaoDataBase
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.files.hostTab
import norravio.android.markdown.ui.files.offMainThread
import norravio.android.markdown.ui.files.resetLocalState
import norravio.android.markdown.ui.files.texts
import norravio.android.markdown.ui.files.waitUntil
import norravio.android.markdown.ui.holdingIo
import norravio.android.markdown.ui.runAt
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.TimeUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecentFilesFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AppCompatActivity>

    @Before
    fun setUp() = resetLocalState()

    @After
    fun close() {
        // The activity is torn down only when open() ran, and stopCloud runs even for tests that
        // never started the server.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        stopCloud()
    }

    /** A recent-files row opened at [openedAt], stored as the editor stores it. */
    private fun recent(name: String, openedAt: Long, exists: Boolean = true, synced: Boolean = false) =
        FileEntity(File(app.filesDir, name).apply { if (exists) writeText("# $name") }).apply {
            // lastOpenTime decides both the row's order and its day header.
            lastOpenTime = Date(openedAt)
            summary = "about $name"
            // Synced rows get fixed cloud fields; the signed-out tests never contact a server for
            // them.
            if (synced) {
                isSynced = true; sandboxId = "1"; sandboxMagic = "m"; subPath = "/docs"; version = "1"
            }
        }.also { offMainThread { FilesDaoDataBase.getInstance().FileDao().save(it) } }

    private fun open(): RecentFilesAdapter {
        controller = hostTab(RecentFilesFragment())
        return recycler().adapter as RecentFilesAdapter
    }

    private fun recycler() = controller.get().findViewById<RecyclerView>(R.id.recentRecyclerView)
    /**
     * Header rows become "#" plus their title, so headers and file names can be compared in one
     * list.
     */
    private fun rows(adapter: RecentFilesAdapter) = adapter.data.map { if (it.isHeader) "#" + it.header else it.t.name }
    /**
     * blockingFirst takes the stream's first emission, which is the set of rows stored at that
     * moment.
     */
    private fun stored() = RecentFilesRepository.getInstance().allRecentlyOpenedFile.blockingFirst().map { it.name }

    @Test
    fun listsNewestFirstUnderDayHeadersAndDropsCloudRowsWhileSignedOut() {
        // A fixed past date, parsed with Locale.US, falls in neither today nor yesterday, so its
        // header comes from the group title format.
        val old = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2020-03-04 10:00")!!.time
        recent("old.md", old)
        recent("today.md", System.currentTimeMillis())
        // One minute after yesterday's start lands under the yesterday header.
        recent("yesterday.md", TimeUtils.getYesterdayStartTime() + 60_000)
        // This synced row is stored while signed out; though newer than the yesterday row, it is
        // absent from the expected rows and is later removed from storage.
        recent("cloud.md", System.currentTimeMillis() - 1000, synced = true)

        val adapter = open()
        waitUntil { adapter.data.isNotEmpty() }

        assertEquals(listOf("#" + app.getString(R.string.today), "today.md", "#" + app.getString(R.string.yesterday),
            "yesterday.md", "#" + SimpleDateFormat(app.getString(R.string.common_document_list_group_title_format)).format(old), "old.md"),
            rows(adapter))
        // Position 1 is the first file row, under the today header; its texts show the name
        // without extension, the summary and the absolute path.
        val first = texts(recycler().findViewHolderForAdapterPosition(1)!!.itemView)
        assertTrue(first.containsAll(listOf("today", "about today.md", File(app.filesDir, "today.md").absolutePath)))
        waitUntil { "cloud.md" !in stored() }

        val swipe = controller.get().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Refreshing is set by hand because the listener is called directly; waiting for it to
        // clear shows that the fragment ends the refresh.
        swipe.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun openingAMissingFileRemovesItWithAToast() {
        recent("gone.md", System.currentTimeMillis(), exists = false)
        val adapter = open()
        // Two entries are expected: the today header and the row.
        waitUntil { adapter.data.size == 2 }

        // Tapping a row whose file was never written removes it from the list and from storage,
        // and shows a toast.
        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { adapter.data.isEmpty() }
        assertEquals(app.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun openingALocalFileStartsTheEditor() {
        recent("here.md", System.currentTimeMillis())
        val adapter = open()
        waitUntil { adapter.data.size == 2 }

        // For a file present on disk the editor starts at once, with no wait before the check.
        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MDEditorActivity::class.java.name, started.component!!.className)
        assertEquals("here.md", started.getParcelableExtra<FileEntity>("extra_file_entity")!!.name)
    }

    @Test
    fun signOutEventRefreshesWithoutCloudRowsAndBackClosesTheApp() {
        // Saved credentials alone count as signed in here, so the synced row is listed: a header
        // plus two rows.
        UserInfoRepository.getInstance().saveUsernameAndToken("user@example.org", "token")
        recent("local.md", System.currentTimeMillis() - 1000)
        recent("cloud.md", System.currentTimeMillis(), synced = true)
        val adapter = open()
        waitUntil { adapter.data.size == 3 }

        // Signing out and then posting a cancelled LoginEvent makes the tab reload without the
        // cloud row.
        UserInfoRepository.getInstance().removeAll()
        EventBus.getDefault().post(LoginEvent(Activity.RESULT_CANCELED))

        waitUntil { rows(adapter) == listOf("#" + app.getString(R.string.today), "local.md") }
        // The name string must match the fragment's simple class name; at this tab the back event
        // finishes the activity.
        EventBus.getDefault().post(BackPressedEvent("RecentFilesFragment"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun cloudFileIsCheckedOnTheServerFirst() {
        // Resets local state again and starts the server.
        startCloud()
        signInAtServer("plain@example.com", "plain-pass-1")
        val repo = Injection.provideNorravioFilesRepository()
        // The own library's id and magic are encoded as the app stores them, so rows made here
        // point at the server's real library.
        val own = repo.fetchUserInfo().blockingFirst().sandboxes.first { it.name.isNullOrEmpty() }
        val (id, magic) = SandboxUtils.encodeSandboxId(own) to SandboxUtils.encodeMagic(own)
        // Reads the server's current version of Welcome.md synchronously.
        val welcome = repo.listDirectoriesSync(id, magic, "/").first { it.path == "/Welcome.md" }
        // recent() saves the row once; the helper then sets the cloud fields and saves it again.
        fun cloud(name: String, version: String, at: Long) = recent(name, at).apply {
            isSynced = true; sandboxId = id; sandboxMagic = magic; subPath = "/"; this.version = version
        }.also { offMainThread { FilesDaoDataBase.getInstance().FileDao().save(it) } }
        // A cloud row naming a file the server lacks is removed on tap, with its own toast.
        cloud("Gone.md", "1", System.currentTimeMillis())
        val adapter = open()
        waitUntil { adapter.data.size == 2 }

        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { adapter.data.isEmpty() }
        assertEquals(app.getString(R.string.norravio_file_not_exists), ShadowToast.getTextOfLatestToast())

        // With the server's version stored, the tap opens the local copy without downloading, so
        // the editor gets the "# Welcome.md" text written by recent().
        cloud("Welcome.md", welcome.version.toString(), System.currentTimeMillis())
        waitUntil { adapter.data.size == 2 }
        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        assertEquals("# Welcome.md", shadowOf(controller.get()).nextStartedActivity
            .getParcelableExtra<FileEntity>("extra_file_entity")!!.file.readText())

        // Version "0" is expected to differ from the server's, so the next tap must download.
        cloud("Welcome.md", "0", System.currentTimeMillis())
        // Pausing and resuming reloads the list, as when returning from the editor; the wait holds
        // until the row carries version 0.
        controller.pause().resume() // back from the editor
        waitUntil { adapter.data.size == 2 && adapter.data[1].t.version == "0" }
        // the check, then the download, each run once the main thread is idle, as over a network
        holdingIo { io ->
            recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            waitUntil { io.firstOrNull()?.let { io.runAt(0) }; shadowOf(controller.get()).peekNextStartedActivity() != null }
        }
        val updated = shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<FileEntity>("extra_file_entity")!!
        // After the download, the local copy has the server's text and version, and the update
        // dialog was shown and then closed.
        assertEquals("# Welcome\n\nThis is your cloud folder.\n", updated.file.readText())
        assertEquals(welcome.version.toString(), updated.version)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.dialog_title_file_update), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aFailedUpdateKeepsTheOldCopyAndItsRow() {
        startCloud()
        signInAtServer("plain@example.com", "plain-pass-1")
        val own = Injection.provideNorravioFilesRepository().fetchUserInfo().blockingFirst().sandboxes.first { it.name.isNullOrEmpty() }
        // The row is stored with version "0", which differs from the server's, so the tap checks
        // and then tries to download.
        val old = recent("Welcome.md", System.currentTimeMillis()).apply {
            isSynced = true; sandboxId = SandboxUtils.encodeSandboxId(own); sandboxMagic = SandboxUtils.encodeMagic(own)
            subPath = "/"; version = "0"
        }.also { offMainThread { FilesDaoDataBase.getInstance().FileDao().save(it) } }
        val adapter = open()
        waitUntil { adapter.data.size == 2 }
        // the check finds a newer version; the connection is gone before it downloads
        holdingIo { io ->
            recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            // The first held task is the server check; once it runs, the download is queued, and
            // the server is stopped before that runs.
            waitUntil { io.isNotEmpty() }
            io.runAt(0)
            waitUntil { io.isNotEmpty() }
            stopCloud()
            io.runAt(0)
        }
        // The failure is reported by a toast, while the local copy and its stored row are left as
        // they were.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_update_failed) }
        assertEquals("# Welcome.md", old.file.readText())
        assertEquals(listOf("Welcome.md"), stored())
    }
}
