/*
 * Robolectric tests of the folder picker UploadToNorravioActivity, run against a local cloud
 * server started by startCloud. setUp starts the server, signs a user in there, then start()
 * builds the activity from makeIntent with the repository's baseUrl and the token from Injection;
 * tearDown destroys the activity before stopping the server. The helpers read the adapter's item
 * names, treat the TabLayout labels as a breadcrumb, click items through the adapter's listener
 * and save through the options menu. Listing is asynchronous, so each step waits with waitUntil
 * for the names it expects. The tests cover which folders save refuses, back and breadcrumb
 * navigation, and a library numbered 0.
 */
package norravio.android.sdk.ui.norravio

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import norravio.android.markdown.Injection
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.ui.files.waitUntil
import norravio.android.markdown.ui.norravio.signInAtServer
import norravio.android.markdown.ui.norravio.startCloud
import norravio.android.markdown.ui.norravio.startCloudWithLibraryZero
import norravio.android.markdown.ui.norravio.stopCloud
import norravio.android.sdk.ui.upload.UploadToNorravioActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The folder picker against the server stand-in, as the local tab and the save-as screen start it. */
@RunWith(RobolectricTestRunner::class)
class UploadToNorravioActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by every start() call, including the one in the middle of the zero-library test,
     * so tearDown always closes the activity that is current.
     */
    private lateinit var controller: ActivityController<UploadToNorravioActivity>

    @Before
    fun setUp() {
        startCloud()
        signInAtServer("plain@example.com", "plain-pass-1")
        // start comes after signInAtServer because makeIntent reads baseUrl and the auth token at
        // the moment it is called.
        start()
    }

    private fun start() {
        controller = Robolectric.buildActivity(UploadToNorravioActivity::class.java,
                UploadToNorravioActivity.makeIntent(app, UserInfoRepository.getInstance().baseUrl,
                        Injection.provideAuthToken())).setup()
    }

    @After
    fun tearDown() {
        // The activity goes through pause, stop and destroy before the server is stopped.
        controller.pause().stop().destroy()
        stopCloud()
    }

    private fun activity() = controller.get()
    private fun adapter() = activity().findViewById<RecyclerView>(R.id.filesRecyclerView).adapter as NSNorravioFilesAdapter
    private fun names() = adapter().data.map { it.name }
    /**
     * The tab labels in order, for example ["Cloud", "Team notes", "drafts"] after two folders
     * have been opened.
     */
    private fun tabs() = activity().findViewById<TabLayout>(R.id.tabLayout)
            .let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    private fun open(name: String, expected: List<String>) {
        val a = adapter()
        // Clicks the item at the position of the first entry with that name, then waits until the
        // listing equals expected, which holds folder names only.
        a.onItemClickListener!!.onItemClick(a, null, a.data.indexOfFirst { it.name == name })
        waitUntil { names() == expected }
    }

    private fun save() {
        activity().onOptionsItemSelected(RoboMenuItem(R.id.action_save))
    }

    private fun toastAfterSave(): String {
        // Clearing earlier toasts first means the null check waits for the toast raised by this
        // save; otherwise an older toast would end the wait at once.
        ShadowToast.reset()
        save()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun picksAWritableFolderAndRefusesTheRootAndReadOnlyFolders() {
        // The top level lists the libraries under a single "Cloud" tab, and saving there is
        // refused with unable_to_choose_root_directory.
        waitUntil { names() == listOf("My files", "Team notes") }
        assertEquals(listOf("Cloud"), tabs())
        assertEquals(app.getString(R.string.unable_to_choose_root_directory), toastAfterSave())

        // Inside "Team notes" itself save is refused with no_write_permission, and the activity
        // stays open.
        open("Team notes", listOf("drafts")) // folders only
        assertEquals(listOf("Cloud", "Team notes"), tabs())
        assertEquals(app.getString(R.string.no_write_permission), toastAfterSave())
        assertFalse(activity().isFinishing)

        // the breadcrumb goes back to the libraries; refresh lists them again
        activity().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        waitUntil { names() == listOf("My files", "Team notes") }
        assertEquals(listOf("Cloud"), tabs())
        val swipe = activity().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a swipe would; the spinner must show, then clear once the libraries
        // are listed again.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        assertTrue(swipe.isRefreshing)
        waitUntil { !swipe.isRefreshing && names() == listOf("My files", "Team notes") }

        open("Team notes", listOf("drafts"))
        // "drafts" inside "Team notes" is empty and can be chosen: saving finishes the picker with
        // RESULT_OK.
        open("drafts", emptyList())
        assertEquals(listOf("Cloud", "Team notes", "drafts"), tabs())
        save()
        waitUntil { activity().isFinishing }
        val result = shadowOf(activity())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The returned path carries sandbox 2001 and sub path "/drafts", and its display path
        // matches the breadcrumb after "Cloud", joined with "/".
        val path = result.resultIntent.getParcelableExtra<NorravioPath>("extra_norravio_path")!!
        assertEquals(2001L, path.sandbox.sandboxId)
        assertEquals("/drafts", path.subPath)
        assertEquals("Team notes/drafts", path.displayPath)
    }

    @Test
    fun backGoesUpAndClosesAtTheTop() {
        waitUntil { names().isNotEmpty() }
        open("My files", listOf("Empty folder", "notes"))
        open("notes", listOf("sub"))
        // Each back press goes up one level: from the "notes" listing to "My files", then to the
        // libraries.
        activity().onBackPressed()
        waitUntil { names() == listOf("Empty folder", "notes") }
        assertEquals(listOf("Cloud", "My files"), tabs())
        activity().onBackPressed()
        waitUntil { names() == listOf("My files", "Team notes") }
        // At the top, save is still refused and the picker stays open; only the next back press
        // closes it.
        assertEquals(app.getString(R.string.unable_to_choose_root_directory), toastAfterSave())
        assertFalse(activity().isFinishing)
        activity().onBackPressed()
        assertTrue(activity().isFinishing)
    }

    @Test
    fun aLibraryNumberedZeroOpensLikeAnyOther() {
        // The picker from setUp is closed and the server restarted with startCloudWithLibraryZero;
        // start() then replaces controller, so tearDown closes the new activity.
        controller.pause().stop().destroy()
        startCloudWithLibraryZero()
        start()
        waitUntil { names() == listOf("My files") }
        open("My files", listOf("inner"))
        assertEquals(listOf("Cloud", "My files"), tabs())
    }
}
