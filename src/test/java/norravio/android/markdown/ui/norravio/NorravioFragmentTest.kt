/*
 * Drives the cloud tab fragment inside a host activity against the local test server. It checks
 * sign-in, folder browsing, refresh, back navigation and opening a markdown file through a
 * download. The top-level helpers reset local state, start the server (optionally from a seed
 * file) and sign in, and the other test classes reuse them. Each test hosts a new fragment through
 * open(), then reads the listing from the adapter's data and the breadcrumb trail from the tab
 * titles, waiting with waitUntil because listings arrive asynchronously. Tests that need a set
 * order of background work hold it with holdingIo and release tasks one at a time with runAt.
 */
package norravio.android.markdown.ui.norravio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import java.io.File
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.BackUpFailEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.service.SyncCompletedEvent
import norravio.android.markdown.service.UploadFilesService
import norravio.android.markdown.ui.files.hostTab
import norravio.android.markdown.ui.holdingIo
import norravio.android.markdown.ui.runAt
import norravio.android.markdown.ui.files.resetLocalState
import norravio.android.markdown.ui.files.waitUntil
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.ui.welcome.WelcomeActivity
import norraviostub.TestServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Signed out, no recent rows, the server stand-in running with fresh data and the app pointed at it. */
internal fun startCloud() {
    // Local state is reset before the server starts, so no account or recent row from an earlier
    // test is seen.
    resetLocalState()
    // The upload list is shared across tests, and the fragment refuses to open any path found in
    // it, so a path left behind would block a later test's download.
    UploadFilesService.uploadAbsolutePathList.clear()
    TestServer.start()
}

internal fun stopCloud() = TestServer.stop()

/** The stand-in with one account whose own library is numbered 0 and holds the folder /inner. */
internal fun startCloudWithLibraryZero() {
    // This runs after setUp has already started the server with default data. The seed JSON is
    // written to the app's cache directory first, and apply hands that same file to start. It
    // holds one user and one library with id 0 and an empty name; the empty name is how upload()
    // and the recent-files tests pick the user's own library.
    TestServer.start(File(RuntimeEnvironment.getApplication().cacheDir, "seed.json").apply { writeText(
        """{"users":[{"userName":"zero@example.com","password":"zero-pass-1"}],"sandboxes":[{"sandboxId":0,
        "magic":5,"name":"","owner":"zero@example.com","ownerDefault":true,"dirs":["/inner"]}]}""") })
    // The sign-in is saved by default, so the app is signed in before the fragment opens.
    signInAtServer("zero@example.com", "zero-pass-1")
}

/** Signs in at the server; unless [save], the app is left signed out (as before the sign-in screen answers). */
internal fun signInAtServer(user: String, password: String, save: Boolean = true): Pair<String, String> {
    val result = TestServer.signIn(user, password)
    // With save false the repository is wiped and only the base URL is put back, so the app is
    // signed out yet still addressed to the test server; the API objects are released after that
    // reset. The first test then feeds the returned name and token back as the sign-in screen's
    // result.
    if (!save) {
        UserInfoRepository.getInstance().removeAll()
        UserInfoRepository.getInstance().saveBaseUrl(TestServer.baseUrl())
        ApiManager.forceReleaseApis()
    }
    // Both values must come back from the server; a missing one throws here, so the test fails at
    // its source.
    return result.userName!! to result.token!!
}

