/*
 * Robolectric tests that drive MainActivity: the privacy consent gate, quick sign-in from a system
 * account, the create button's draft handling, and tab selection with back. Each test first calls
 * resetAppState, then builds the screen with startMain, and calls idle() after a click before
 * checking what it caused. Started activities are read with shadowOf(main).nextStartedActivity,
 * which removes each intent as it is read. A test therefore sees intents in the order they were
 * started, and null when none is left.
 */
package norravio.android.markdown.ui.main

import android.accounts.Account
import android.accounts.AccountManager
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bytedance.applog.AppLog
import java.io.File
import java.util.concurrent.Executor
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.idle
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.ui.resetAppState
import norravio.android.markdown.ui.startMain
import norravio.android.markdown.ui.waitFor
import norravio.android.markdown.utils.FileUtil
import norravio.android.sdk.ui.splash.PrivacyDialog
import norravio.android.sdk.ui.web.H5Activity
import norravio.android.sdk.ui.web.H5ClickableSpan
import norravio.android.sdk.util.NorravioUtils
import norravio.android.sdk.util.SPManager
import norraviostub.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import norravio.android.markdown.utils.SPManager as DraftPrefs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The Robolectric application, needed here to get the AccountManager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Finds the dialog by its fragment tag, so null means no consent dialog is showing.
     */
    private fun MainActivity.privacyDialog() =
        supportFragmentManager.findFragmentByTag("fragment_tag_privacy_dialog") as PrivacyDialog?

    @Test
    fun privacyConsentIsAskedUntilAgreedThenSdkStartsAndDraftReopens() {
        // Consent is left unset so the dialog appears when the screen starts.
        resetAppState(privacyAgreed = false)
        // A left-over draft is registered as the unsaved new file; once consent is given the
        // activity opens it in the editor, as checked at the end.
        val draft = FileUtil.getCacheFile("left-over.md").apply { writeText("# draft") }
        DraftPrefs.putNoSaveNewFile(draft.path)
        val main = startMain()

        val dialog = main.privacyDialog()!!
        val paragraph = dialog.requireView().findViewById<TextView>(R.id.tv_paragraph).text
        assertTrue(paragraph.contains(main.getString(R.string.app_name)))
        val links = dialog.requireView().findViewById<TextView>(R.id.tv_clickable).text as Spanned
        val spans = links.getSpans(0, links.length, H5ClickableSpan::class.java)
        // The second text holds exactly two links; the first one opens the privacy policy page.
        assertEquals(2, spans.size)
        spans[0].onClick(dialog.requireView())
        // This read takes the H5Activity intent off the queue, so the later read at the end finds
        // the editor intent.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(H5Activity::class.java.name, page.component!!.className)
        assertEquals(H5Activity.PRIVACY_POLICY_URL, page.getStringExtra("address"))
        assertEquals("Privacy Policy", page.getStringExtra("title"))

        // Cancel: the mask covers the pages, a tap on it asks again; so do create and another tab.
        dialog.requireView().findViewById<View>(R.id.tv_cancel).performClick(); idle()
        val mask = main.findViewById<View>(R.id.privacy_mask)
        assertEquals(View.VISIBLE, mask.visibility)
        assertNull(main.privacyDialog())
        mask.performClick(); idle()
        main.privacyDialog()!!.requireView().findViewById<View>(R.id.tv_cancel).performClick(); idle()
        main.findViewById<View>(R.id.navigation_create).performClick(); idle()
        // Without consent, create starts nothing and shows the dialog again instead.
        assertNull(shadowOf(main).nextStartedActivity)
        main.privacyDialog()!!.requireView().findViewById<View>(R.id.tv_cancel).performClick(); idle()
        main.findViewById<View>(R.id.navigation_settings).performClick(); idle()
        // Cancelling and switching tabs does not record consent; the flag still asks for the
        // dialog.
        assertTrue(SPManager.isShowSplashPrivacy())

        // The id is spelled as the layout defines it.
        main.privacyDialog()!!.requireView().findViewById<View>(R.id.tv_confim).performClick(); idle()
        assertFalse(SPManager.isShowSplashPrivacy())
        assertEquals(View.GONE, mask.visibility)
        // AppLog is started only after consent.
        assertTrue(AppLog.hasStarted())
        assertEquals(main.getString(R.string.welcome_ad_title), NorravioUtils.getWelcomeAdTitle())
        val editor = shadowOf(main).nextStartedActivity
        assertEquals(MDEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(draft.absolutePath, editor.getParcelableExtra<FileEntity>("extra_file_entity")!!.absolutePath)
    }

    @Test
    fun quickSignInTakesTheSystemAccount() {
        // The server sign-in provides a valid token, and removeAll then clears the stored login,
        // so only the system account can restore it.
        resetAppState()
        TestServer.start()
        val token = TestServer.signIn("plain@example.com", "plain-pass-1").token
        UserInfoRepository.getInstance().removeAll()
        val accountManager = AccountManager.get(app)
        val account = Account("plain", "norravio.android")
        shadowOf(accountManager).addAccount(account)
        accountManager.setPassword(account, token)
        // The name and server URL travel as account user data under these keys; the token is kept
        // as the account password.
        accountManager.setUserData(account, "key.ACCOUNT_MANAGER_USER_NAME", "plain@example.com")
        accountManager.setUserData(account, "key.ACCOUNT_MANAGER_SERVER_URI", TestServer.baseUrl())
        // The sign-in task ends after the tabs are up, as it does on its background thread.
        val pending = mutableListOf<Runnable>()
        // AsyncTask work is queued rather than run, so the sign-in task only runs after startMain
        // has built the tabs.
        ShadowPausedAsyncTask.overrideExecutor(Executor { pending += it })
        try {
            val main = startMain()
            pending.forEach { it.run() }; idle()
            val repository = UserInfoRepository.getInstance()
            assertEquals("plain@example.com", repository.username)
            assertEquals(token, repository.token)
            assertEquals(TestServer.baseUrl(), repository.baseUrl)
            // The tabs hear of the sign-in: settings shows the account the renewed API fetched.
            waitFor { main.findViewById<TextView>(R.id.tv_settings_nickname).text.toString() == "Plain Pat" }
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            TestServer.stop()
        }
    }

    @Test
    fun withoutSystemAccountNothingChanges() {
        resetAppState()
        val main = startMain()
        // With no account present the login stays empty and the settings tab shows its signed-out
        // layout.
        assertTrue(UserInfoRepository.getInstance().needLogin())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_settings_not_login).visibility)
    }

    @Test
    fun createOpensEditorOnNewDatedDraftReusedWhileItExists() {
        resetAppState()
        val main = startMain()
        val create = main.findViewById<View>(R.id.navigation_create)

        create.performClick()
        val first = shadowOf(main).nextStartedActivity
        assertTrue(first.getBooleanExtra("extra_is_new_file", false))
        val draft = first.getParcelableExtra<FileEntity>("extra_file_entity")!!
        // The draft is named from the current time, for example 2026-01-02_09-00-00.md.
        assertTrue(draft.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.md")))
        assertTrue(File(draft.absolutePath).exists())
        // The draft's path is stored so that the next create click can find it.
        assertEquals(draft.absolutePath, DraftPrefs.getNoSaveNewFile())

        // While the stored file exists, create reopens it instead of making another.
        create.performClick()
        val again = shadowOf(main).nextStartedActivity.getParcelableExtra<FileEntity>("extra_file_entity")!!
        assertEquals(draft.absolutePath, again.absolutePath)

        // Once the draft is gone a new one is made.
        DraftPrefs.putNoSaveNewFile(File(draft.absolutePath).parent + "/gone.md")
        create.performClick()
        val fresh = shadowOf(main).nextStartedActivity.getParcelableExtra<FileEntity>("extra_file_entity")!!
        // The stored path points to a missing file, so a new dated draft replaces it and its path
        // replaces the stored one.
        assertNotEquals("gone.md", fresh.name)
        assertTrue(File(fresh.absolutePath).exists())
        assertEquals(fresh.absolutePath, DraftPrefs.getNoSaveNewFile())
    }

    @Test
    fun tabsSwapSelectionAndBackGoesToTheShownTab() {
        resetAppState()
        val main = startMain()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        val recent = main.findViewById<TextView>(R.id.navigation_recent_text)
        val settings = main.findViewById<TextView>(R.id.navigation_settings_text)

        main.findViewById<View>(R.id.navigation_settings).performClick(); idle()
        // Settings is page 3 and the local files tab is page 2.
        assertEquals(3, pager.currentItem)
        assertEquals(main.getColor(R.color.navigation_icon_selected), settings.currentTextColor)
        // Index 1 of compoundDrawablesRelative is the top drawable; createdFromResId shows which
        // icon resource it came from.
        assertEquals(R.drawable.icon_settings_selected, shadowOf(settings.compoundDrawablesRelative[1]).createdFromResId)
        assertEquals(main.getColor(R.color.navigation_icon_normal), recent.currentTextColor)
        assertEquals(R.drawable.icon_clock, shadowOf(recent.compoundDrawablesRelative[1]).createdFromResId)

        // Changing the pager directly also moves the highlight, so the tab state follows the page
        // rather than the click.
        pager.currentItem = 2; idle()
        val local = main.findViewById<TextView>(R.id.navigation_local_files_text)
        assertEquals(main.getColor(R.color.navigation_icon_selected), local.currentTextColor)
        assertEquals(main.getColor(R.color.navigation_icon_normal), settings.currentTextColor)

        // With the local files page shown, back finishes the activity.
        main.onBackPressed(); idle()
        assertTrue(main.isFinishing)
    }
}
