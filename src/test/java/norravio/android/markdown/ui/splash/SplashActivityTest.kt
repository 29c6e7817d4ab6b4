/*
 * Robolectric tests of SplashActivity on two paths: a plain launch, and an external request that
 * carries requestCode REQUEST_GO_MARKDOWN with path extras. Each test builds the activity with
 * buildActivity(...).setup(), takes the intent the splash started from its shadow, and reads the
 * saved target back from UserInfoRepository's filePath. The plain-launch test then builds
 * MainActivity from that same intent, so both screens are checked in the order the app opens them.
 */
package norravio.android.markdown.ui.splash

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import norravio.android.markdown.R
import java.io.File
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.ui.resetAppState
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.JsonWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * The Robolectric application, used as the Context for the request intents.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * resetAppState runs before every test; each test then seeds and checks the repository values
     * it needs.
     */
    @Before
    fun setUp() = resetAppState()

    @Test
    fun launchWaitsThenOpensMainScreenWithFourTabsAndFirstSelected() {
        // A non-empty target is saved first, so the empty string asserted later shows the launch
        // cleared it, not that it was never set.
        UserInfoRepository.getInstance().saveFilePath("{\"old\":true}")
        val start = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // setup() returns only after create, start and resume, so at least 1000 ms of wall-clock
        // time must pass inside those calls.
        assertTrue(System.currentTimeMillis() - start >= 1000)

        // nextStartedActivity takes the most recent intent recorded by startActivity.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        // A plain launch clears a saved target.
        assertEquals("", UserInfoRepository.getInstance().filePath)

        // Reusing the splash's intent gives MainActivity the same extras a real launch would.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // Four pages with index 0 current; the label colours then confirm the recent tab is drawn
        // as selected and the settings tab as normal.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(0, pager.currentItem)
        assertEquals(main.getColor(R.color.navigation_icon_selected),
            main.findViewById<TextView>(R.id.navigation_recent_text).currentTextColor)
        assertEquals(main.getColor(R.color.navigation_icon_normal),
            main.findViewById<TextView>(R.id.navigation_settings_text).currentTextColor)
    }

    @Test
    fun externalRequestSavesTargetOpensEditorOnNewDraftAndPassesResultBack() {
        // requestCode plus path, sandbox id 7, magic id 9 and a display path, the extras an
        // outside caller sends.
        val intent = Intent(app, SplashActivity::class.java).putExtra("requestCode", SplashActivity.REQUEST_GO_MARKDOWN)
            .putExtra("path", "/notes").putExtra("sandboxId", 7L).putExtra("magicId", 9L)
            .putExtra("displayPath", "Cloud/notes")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

        // filePath holds JSON; parsing it as NorravioPath shows sandboxId 7 goes to
        // sandbox.sandboxId and magicId 9 to sandbox.magic.
        val saved = JsonWrapper.fromJson(UserInfoRepository.getInstance().filePath, NorravioPath::class.java)
        assertEquals(7L, saved.sandbox.sandboxId)
        assertEquals(9L, saved.sandbox.magic)
        assertEquals("/notes", saved.subPath)
        assertEquals("Cloud/notes", saved.displayPath)

        // Started for result with the same request code, so the editor's answer comes back to the
        // splash.
        val editor = shadowOf(splash).nextStartedActivityForResult
        assertEquals(SplashActivity.REQUEST_GO_MARKDOWN, editor.requestCode)
        assertEquals(MDEditorActivity::class.java.name, editor.intent.component!!.className)
        assertTrue(editor.intent.getBooleanExtra("extra_is_new_file", false))
        val draft = editor.intent.getParcelableExtra<FileEntity>("extra_file_entity")!!
        // The draft name is a timestamp: four-digit year and two-digit fields joined by dashes and
        // one underscore, ending in .md; the file must already exist on disk when the editor is
        // started.
        assertTrue(draft.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.md")))
        assertTrue(File(draft.absolutePath).exists())

        // A RESULT_OK from the editor must make the splash set the same result and finish, handing
        // it on to the outside caller.
        shadowOf(splash).receiveResult(editor.intent, Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(splash).resultCode)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun externalRequestWithoutDisplayPathShowsThePath() {
        // Same request as above but with no displayPath extra.
        val intent = Intent(app, SplashActivity::class.java).putExtra("requestCode", SplashActivity.REQUEST_GO_MARKDOWN)
            .putExtra("path", "/notes").putExtra("sandboxId", 7L).putExtra("magicId", 9L)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

        val saved = JsonWrapper.fromJson(UserInfoRepository.getInstance().filePath, NorravioPath::class.java)
        // Without a display path, the saved displayPath falls back to the raw path "/notes".
        assertEquals("/notes", saved.displayPath)
        assertEquals(MDEditorActivity::class.java.name, shadowOf(splash).nextStartedActivityForResult.intent.component!!.className)
    }
}