/** The cloud tab against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class NorravioFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AppCompatActivity>
    /**
     * Holds each LoginEvent result, filled only while this instance is registered on EventBus,
     * which only the first test does.
     */
    private val logins = mutableListOf<Int>()

    @Subscribe
    fun onLogin(e: LoginEvent) {
        logins.add(e.loginResult)
    }

    @Before
    fun setUp() = startCloud()

    @After
    fun tearDown() {
        // Unregistering is conditional because most tests never register, and the activity is torn
        // down only if open() ran, since controller is lateinit.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        if (::controller.isInitialized) controller.pause().stop().destroy()
        stopCloud()
    }

    /**
     * Each call hosts a new fragment and replaces controller, so tearDown destroys only the latest
     * activity.
     */
    private fun open(): NorravioFilesAdapter {
        controller = hostTab(NorravioFragment())
        return recycler().adapter as NorravioFilesAdapter
    }

    private fun activity() = controller.get()
    private fun recycler() = activity().findViewById<RecyclerView>(R.id.filesRecyclerView)
    private fun adapter() = recycler().adapter as NorravioFilesAdapter
    /**
     * Names are read from the adapter's data, not from laid-out views, so rows off screen count
     * too, in the adapter's order.
     */
    private fun names() = adapter().data.map { it.name }
    /**
     * Returns the breadcrumb trail as tab titles in order, root first.
     */
    private fun tabs() = activity().findViewById<TabLayout>(R.id.tabLayout)
            .let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    private fun click(name: String) {
        val a = adapter()
        // Calls the adapter's click listener directly, with a null view, at the first row with
        // that name; indexOfFirst gives -1 for an unknown name.
        a.onItemClickListener!!.onItemClick(a, null, a.data.indexOfFirst { it.name == name })
    }

    private fun showsAfterClick(name: String, expected: List<String>) {
        click(name)
        // Waits for an exact match, order included, so an extra or misplaced row keeps it waiting.
        waitUntil { names() == expected }
    }

    @Test
    fun signedOutAsksForSignInThenListsAndPostsLoginEvent() {
        // Registered before open so that the LoginEvent posted once the sign-in result is handled
        // lands in logins.
        EventBus.getDefault().register(this)
        open()
        // Signed out, the tab shows its login view and has already started the welcome screen for
        // a result.
        assertEquals(View.VISIBLE, activity().findViewById<View>(R.id.login).visibility)
        val started = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(WelcomeActivity::class.java.name, started.intent.component!!.className)

        // Passing save = false matches what the sign-in screen leaves behind: the server knows the
        // session but the app holds no credentials, so the fragment must take them from the
        // result's extras.
        val (user, token) = signInAtServer("plain@example.com", "plain-pass-1", save = false)
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra("extra.USERNAME", user).putExtra("extra.AUTH_TOKEN", token))
        // Two libraries appear once the result is handled, and the login view is then hidden.
        waitUntil { names() == listOf("My files", "Team notes") }
        assertEquals(View.GONE, activity().findViewById<View>(R.id.login).visibility)
        // Exactly one LoginEvent is expected, carrying RESULT_OK.
        assertEquals(listOf(Activity.RESULT_OK), logins)
    }

    @Test
    fun browsesFoldersWithBreadcrumbsRefreshBackAndRecreation() {
        signInAtServer("plain@example.com", "plain-pass-1")
        open()
        waitUntil { names() == listOf("My files", "Team notes") }
        // "My files" is the account's own library; its root lists the folders first, then the
        // markdown file.
        showsAfterClick("My files", listOf("Empty folder", "notes", "Welcome.md"))
        // seven entries, two pages of four: folders, then .md files, then the rest (shown disabled)
        showsAfterClick("notes", listOf("sub", "a-first.md", "b-second.md", "c-third.md", "d-fourth.md", "e-fifth.md", "picture.png"))
        // There is one breadcrumb per level: the root tab plus each opened folder.
        assertEquals(listOf("Cloud", "My files", "notes"), tabs())
        // the divider's 1px line has its own space below each row
        val row = recycler().getChildAt(0)
        assertEquals(1, recycler().layoutManager!!.getBottomDecorationHeight(row))
        assertEquals(0, recycler().layoutManager!!.getRightDecorationWidth(row))
        // Binding index 6, the last of the seven rows ("picture.png"), into a fresh holder checks
        // its disabled state without scrolling that row into view.
        val holder = adapter().createViewHolder(recycler(), 0).also { adapter().bindViewHolder(it, 6) }
        assertFalse(holder.itemView.isEnabled)

        // Recreation must keep both the open folder and the breadcrumb trail; the size check waits
        // for the seven rows to come back.
        controller.recreate()
        waitUntil { names().size == 7 }
        assertEquals(listOf("Cloud", "My files", "notes"), tabs())

        // the breadcrumb "My files" goes back there
        activity().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil { names() == listOf("Empty folder", "notes", "Welcome.md") }
        // Selecting a breadcrumb drops the tabs after it.
        assertEquals(listOf("Cloud", "My files"), tabs())

        // The upload goes straight to the server, so the list stays unchanged until it is
        // reloaded.
        upload("/", "Added.md")
        // The refresh listener is read from SwipeRefreshLayout's private field and called
        // directly, so the reload runs as a pull would start it, without a gesture.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
                activity().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh), "mListener").onRefresh()
        // Added.md sorts before Welcome.md among the files, after the folders, showing that the
        // reload places the new file in order.
        waitUntil { names() == listOf("Empty folder", "notes", "Added.md", "Welcome.md") }
        upload("/", "Synced.md")
        // A finished sync reloads the open folder as well.
        EventBus.getDefault().post(SyncCompletedEvent())
        waitUntil { names().contains("Synced.md") }

        // The event names the fragment's simple class name; inside a library it goes up to the
        // library list and clears the breadcrumbs back to the root.
        EventBus.getDefault().post(BackPressedEvent(NorravioFragment::class.java.simpleName))
        waitUntil { names() == listOf("My files", "Team notes") }
        assertEquals(listOf("Cloud"), tabs())
        // At the root the same event finishes the host activity.
        EventBus.getDefault().post(BackPressedEvent(NorravioFragment::class.java.simpleName))
        assertTrue(activity().isFinishing)
    }

    @Test
    fun aLibraryNumberedZeroOpensLikeAnyOther() {
        // The server is restarted from the seed with the id-0 library, and that account is signed
        // in.
        startCloudWithLibraryZero()
        open()
        // Only the seeded library is listed.
        waitUntil { names() == listOf("My files") }
        showsAfterClick("My files", listOf("inner"))
        assertEquals(listOf("Cloud", "My files"), tabs())
        // A refresh of the library's root must finish, with the spinner stopped, and list the same
        // folder again.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(
                activity().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh), "mListener").onRefresh()
        waitUntil { !activity().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        assertEquals(listOf("inner"), names())
    }

    @Test
    fun aLateAnswerOfAnEarlierListingLeavesTheFolderOpenedSince() {
        signInAtServer("plain@example.com", "plain-pass-1")
        // holdingIo keeps background tasks queued until runAt(i) runs the i-th one, so answers can
        // arrive in a chosen order.
        holdingIo { io ->
            open() // the libraries load on creation and again on being shown
            // Runs the second libraries load, leaving the first one held.
            io.runAt(1)
            waitUntil { names() == listOf("My files", "Team notes") }
            // After the click, the held tasks are the first libraries load and then the folder
            // listing, so runAt(1) runs the folder and runAt(0) afterwards delivers the stale
            // libraries answer.
            click("My files")
            io.runAt(1) // the folder answers before the first libraries load
            io.runAt(0)
        }
        // The stale answer must not replace the folder's rows.
        waitUntil { names() == listOf("Empty folder", "notes", "Welcome.md") }
        assertEquals(listOf("Empty folder", "notes", "Welcome.md"), names())
    }

    @Test
    fun opensCloudMarkdownThroughDownloadAndRefusesFileStillUploading() {
        signInAtServer("plain@example.com", "plain-pass-1")
        open()
        waitUntil { names().isNotEmpty() }
        showsAfterClick("My files", listOf("Empty folder", "notes", "Welcome.md"))

        // The row is kept so its server version can be compared with the one handed to the editor.
        val welcome = adapter().data.first { it.name == "Welcome.md" }
        // A path in the upload list makes the tap show a toast instead of downloading.
        UploadFilesService.uploadAbsolutePathList.add("/Welcome.md")
        click("Welcome.md")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.file_is_uploading) }
        UploadFilesService.uploadAbsolutePathList.clear()

        // the download runs once the tap is handled, so its progress shows before the editor opens
        holdingIo { io ->
            click("Welcome.md")
            // Each poll runs the first held task, if any, so the download's steps run one at a
            // time until the editor start is recorded.
            waitUntil { io.firstOrNull()?.let { io.runAt(0) }; shadowOf(activity()).peekNextStartedActivity() != null }
        }
        val started = shadowOf(activity()).nextStartedActivity
        assertEquals(MDEditorActivity::class.java.name, started.component!!.className)
        // The editor gets the downloaded local copy with the server's text, marked synced, with
        // the containing folder as subPath and the server version as a string.
        val entity = started.getParcelableExtra<FileEntity>("extra_file_entity")!!
        assertEquals("# Welcome\n\nThis is your cloud folder.\n", entity.file.readText())
        assertTrue(entity.isSynced)
        assertEquals("/", entity.subPath)
        assertEquals(welcome.metadata!!.version.toString(), entity.version)
        // The progress dialog reached 100 and is closed by the time the editor starts.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.dialog_content_file_update, 100),
                dialog.findViewById<TextView>(R.id.tv_message).text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cancellingTheDownloadStopsItAndSaysSo() {
        signInAtServer("plain@example.com", "plain-pass-1")
        open()
        waitUntil { names().isNotEmpty() }
        showsAfterClick("My files", listOf("Empty folder", "notes", "Welcome.md"))
        // The download waits until the tap is handled, then runs; its first progress shows the
        // dialog while its result still waits behind it on the main thread.
        holdingIo { io ->
            click("Welcome.md")
            // Idling lets the tap's handling run so the download is queued; the loop then runs
            // every held task, including any queued while earlier ones ran.
            ShadowLooper.idleMainLooper()
            while (io.isNotEmpty()) io.runAt(0)
        }
        // Runs only the next main-thread task, the first progress update, so the dialog exists
        // while the result is still queued.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The user cancels before the result is shown: Dialog.cancel() hands the listener a
        // message, which would queue behind the download's result, so it is called at once.
        val dialog = ShadowDialog.getLatestDialog()
        (ReflectionHelpers.getField<android.os.Message>(dialog, "mCancelMessage").obj as
                android.content.DialogInterface.OnCancelListener).onCancel(dialog)
        // The cancel listener was called directly, so the dialog is closed separately.
        dialog.dismiss()
        // Idling now delivers the held result, which must be dropped: the cancel toast shows and
        // no editor starts.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity()).nextStartedActivity)
    }

    @Test
    fun backupFailureShowsTheNotice() {
        // This notice needs no sign-in.
        open()
        // No wait follows the post, so the dialog is expected to be shown while the post is
        // handled.
        EventBus.getDefault().post(BackUpFailEvent())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The notice's title is a custom view, so its text is read from that view.
        val title = shadowOf(dialog).customTitleView as TextView
        assertEquals(app.getString(R.string.upload_fail_tips), title.text.toString())
    }

    /** Puts a small file into the user's own library through the app's repository. */
    private fun upload(dir: String, name: String) {
        // The file is written to the cache directory with a one-line heading as its content.
        val file = File(app.cacheDir, name).apply { writeText("# $name\n") }
        // The own library is the first one with a null or empty name; this needs saved user info,
        // so the caller must have signed in with save left true.
        val own = UserInfoRepository.getInstance().userInfo!!.sandboxes.first { it.name.isNullOrEmpty() }
        val path = norravio.android.sdk.ui.norravio.NorravioPath(own, dir)
        Injection.provideNorravioFilesRepository().uploadFile(FileEntity(file), path)
    }
}
