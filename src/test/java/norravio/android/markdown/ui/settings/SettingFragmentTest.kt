/*
 * Tests the settings tab inside the full main screen, built by startMain after resetAppState
 * clears the app. Most tests seed the account through signedInWith, which stores credentials and
 * user info parsed from JSON, so the screen renders without a server. The sign-in test starts
 * TestServer, and tearDown stops it. The click helper performs a click and then idles the main
 * looper, so work posted by the handler has run before the assertions. Started screens are read
 * from the shadow activity's started intents, and some are then built with Robolectric to check
 * what they show.
 */
package norravio.android.markdown.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import norravio.android.markdown.R
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.idle
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.markdown.ui.resetAppState
import norravio.android.markdown.ui.startMain
import norravio.android.markdown.ui.waitFor
import norravio.android.markdown.utils.TimeUtils
import norravio.android.sdk.model.UserInfo
import norravio.android.sdk.ui.feedback.SobotMainActivity
import norravio.android.sdk.ui.web.H5Activity
import norravio.android.sdk.ui.welcome.WelcomeActivity
import norravio.android.sdk.util.JsonWrapper
import norravio.android.sdk.util.LanguageUtil
import norravio.android.sdk.util.StringUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import norraviostub.TestServer
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetAppState()

    private fun MainActivity.click(id: Int) {
        // Idling after the click runs whatever the click handler posted to the main thread before
        // the test checks results.
        findViewById<View>(id).performClick(); idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Credentials are saved first, then the user info parsed from the given JSON.
     */
    private fun signedInWith(userInfoJson: String) {
        UserInfoRepository.getInstance().saveUsernameAndToken("someone@example.com", "token-1")
        UserInfoRepository.getInstance().saveUserInfo(JsonWrapper.fromJson(userInfoJson, UserInfo::class.java))
    }

    @After
    fun tearDown() = TestServer.stop()

    @Test
    fun signInRowSavesResultAndShowsFreeAccountFromServer() {
        TestServer.start()
        val main = startMain()
        // Signed out, the sign-in row shows and the account row is hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_settings_not_login).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_settings_login).visibility)
        main.click(R.id.ll_settings_not_login)
        val welcome = shadowOf(main).nextStartedActivityForResult
        assertEquals(WelcomeActivity::class.java.name, welcome.intent.component!!.className)

        // What the sign-in screen answers after signing in at the server.
        val signedIn = TestServer.signIn("plain@example.com", "plain-pass-1")
        // The repository is reset, keeping only the server's base URL, so the app is signed out
        // when the result arrives and must save the extras itself.
        UserInfoRepository.getInstance().removeAll()
        UserInfoRepository.getInstance().saveBaseUrl(TestServer.baseUrl())
        shadowOf(main).receiveResult(welcome.intent, Activity.RESULT_OK, Intent()
            .putExtra("extra.USERNAME", signedIn.userName).putExtra("extra.AUTH_TOKEN", signedIn.token))
        // The username is checked without waiting, so it is saved while the result is handled; the
        // nickname needs the account fetch from the server, hence waitFor.
        assertEquals("plain@example.com", UserInfoRepository.getInstance().username)
        waitFor { main.text(R.id.tv_settings_nickname) == "Plain Pat" }

        // compoundDrawablesRelative index 2 is the end drawable, the account-type badge.
        val badge = main.findViewById<TextView>(R.id.tv_settings_nickname).compoundDrawablesRelative[2]
        assertEquals(R.drawable.icon_version_free, shadowOf(badge).createdFromResId)
        // The expected texts use the same size formatter, so the test does not depend on how sizes
        // are worded.
        fun size(bytes: Long) = StringUtils.readableFileSize(bytes)
        assertEquals(main.getString(R.string.module_settings_up_rate, size(104857600), size(1073741824)),
            main.text(R.id.tv_settings_up_rate))
        assertEquals(main.getString(R.string.module_settings_down_rate, size(52428800), size(3221225472)),
            main.text(R.id.tv_settings_down_rate))
        // A free account shows the download progress bar.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pb_down_rate).visibility)
        // The expected reset date is now plus the stored rateResetLeftMills, formatted as
        // yyyy-MM-dd.
        val resetIn = UserInfoRepository.getInstance().userInfo.rateResetLeftMills
        assertEquals(main.getString(R.string.module_settings_reset_traffic,
            TimeUtils.formatDate(System.currentTimeMillis() + resetIn, "yyyy-MM-dd")),
            main.text(R.id.tv_settings_expire_left_time))
        // Once signed in, the sign-out row is shown.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.sl_settings_logout).visibility)
    }

    @Test
    fun paidAccountShowsStorageAndExpiryAndSignOutClearsIt() {
        // One day is 86,400,000 ms, so the JSON sets accountExpireLeftTime to 30 days, which is
        // 2,592,000,000 ms.
        val day = 24L * 3600 * 1000
        signedInWith("{\"nickName\":\"Ann\",\"isPaidUser\":true,\"usedStorageSize\":2147483648," +
            "\"totalStorageSize\":10737418240,\"accountExpireLeftTime\":${30 * day}}")
        // With the account already stored, the screen shows it on creation, with no fetch awaited.
        val main = startMain()

        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_settings_not_login).visibility)
        assertEquals("Ann", main.text(R.id.tv_settings_nickname))
        assertEquals("someone@example.com", main.text(R.id.tv_settings_username))
        val badge = main.findViewById<TextView>(R.id.tv_settings_nickname).compoundDrawablesRelative[2]
        assertEquals(R.drawable.icon_version_pro, shadowOf(badge).createdFromResId)
        // For a paid account the upload line shows used and total storage, and the download
        // progress bar is hidden.
        assertEquals(main.getString(R.string.module_settings_used_size, StringUtils.readableFileSize(2147483648L),
            StringUtils.readableFileSize(10737418240L)), main.text(R.id.tv_settings_up_rate))
        assertEquals(View.GONE, main.findViewById<View>(R.id.pb_down_rate).visibility)
        // The expected expiry date is now plus 30 days, formatted as yyyy-MM-dd.
        assertEquals(main.getString(R.string.module_settings_account_expire_left_time,
            TimeUtils.formatDate(System.currentTimeMillis() + 30 * day, "yyyy-MM-dd")),
            main.text(R.id.tv_settings_expire_left_time))
        assertEquals("1.4.12", main.text(R.id.tv_settings_current_version))

        // Signing out clears the stored login, restores the sign-in row, hides the sign-out row
        // and shows a toast.
        main.click(R.id.sl_settings_logout)
        assertTrue(UserInfoRepository.getInstance().needLogin())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_settings_not_login).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.sl_settings_logout).visibility)
        assertEquals(main.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast())

        // a free account signed in next shows its download line again
        signedInWith("{\"nickName\":\"Bo\",\"usedDownRate\":1,\"freeDownRate\":3}")
        // A successful LoginEvent makes the tab redraw from the newly stored free account, checked
        // without waiting.
        EventBus.getDefault().post(LoginEvent(Activity.RESULT_OK))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_settings_down_rate).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.pb_down_rate).visibility)
    }

    @Test
    fun accountInfoThatCannotBeFetchedSaysSo() {
        UserInfoRepository.getInstance().saveUsernameAndToken("someone@example.com", "token-1")
        // The base URL points at a local port where no connection is expected, so the account
        // fetch fails.
        UserInfoRepository.getInstance().saveBaseUrl("http://127.0.0.1:1/")
        startMain()
        // showedToast checks every toast shown, not only the latest one.
        waitFor { ShadowToast.showedToast(app.getString(R.string.common_connection_error)) }
    }

    @Test
    fun customerServiceOpensTheServiceScreen() {
        val main = startMain()
        main.click(R.id.iv_settings_online_cs)
        assertEquals(SobotMainActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun reportProblemSendsMailOrToastsWithoutMailApp() {
        val main = startMain()
        main.click(R.id.tv_settings_report_problem)
        val mail = shadowOf(main).nextStartedActivity
        // The tap sends a SENDTO intent with one recipient and the app version in its subject.
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("android.feedback@service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("1.4.12"))

        // With activity checking on, Robolectric refuses to start an intent that nothing resolves,
        // and no mail app is registered, so the second tap must fall back to the toast.
        shadowOf(app).checkActivities(true)
        main.click(R.id.tv_settings_report_problem)
        assertEquals(main.getString(R.string.no_email_application), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun languageScreenSwitchesAndRestartsMainScreen() {
        val main = startMain()
        main.click(R.id.languageSwitch)
        val intent = shadowOf(main).nextStartedActivity
        // The language screen is built from the intent the settings tab started.
        val screen = Robolectric.buildActivity(LanguageSettingsActivity::class.java, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvSelectLanguage)
        fun checked(row: Int) = list.findViewHolderForAdapterPosition(row)!!.itemView
            .findViewById<View>(R.id.imgChecked).visibility == View.VISIBLE
        // At first, row 1 is checked and row 0 is not.
        assertFalse(checked(0))
        assertTrue(checked(1))

        // Picking row 0 stores simplified Chinese and restarts the main screen with a cleared
        // task.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(Locale.SIMPLIFIED_CHINESE, LanguageUtil.getLanguage(app))
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The app's resources now answer in that language.
        assertEquals("设置", app.getString(R.string.tab_settings))
    }

    @Test
    fun webPagesOpenInAppWithAddressAndTitle() {
        val main = startMain()
        val pages = listOf(
            Triple(R.id.privacyPolicy, "http://help.service.example/?p=3961", R.string.settings_privacy_policy),
            Triple(R.id.termsOfService, "http://help.service.example/?page_id=490", R.string.settings_terms_of_service),
            Triple(R.id.accountCancellation, "https://workspace.service.example/inbox/collect/FORM_ID/submitv2",
                R.string.setting_account_cancellation))
        // Each row must start H5Activity with the page's address and title; building that activity
        // then checks that its WebView loaded the address and that its title was set.
        for ((id, address, title) in pages) {
            main.click(id)
            val page = shadowOf(main).nextStartedActivity
            assertEquals(H5Activity::class.java.name, page.component!!.className)
            assertEquals(address, page.getStringExtra("address"))
            assertEquals(main.getString(title), page.getStringExtra("title"))
            val shown = Robolectric.buildActivity(H5Activity::class.java, page).setup().get()
            assertEquals(address, shadowOf(shown.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            assertEquals(main.getString(title), shown.title.toString())
        }
    }

    @Test
    fun rateAppOpensMarketOrToasts() {
        val main = startMain()
        main.click(R.id.tv_settings_download_app)
        // No app resolves the market intent yet, so the tap shows a toast.
        assertEquals(main.getString(R.string.no_app_market), ShadowToast.getTextOfLatestToast())

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=norravio.android"))
        // Registering a resolving activity for the same intent lets the second tap start it; the
        // started intent's data URI is then compared.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "market.app"; name = "market.app.Details" }
        })
        main.click(R.id.tv_settings_download_app)
        assertEquals(market.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun nightModeIsSaved() {
        val main = startMain()
        // The switch stores night mode and swaps its start drawable (index 0) to the selected
        // icon.
        main.click(R.id.switch_settings_night_mode)
        assertTrue(UserInfoRepository.getInstance().isNightMode)
        val icon = main.findViewById<TextView>(R.id.switch_settings_night_mode).compoundDrawablesRelative[0]
        assertEquals(R.drawable.icon_night_selected, shadowOf(icon).createdFromResId)
    }
}
