/*
 * Robolectric tests of WelcomeActivity's sign-in and sign-up flows against a local HTTP server,
 * either TestServer or NorravioStubServer restarted with a custom seed. Activities are opened
 * through launch(), which records every controller so tearDown can close them all; the tests then
 * drive views by id with the click and type helpers. Replies arrive off the main thread, so
 * results are awaited with waitUntil, which keeps idling the paused main looper. Outcomes are read
 * from toasts, dialogs found by fragment tag, started intents and the finishing activity's result
 * extras, and codes the server issued are read back with TestServer.lastCode. Whenever the base
 * URL changes, ApiManager.forceReleaseApis is called before the next launch.
 */
package norravio.android.sdk.ui.welcome

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import norravio.android.sdk.R
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.ui.countrycodes.CountryCodesActivity
import norravio.android.sdk.ui.login.passcodeauth.TwoFactorsAuthDialogFragment
import norravio.android.sdk.ui.web.H5Activity
import norravio.android.sdk.util.NorravioUtils
import norraviostub.NorravioStubServer
import norraviostub.TestServer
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
import org.robolectric.shadows.ShadowToast

/** Sign-in and sign-up screen against the cloud server stand-in. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every launched controller, the country picker included, so tearDown can close each one.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Set from TestServer.start in setUp and replaced by startServer; launch uses it unless given
     * another URL.
     */
    private var baseUrl = ""
    /**
     * Set only by the two-factor set-up case; tearDown stops it when present.
     */
    private var responder: HttpServer? = null

    @Before
    fun setUp() {
        baseUrl = TestServer.start()
    }

    @After
    fun tearDown() {
        // Destroyed so no leftover screen keeps receiving EventBus messages.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        // stop(0) closes the responder without waiting for exchanges to finish.
        responder?.stop(0)
        TestServer.stop()
        // Clears the welcome ad content that one test sets.
        NorravioUtils.setWelcomeAdContent(null)
    }

    /** Restarts the stand-in with its own seed (config + users) instead of users.json. */
    private fun startServer(seed: String) {
        TestServer.stop()
        // Each restart gets a new temp folder holding the seed file and a data folder; the server
        // is started on port 0, and the port it returns forms the new baseUrl.
        val dir = Files.createTempDirectory("welcome").toFile()
        val users = File(dir, "seed.json").apply { writeText(seed) }
        baseUrl = "http://127.0.0.1:${NorravioStubServer.start(0, File(dir, "data"), users)}/"
        // Called after every restart, before any launch that uses the new baseUrl.
        ApiManager.forceReleaseApis()
    }

    private fun launch(url: String = baseUrl): WelcomeActivity =
        Robolectric.buildActivity(WelcomeActivity::class.java, WelcomeActivity.makeIntent(app, url))
            .also { controllers.add(it) }.setup().get()

    /**
     * Runs every task currently due on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 10,000 ms: each pass idles the looper and checks the condition; after the
     * deadline check throws with the description, otherwise the loop sleeps 10 ms so background
     * threads can post their results.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * click idles afterwards so handlers posted by the click run before the next check; type does
     * not idle.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Formats only when args are given, so a plain string is not run through format.
     */
    private fun string(id: Int, vararg args: Any) = if (args.isEmpty()) app.getString(id) else app.getString(id, *args)

    /**
     * Opens the sign-in panel on each call, so the helper can be repeated on one activity after a
     * failure.
     */
    private fun WelcomeActivity.signIn(email: String, password: String) {
        click(R.id.btn_welcome_norravio_auth)
        type(R.id.et_welcome_email, email)
        type(R.id.et_welcome_password, password)
        click(R.id.btn_welcome_sign_in)
    }

    /**
     * null when no fragment with that tag is attached.
     */
    private fun WelcomeActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun WelcomeActivity.assertSignedIn(user: String, register: Boolean) {
        // getBooleanExtra defaults to !register, so a missing IS_REGISTER extra fails this check
        // whichever value is expected.
        waitUntil("the result") { isFinishing }
        val shadow = shadowOf(this)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(user, shadow.resultIntent.getStringExtra("extra.USERNAME"))
        assertFalse(shadow.resultIntent.getStringExtra("extra.AUTH_TOKEN").isNullOrEmpty())
        assertEquals(register, shadow.resultIntent.getBooleanExtra("extra.IS_REGISTER", !register))
    }

    private fun WelcomeActivity.passCaptcha() {
        // Waits for the captcha view to show, checks that its WebView loaded the bundled asset
        // page with a query string, then feeds the handler a success answer (ret 0, with ticket
        // and randstr); the view must then be INVISIBLE.
        val captcha = findViewById<TencentCaptchaView>(R.id.verifyCoderFrame)
        waitUntil("the captcha") { captcha.visibility == View.VISIBLE }
        val web = (0 until captcha.childCount).map { captcha.getChildAt(it) }.first { it is android.webkit.WebView }
        assertTrue(shadowOf(web as android.webkit.WebView).lastLoadedUrl.startsWith("file:///android_asset/TencentCaptchaH5.html?"))
        // What the stand-in page sends through window.jsBridge when "Verify" is tapped.
        captcha.handleTencentCaptcha("""{"ret":0,"ticket":"ticket-1","randstr":"abcd"}""")
        assertEquals(View.INVISIBLE, captcha.visibility)
    }

    @Test
    fun welcomePanelShowsHandedOverTextsAndOpensTheForms() {
        // Five texts are handed over before launch; the title, the ad heading and the third
        // content line must show them.
        NorravioUtils.setWelcomeAdContent("Cloud for notes", "Head", "One", "Two", "Three")
        val signIn = launch()
        assertEquals("Cloud for notes", signIn.text(R.id.tv_login_register_title))
        assertEquals("Head", signIn.text(R.id.tv_welcome_ad_title))
        assertEquals("Three", signIn.text(R.id.tv_welcome_ad_content3))
        signIn.click(R.id.btn_welcome_norravio_auth)
        assertTrue(signIn.shown(R.id.ll_welcome_sing_in))
        assertFalse(signIn.shown(R.id.ll_welcome_tips))

        // A second activity checks the sign-up side: the register panel, the action-bar title, and
        // Next, which is waited on until it is enabled.
        val signUp = launch()
        signUp.click(R.id.btn_welcome_norravio_register)
        assertTrue(signUp.shown(R.id.fl_welcome_register))
        assertEquals(string(R.string.common_register_norravio_label), signUp.supportActionBar!!.title.toString())
        waitUntil("the sign-up captcha") { signUp.findViewById<View>(R.id.btn_welcome_register_next).isEnabled }
    }

    @Test
    fun signInFormChecksFieldsShowsPasswordAndHandlesForgotPassword() {
        val a = launch()
        // Each call trips one check, and its toast names that check: empty email, "a@b" at 3
        // characters, 50 x's plus "@example.com" at 62 characters, an email with no @, then a
        // five-character password.
        a.signIn("", "secret-1")
        assertEquals(string(R.string.module_welcome_please_enter_email_addr), toast())
        a.signIn("a@b", "secret-1")
        assertEquals(string(R.string.module_welcome_email_address_too_short), toast())
        a.signIn("x".repeat(50) + "@example.com", "secret-1")
        assertEquals(string(R.string.module_welcome_email_address_too_long), toast())
        a.signIn("no-at-sign.example.com", "secret-1")
        assertEquals(string(R.string.module_welcome_email_address_is_malformed), toast())
        a.signIn("plain@example.com", "12345")
        assertEquals(string(R.string.module_welcome_password_too_short), toast())

        // The toggle switches the password field to HideReturnsTransformationMethod, which shows
        // the text.
        a.click(R.id.loginPasswordCheck)
        assertTrue(a.findViewById<EditText>(R.id.et_welcome_password).transformationMethod is HideReturnsTransformationMethod)

        // While nothing can open the view intent, a toast is shown; once a browser activity is
        // registered for exactly that intent, the same click starts it.
        a.click(R.id.text_welcome_forgetpassword)
        assertEquals(string(R.string.module_welcome_no_activity_forgetpassword), toast())
        val browse = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cloudsync.example/d/forget_pwd"))
        shadowOf(app.packageManager).addResolveInfoForIntent(browse, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" }
        })
        a.click(R.id.text_welcome_forgetpassword)
        assertEquals(browse.data, shadowOf(a).nextStartedActivity.data)
    }

    @Test
    fun signInAsksForTheCaptchaWhenTheServerWantsOneAndReturnsUserAndToken() {
        val a = launch()
        // Three sign-ins with a wrong password, closing the failure dialog each time; the fourth,
        // with the right password, must go through the captcha before it succeeds.
        repeat(3) {
            a.signIn("plain@example.com", "wrong-pass")
            waitUntil("the failure dialog") { a.dialog("fragment_tag_auth_failed") != null }
            a.dialog("fragment_tag_auth_failed")!!.dismiss()
            idle()
        }
        a.signIn("plain@example.com", "plain-pass-1")
        a.passCaptcha()
        a.assertSignedIn("plain@example.com", register = false)
    }

    @Test
    fun signInErrorsShowTheirDialogs() {
        // An unknown user gets the auth-failed dialog.
        launch().apply { signIn("nobody@example.com", "secret-1") }
            .also { a -> waitUntil("the failure dialog") { a.dialog("fragment_tag_auth_failed") != null } }

        // A disabled account in a fresh seed gets the team-admin dialog.
        startServer("""{"users":[{"userName":"off@example.com","password":"off-pass-1","disabled":true}],"sandboxes":[]}""")
        launch().apply { signIn("off@example.com", "off-pass-1") }
            .also { a -> waitUntil("the admin dialog") { a.dialog("fragment_tag_disabled_by_team_admin") != null } }

        // an SMS challenge that names no phone shows the server's message
        startServer("""{"users":[{"userName":"nophone@example.com","password":"nophone-pass-1","twoFactor":"sms"}],"sandboxes":[]}""")
        // An SMS challenge that names no phone shows the server's text as a toast.
        launch().signIn("nophone@example.com", "nophone-pass-1")
        waitUntil("the message") { toast() == "Enter the code sent to your phone" }

        ApiManager.forceReleaseApis()
        // Nothing answers at this URL, so the network-error dialog is expected.
        launch("http://127.0.0.1:1/").apply { signIn("plain@example.com", "plain-pass-1") }
            .also { a -> waitUntil("the network dialog") { a.dialog("fragment_tag_network_error") != null } }

        // The stand-in has no account that must set up two-factor sign-in first: a one-line responder.
        responder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Paths ending in getLoginCaptchaV2 get 200 with a captcha reply that needs no real
            // captcha; every other path gets 403 with NeedSetupTwoFactorsAuth, whose payload is a
            // JSON string carrying the set-up URL.
            createContext("/") { ex ->
                val captcha = ex.requestURI.path.endsWith("getLoginCaptchaV2")
                val body = if (captcha) """{"needRealCaptcha":false,"custom_ticket":"t","exp":1,"reusable":true,"sig":"s"}"""
                else """{"errorCode":"NeedSetupTwoFactorsAuth","detailMsg":"","payload":"{\"url\":\"http://127.0.0.1/setup\"}"}"""
                // body.length is used as the byte count; it matches because both bodies are ASCII.
                ex.sendResponseHeaders(if (captcha) 200 else 403, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        ApiManager.forceReleaseApis()
        val a = launch("http://127.0.0.1:${responder!!.address.port}/")
        a.signIn("plain@example.com", "plain-pass-1")
        waitUntil("the set-up dialog") { a.dialog("fragment_tag_setup_two_factors_auth") != null }
        (a.dialog("fragment_tag_setup_two_factors_auth")!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button must start an activity on the URL from the payload.
        assertEquals("http://127.0.0.1/setup", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun signUpCaptchaThatCannotBeFetchedLeavesNextUsable() {
        ApiManager.forceReleaseApis()
        // Sign-up against a server that never answers: after the network dialog, Next stays
        // enabled.
        val a = launch("http://127.0.0.1:1/")
        a.click(R.id.btn_welcome_norravio_register)
        waitUntil("the network dialog") { a.dialog("fragment_tag_network_error") != null }
        assertTrue(a.findViewById<View>(R.id.btn_welcome_register_next).isEnabled)
        // with no answer to use, next asks for the real captcha
        a.type(R.id.et_welcome_register_email, "new@example.com")
        a.type(R.id.et_welcome_register_password, "new-pass-1")
        a.type(R.id.et_welcome_register_nickname, "Newbie")
        a.click(R.id.btn_welcome_register_next)
        // A filled form then sends Next to the real captcha frame.
        assertTrue(a.shown(R.id.verifyCoderFrame))
    }

    @Test
    fun authenticatorCodeDialogRetriesSignIn() {
        val a = launch()
        a.signIn("totp@example.com", "totp-pass-1")
        // The code dialog must be a TwoFactorsAuthDialogFragment; entering a code and pressing the
        // positive button retries sign-in, which then finishes.
        waitUntil("the code dialog") { a.dialog("fragment_tag_two_factors_auth") is TwoFactorsAuthDialogFragment }
        val dialog = a.dialog("fragment_tag_two_factors_auth")!!.dialog as AlertDialog
        dialog.findViewById<EditText>(R.id.et_two_factors_passcode)!!.setText("246810")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        a.assertSignedIn("totp@example.com", register = false)
    }

    @Test
    fun smsPasscodeScreenSendsCodesShowsWhenToRetryAndSignsIn() {
        val a = launch()
        a.signIn("sms@example.com", "sms-pass-1")
        waitUntil("the passcode screen") { a.supportFragmentManager.findFragmentByTag("fragment_tag_sms_auth")?.view != null }
        val title = a.text(R.id.tv_passcode_title)
        // The title starts with the SMS label formatted with "+86".
        assertTrue(title, title.startsWith(string(R.string.module_welcome_passcode_sms_label, "+86")))
        // The latest code the server issued under the key "sms:" plus the email.
        fun code() = TestServer.lastCode("sms:sms@example.com")
        // The server sends five codes: one at sign-in and four asked for here; a sixth is refused.
        repeat(4) {
            // Each resend waits until the server's latest code differs from the one before it.
            val before = code()
            a.click(R.id.btn_passcode_send)
            waitUntil("a new code") { code() != before }
        }
        a.click(R.id.btn_passcode_send)
        waitUntil("the blocked toast") { toast() == string(R.string.module_welcome_resend_blocked_msg) }

        // Five digits are refused at once with a toast; then a six-digit code that cannot match is
        // sent: "000001" if the current code is "000000", otherwise "000000".
        a.type(R.id.et_passcode, "12345")
        a.click(R.id.btn_passcode_submit)
        assertEquals(string(R.string.verifyphone_invaild_passcode_message), toast())
        a.type(R.id.et_passcode, if (code() == "000000") "000001" else "000000")
        a.click(R.id.btn_passcode_submit)
        // The expected toast is matched on the text before its %s, since the retry time it fills
        // in varies.
        val retry = string(R.string.module_welcome_two_factor_passcode_invalid_text).substringBefore("%s")
        waitUntil("the retry time") { toast()?.startsWith(retry) == true }

        // The real code from the server completes the sign-in.
        a.type(R.id.et_passcode, code())
        a.click(R.id.btn_passcode_submit)
        a.assertSignedIn("sms@example.com", register = false)
    }

    @Test
    fun wechatPasscodeScreenSignsIn() {
        val a = launch()
        a.signIn("wechat@example.com", "wechat-pass-1")
        // The passcode screen shows the wechat label in its title; the code the server issued
        // under "wechat:" plus the email signs the user in.
        waitUntil("the passcode screen") { a.supportFragmentManager.findFragmentByTag("fragment_tag_we_chat_auth")?.view != null }
        assertEquals(string(R.string.module_welcome_passcode_wechat_label), a.text(R.id.tv_passcode_title))
        a.type(R.id.et_passcode, TestServer.lastCode("wechat:wechat@example.com"))
        a.click(R.id.btn_passcode_submit)
        a.assertSignedIn("wechat@example.com", register = false)
    }

    /**
     * Fills the sign-up form with an empty nickname first to check that toast, then with "Newbie",
     * pressing Next each time.
     */
    private fun WelcomeActivity.signUpStep1(email: String) {
        click(R.id.btn_welcome_norravio_register)
        waitUntil("the sign-up captcha") { findViewById<View>(R.id.btn_welcome_register_next).isEnabled }
        type(R.id.et_welcome_register_email, email)
        type(R.id.et_welcome_register_password, "new-pass-1")
        type(R.id.et_welcome_register_nickname, "")
        click(R.id.btn_welcome_register_next)
        assertEquals(string(R.string.module_welcome_please_enter_nickname), toast())
        type(R.id.et_welcome_register_nickname, "Newbie")
        click(R.id.btn_welcome_register_next)
    }

    @Test
    fun signUpWithCaptchaPhoneCountryCodeAndSmsCode() {
        startServer("""{"config":{"signupNeedsRealCaptcha":true},"users":[{"userName":"plain@example.com","password":"plain-pass-1"}],"sandboxes":[]}""")
        val a = launch()
        a.signUpStep1("plain@example.com")
        a.passCaptcha()
        waitUntil("the exists toast") { toast() == string(R.string.module_welcome_account_exists_text) }

        // With a new email, Next and a second captcha lead to the phone step.
        a.type(R.id.et_welcome_register_email, "new@example.com")
        a.click(R.id.btn_welcome_register_next)
        a.passCaptcha()
        waitUntil("the phone step") { a.shown(R.id.ll_welcome_register_phone_verify) }
        assertEquals(string(R.string.common_register_norravio_phone_verify_label), a.supportActionBar!!.title.toString())

        // Country picker lists the shipped codes and hands the chosen one back.
        a.click(R.id.tv_country_code)
        val pick = shadowOf(a).nextStartedActivity
        // The picker is built from the intent the screen started, and its adapter must hold more
        // than 40 codes.
        val picker = Robolectric.buildActivity(CountryCodesActivity::class.java, pick).also { controllers.add(it) }.setup().get()
        val list = picker.findViewById<RecyclerView>(R.id.listview_countrycodes)
        waitUntil("the codes") { list.adapter!!.itemCount > 40 }
        // A 100,000-pixel-tall layout gives every row a child view, so "United Kingdom" can be
        // found and clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 100_000)
        val uk = (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == "United Kingdom" }
        uk.performClick()
        // The picker's result is handed back by hand, and the code field must then show "+44".
        shadowOf(a).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("+44", a.text(R.id.tv_country_code))

        a.type(R.id.et_welcome_register_phone, "7700900123")
        // Sending is refused until agree_privacy is ticked.
        a.click(R.id.btn_welcome_register_send_verify_code)
        assertEquals(string(R.string.require_agree_privacy), toast())
        a.click(R.id.agree_privacy)
        a.click(R.id.btn_welcome_register_send_verify_code)
        val send = a.findViewById<TextView>(R.id.btn_welcome_register_send_verify_code)
        // After sending, the button stays disabled; 61 s of looper time later it is enabled again
        // with the resend text.
        assertFalse(send.isEnabled)
        // The server keys the sign-up code by the country code joined to the phone digits.
        waitUntil("the SMS code") { TestServer.lastCode("signup:+447700900123") != null }
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS)
        assertTrue(send.isEnabled)
        assertEquals(string(R.string.verifyphone_resend), send.text.toString())

        // The privacy links open in the app.
        val privacy = a.findViewById<TextView>(R.id.text_verifyreg_privacy)
        (privacy.text as Spanned).getSpans(0, privacy.text.length, ClickableSpan::class.java)[0].onClick(privacy)
        // The first clickable span in the privacy text opens H5Activity.
        assertEquals(H5Activity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Entering the issued code and registering finishes with IS_REGISTER set to true.
        a.type(R.id.et_welcome_register_verify_code, TestServer.lastCode("signup:+447700900123"))
        a.click(R.id.btn_welcome_register)
        a.assertSignedIn("new@example.com", register = true)
    }

    @Test
    fun signUpWithoutPhoneRegistersAtOnce() {
        // With signupNeedsPhone false, the first sign-up step registers and finishes at once, with
        // no phone step.
        startServer("""{"config":{"signupNeedsPhone":false},"users":[],"sandboxes":[]}""")
        val a = launch()
        a.signUpStep1("quick@example.com")
        a.assertSignedIn("quick@example.com", register = true)
    }
}
