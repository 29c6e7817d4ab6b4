/*
 * Runs the sign-in and registration flow on one screen. It builds a WelcomePresenter from the base
 * URL that makeIntent supplies, and shows one of three tagged fragments in a single container.
 * Fragment callbacks, EventBus messages and captcha results are forwarded to the presenter. The
 * presenter answers through the WelcomeContract.View methods: it swaps fragments, shows dialogs or
 * toasts, or finishes the screen with a result intent. The entered credentials, phone fields and
 * the last shown tag are kept in fields and saved with the instance state. mPresenter is assigned
 * only in setPresenter, so the presenter must hand itself back before onResume calls subscribe.
 */
package norravio.android.sdk.ui.welcome

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import norravio.android.markdown.utils.UiUtils
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import norravio.android.sdk.R
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.model.SignUpInfo
import norravio.android.sdk.ui.base.BaseActivity
import norravio.android.sdk.ui.common.NetworkErrorDialogFragment
import norravio.android.sdk.ui.common.OKCancelDialogFragment
import norravio.android.sdk.ui.login.passcodeauth.PasscodeAuthContract
import norravio.android.sdk.ui.login.passcodeauth.PasscodeAuthPresenter
import norravio.android.sdk.ui.login.passcodeauth.PasscodeFragment
import norravio.android.sdk.ui.login.passcodeauth.PasscodeMsg
import norravio.android.sdk.ui.login.passcodeauth.SendPasscodeMsg
import norravio.android.sdk.ui.login.passcodeauth.TwoFactorsAuthDialogFragment
import norravio.android.sdk.ui.welcome.wechat.EmailFragment
import norravio.android.sdk.ui.welcome.wechat.PasswordFragment
import norravio.android.sdk.util.L
import norravio.android.sdk.util.LoginEventManager
import norravio.android.sdk.util.Preconditions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class WelcomeActivity : BaseActivity(),
                        WelcomeContract.View,
                        EmailFragment.OnEmailListener,
                        PasswordFragment.OnPasswordListener,
                        WelcomeFragment.OnWelcomeListener {

    /**
     * lateinit, so any call that reaches mPresenter before setPresenter has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPresenter: WelcomeContract.Presenter

    /**
     * Tag of the fragment that show() made visible last. It is null until the first show() call,
     * and it is what show() hides on the next switch.
     */
    private var mLastTag: String? = null
    /**
     * Set only by showWechatEmailUi. onEmail and onPassword read it with !!, so the email and
     * password fragments must not call back before the presenter has delivered a union id.
     */
    private var mUnionId: String? = null
    /**
     * These input fields are kept so that a captcha retry, a passcode message or an SMS request
     * can reissue the same request without asking the user again.
     */
    private var mEmail: String? = null
    private var mPassword: String? = null
    private var mNickName: String? = null
    /**
     * Filled from the last PasscodeMsg so that a login captcha retry sends the same passcode. It
     * stays null for a plain email and password sign-in.
     */
    private var mPasscode: String? = null
    private var mCountryCode:String? = null
    private var mPhone:String? = null

    /**
     * Assigned only in showVerifyPhoneUI. onRegisterSendVerifyCode and onRegisterPhoneVerify read
     * it, so they throw if the phone verification UI was never shown.
     */
    private lateinit var signUpInfo: SignUpInfo

    /**
     * Holds the title last handed to PasscodeAuthPresenter. This class only writes it.
     */
    private var mPasscodeTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)


        supportActionBar?.setTitle(getString(R.string.common_login_norravio_label))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // getString returns null when the key is absent. A first launch, or a bundle saved before
        // any fragment was shown, therefore falls back to the welcome fragment.
        val firstFragmentTag = savedInstanceState?.getString(KEY_TAG) ?: TAG_WELCOME
        if (savedInstanceState != null) {
            mUnionId = savedInstanceState.getString(KEY_UNION_ID)
            mEmail = savedInstanceState.getString(KEY_EMAIL)
            mPassword = savedInstanceState.getString(KEY_PASSWORD)
            mNickName = savedInstanceState.getString(KEY_NICK_NAME)
            mPasscode = savedInstanceState.getString(KEY_PASSCODE)
            mCountryCode = savedInstanceState.getString(KEY_COUNTRY_CODE)
            mPhone = savedInstanceState.getString(KEY_PHONE)
        }

        // Every outcome of the captcha overlay hides it again. On success the request code that
        // showTencentVerifyCoderUI passed to load() picks which presenter call to retry, now with
        // the ticket and random string.
        findViewById<TencentCaptchaView>(R.id.verifyCoderFrame).
                setVerifyListener(object : TencentCaptchaView.VerifyListener{
                    override fun onVerifySucc(ticket: String, randStr: String, requestCode: Int) {
                        val captchaView =findViewById<TencentCaptchaView>(R.id.verifyCoderFrame)
                        captchaView.visibility = View.INVISIBLE
                        when (requestCode) {
                            // toString turns a field that was never set into the text "null"
                            // rather than throwing. Each retry therefore relies on the
                            // matching onSignIn, onRegister… handler having stored the values
                            // before the captcha was shown.
                            REGISTER_VERIFY_CODER_REQUEST_CODE -> mPresenter.attemptRegister(mEmail.toString(), mPassword.toString(), mNickName.toString(), ticket, randStr)
                            // This branch uses the overload that takes ticket and random string
                            // and no signUpInfo, unlike the first phone request in
                            // onRegisterSendVerifyCode.
                            SEND_PHONE_SMS_VERIFY_CODER_REQUEST_CODE -> mPresenter.attemptSendVerifyRegPhoneMsg(mCountryCode.toString(), mPhone.toString(), ticket, randStr)
                            // mPasscode may still be null here, which repeats the first sign-in
                            // attempt made without a passcode.
                            LOGIN_VERIFY_CODER_REQUEST_CODE -> mPresenter.attemptSignIn(mEmail.toString(), mPassword.toString(), mPasscode, ticket, randStr)
                        }
                    }

                    override fun onVerifyCloseByUser() {
                        val captchaView =findViewById<TencentCaptchaView>(R.id.verifyCoderFrame)
                        captchaView.visibility = View.INVISIBLE
                    }

                    override fun onVerifyFail(errorMessage: String?) {
                        val captchaView =findViewById<TencentCaptchaView>(R.id.verifyCoderFrame)
                        captchaView.visibility = View.INVISIBLE
                        // A failure is only reported through LoginEventManager; nothing is retried
                        // from here.
                        LoginEventManager.sendEvent(LoginEventManager.Event.OnTencentCaptchaError, errorMessage)
                    }
                })

        // Tapping the captcha frame dismisses it the same way the user's close action does,
        // without notifying the presenter.
        findViewById<View>(R.id.verifyCoderFrame).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(v: View) {
                v.visibility = View.INVISIBLE
            }
        })

        // getIntent is non-null for an activity started normally; the explicit throw stops
        // construction with a clear message otherwise.
        if (intent == null) {

            throw IllegalStateException("intent is null")
        } else {
            val baseUrl = intent.getStringExtra(EXTRA_BASE_URL)
            val baseSchedulerProvider = SchedulerProvider.instance()
            // The !! makes a launch without EXTRA_BASE_URL fail with a NullPointerException, so
            // callers should start this screen through makeIntent.
            val norravioApi = ApiManager.getNorravioAPI(baseUrl!!, "")!!
            // The constructed presenter is not kept here; it reaches mPresenter only through
            // setPresenter.
            WelcomePresenter(this, baseSchedulerProvider, norravioApi)
            // mLastTag is still null at this point, so nothing is hidden. After recreation the
            // fragment manager has already restored the tagged fragment, and show() reveals it
            // instead of adding a duplicate.
            show(null, firstFragmentTag).commit()
        }

    }

    /**
     * Saves the current tag and every input field, so onCreate can restore the same fragment and
     * the values a captcha or passcode retry needs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAG, mLastTag)
        outState.putString(KEY_UNION_ID, mUnionId)
        outState.putString(KEY_EMAIL, mEmail)
        outState.putString(KEY_PASSWORD, mPassword)
        outState.putString(KEY_NICK_NAME, mNickName)
        outState.putString(KEY_PASSCODE, mPasscode)
        outState.putString(KEY_COUNTRY_CODE, mCountryCode)
        outState.putString(KEY_PHONE, mPhone)
    }

    /**
     * subscribe and unsubscribe are paired with resume and pause, so each subscribe is matched by
     * exactly one unsubscribe.
     */
    override fun onResume() {
        super.onResume()
        mPresenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.unsubscribe()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow goes through onBackPressed, so it also sends the leave-login event.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun setPresenter(presenter: WelcomeContract.Presenter) {
        Preconditions.checkNotNull(presenter)
        this.mPresenter = presenter
    }

    /**
     * EXTRA_IS_REGISTER is false here and true in showRegisterSuccessUI. That is how the caller
     * tells a sign-in result from a registration.
     */
    override fun showLoginSuccessUI(username: String, token: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_USERNAME, username).
                putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_IS_REGISTER, false)
        setResult(RESULT_OK, resultIntent)
        LoginEventManager.sendEvent(LoginEventManager.Event.OnLoginSuccessNew5)
        finish()
    }

    /**
     * The union id is stored before the email fragment appears, because onEmail and onPassword
     * both depend on it.
     */
    override fun showWechatEmailUi(unionId: String) {
        mUnionId = unionId
        show(null, TAG_WECHAT_EMAIL).commit()
    }

    override fun showWechatPasswordUi() {
        show(null, TAG_WECHAT_PASSWORD).commit()
    }

    /**
     * Hands the URI to whatever activity handles ACTION_VIEW. startActivity throws
     * ActivityNotFoundException if none is installed.
     */
    override fun showSetUpTwoFactorsAuthUI(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    /**
     * A null message shows nothing at all.
     */
    override fun showUnknownError(message: String?) {
        if (message != null) {
            val toast = Toast.makeText(this, message,
                    Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * The email is kept so the later onPassword call can bind the same address.
     */
    override fun onEmail(email: String) {
        mEmail = email
        mPresenter.verifyEmail(email, mUnionId!!)
    }

    /**
     * Uses the email stored by onEmail. The password is passed through and not kept in mPassword.
     */
    override fun onPassword(password: String) {
        mPresenter.bindingEmail(mEmail!!, password, mUnionId!!)
    }

    /**
     * The first attempt has no passcode and no captcha. The stored email and password let
     * onPasscodeMsg, onSendPasscodeMsg and a login captcha retry repeat the request.
     */
    override fun onSignIn(email: String, password: String) {
        mEmail = email
        mPassword = password
        mPresenter.attemptSignIn(email, password, null, null, null)
    }

    /**
     * Switches the title to registration before asking the presenter for a captcha.
     */
    override fun onPrepareRegister() {
        supportActionBar?.setTitle(getString(R.string.common_register_norravio_label))
        mPresenter.attemptGetCaptcha()
    }

    /**
     * All three values are stored because a register captcha retry rebuilds the request from them.
     */
    override fun onRegisterSetEmailAndPassword(email: String, password: String, nickname: String) {
        mEmail = email
        mPassword = password
        mNickName = nickname
        mPresenter.attemptRegister(email, password, nickname)
    }
    /**
     * The country code and phone are stored for the send-SMS captcha retry. signUpInfo must
     * already be set by showVerifyPhoneUI.
     */
    override fun onRegisterSendVerifyCode(countryCode: String,  phone: String
    ) {
        mCountryCode = countryCode
        mPhone = phone
        mPresenter.attemptSendVerifyRegPhoneMsg(signUpInfo,
            countryCode, phone)
    }

    /**
     * Relies on signUpInfo from showVerifyPhoneUI. The phone fields passed here are not stored.
     */
    override fun onRegisterPhoneVerify(countryCode: String,  phoneNum: String,  passCode: String) {
        mPresenter.attemptRegisterWithPhone(signUpInfo, countryCode,
            phoneNum, passCode)
    }

    override fun showLoginNeedTwoFactorsAuthError() {
        TwoFactorsAuthDialogFragment.
                newInstance().show(supportFragmentManager, FRAGMENT_TAG_TWO_FACTORS_AUTH)
    }

    /**
     * The URL travels in the dialog's options bundle under KEY_URL, with dialog id 2.
     * onOKCancelMsg reads it back when the positive button is pressed.
     */
    override fun showLoginNeedSetUpTwoFactorsAuthError(url: String) {
        val bundle = Bundle()
        bundle.putString(KEY_URL, url)
        OKCancelDialogFragment
                .newInstance(
                        getString(R.string.module_welcome_need_setup_auth_title),
                        getString(R.string.module_welcome_need_setup_auth_msg),
                        getString(R.string.module_welcome_need_setup_auth_btn),
                        null,
                        OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH,
                        bundle).show(supportFragmentManager, FRAGMENT_TAG_SETUP_TWO_FACTORS_AUTH)
    }
    override fun showLoginNeedWechatAuth() {
        supportActionBar?.setTitle(getString(R.string.common_login_norravio_passcode_auth_label))
        // Reuses a passcode fragment already registered under this tag, so repeated calls do not
        // pile up duplicate instances. A new PasscodeAuthPresenter is still attached on each call.
        var fragment: Fragment? = supportFragmentManager
                .findFragmentByTag(FRAGMENT_TAG_WE_CHAT_AUTH)
        if (fragment == null) {
            fragment = PasscodeFragment()
        }
        mPasscodeTitle  = getString(R.string.module_welcome_passcode_wechat_label)
        PasscodeAuthPresenter(fragment as PasscodeAuthContract.View, mPasscodeTitle!!)

        // replace plus addToBackStack lets back return to the fragment that was in the container
        // before.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment,
                        FRAGMENT_TAG_WE_CHAT_AUTH)
                .addToBackStack(null)
                .commit()
    }


    override fun showLoginWechatAuthError(originPayload: String) {
        // The payload is read as epoch milliseconds; a non-numeric payload throws
        // NumberFormatException. For example, 3600000 is one hour after the epoch and formats as
        // 01:00 in a UTC time zone.
        val timeMillis = originPayload.toLong()
        val date = Date(timeMillis)
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(date)

        val errorStr = String.format(
                getString(R.string.
                        module_welcome_two_factor_passcode_invalid_text),
                timeStr
        )
        UiUtils.showToast(errorStr)
    }
    /**
     * Follows the same pattern as showLoginNeedWechatAuth. The only differences are the tag and a
     * title that includes the phone number.
     */
    override fun showLoginNeedSmsAuth(phone: String) {
        supportActionBar?.setTitle(getString(R.string.common_login_norravio_passcode_auth_label))
        var fragment: Fragment? = supportFragmentManager
                .findFragmentByTag(FRAGMENT_TAG_SMS_AUTH)
        if (fragment == null) {
            fragment = PasscodeFragment()
        }
         mPasscodeTitle  = getString(R.string.module_welcome_passcode_sms_label, phone)
        PasscodeAuthPresenter(
                fragment as PasscodeAuthContract.View, mPasscodeTitle!!)

        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment,
                        FRAGMENT_TAG_SMS_AUTH)
                .addToBackStack(null)
                .commit()
    }
    override fun showLoginSmsAuthError(originPayload: String?) {
        // The !! throws if the payload is null. Otherwise it is read as epoch milliseconds, as in
        // showLoginWechatAuthError.
        val timeMillis = originPayload!!.toLong()
        val date = Date(timeMillis)
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(date)

        val errorStr = String.format(
                getString(R.string.module_welcome_two_factor_passcode_invalid_text),
                timeStr
        )
        UiUtils.showToast(errorStr)
    }

    override fun showLoginTwoFactorAuthError(originPayload: String?) {
        val timeMillis = originPayload!!.toLong()
        val date = Date(timeMillis)
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(date)

        val errorStr = String.format(
                getString(R.string.module_welcome_two_factor_passcode_invalid_text),
                timeStr
        )
        // Pressing OK reopens the two-factor dialog, so the user can enter a new passcode straight
        // away.
        AlertDialog.Builder(this)
                .setTitle(R.string.module_welcome_login_failed_title)
                .setMessage(errorStr)
                .setPositiveButton(R.string.common_ok,
                        DialogInterface.OnClickListener { dialog, which ->
                            showLoginNeedTwoFactorsAuthError()
                        }
                )
                .show()
    }

    /**
     * Dialog id -1 and no options: onOKCancelMsg acts only on id 2, so closing this dialog
     * triggers nothing.
     */
    override fun showLoginDisabledByTeamAdminError() {
        OKCancelDialogFragment
                .newInstance(
                        getString(R.string.module_welcome_login_failed_title),
                        getString(R.string.module_welcome_login_failed_disabled_by_team_admin),
                        getString(R.string.common_ok),
                        null,
                        -1,
                        null
                ).show(supportFragmentManager, FRAGMENT_TAG_DISABLED_BY_TEAM_ADMIN)
    }

    /**
     * onOKCancelMsg does not act on id 1, so either button only closes the dialog.
     */
    override fun showLoginAuthFailedError() {
        OKCancelDialogFragment
                .newInstance(
                        getString(R.string.module_welcome_login_failed_title),
                        getString(R.string.module_welcome_login_failed_text),
                        getString(R.string.module_welcome_retype_username_or_password),
                        null,
                        OK_CANCEL_DIALOG_ID_AUTH_FAILED,
                        null
                ).show(supportFragmentManager, FRAGMENT_TAG_AUTH_FAILED)
    }

    override fun showNetworkError() {
        NetworkErrorDialogFragment.newInstance()
                .show(supportFragmentManager, FRAGMENT_TAG_NETWORK_ERROR)
    }

    override fun showRequestSmsTooManyError() {
        UiUtils.showToast(R.string.module_welcome_resend_blocked_msg)
    }

    /**
     * Ignored unless the welcome fragment exists. The cast holds because show() only ever adds a
     * WelcomeFragment under TAG_WELCOME.
     */
    override fun setNextStepButton(enable:Boolean){
        if (supportFragmentManager.findFragmentByTag(TAG_WELCOME) != null) {
            (supportFragmentManager.findFragmentByTag(TAG_WELCOME) as WelcomeFragment).setNextStepButton(enable)
        }
    }

    /**
     * The keyboard is hidden first so it does not cover the overlay. The request code passed to
     * load() comes back in onVerifySucc.
     */
    override fun showTencentVerifyCoderUI(requestCode: Int) {
          hideKeyboard()
          findViewById<TencentCaptchaView>(R.id.verifyCoderFrame).load(requestCode)
          val captchaView =findViewById<TencentCaptchaView>(R.id.verifyCoderFrame)
          captchaView.visibility = View.VISIBLE
    }
    /**
     * Hides the keyboard only when a view has focus; otherwise there is no window token to use.
     */
    private fun hideKeyboard() {
        if (currentFocus != null) {
            val imm = getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun showEmailExistsError() {
        val toast = Toast.makeText(this, R.string.module_welcome_account_exists_text, Toast.LENGTH_SHORT)
        toast.show()
    }


    /**
     * signUpInfo is stored before the phone step starts, so the later send-code and verify calls
     * have it.
     */
    override fun showVerifyPhoneUI(signUpInfo:SignUpInfo) {
        supportActionBar?.setTitle(getString(R.string.common_register_norravio_phone_verify_label))
        this.signUpInfo = signUpInfo
        if (supportFragmentManager.findFragmentByTag(TAG_WELCOME) != null) {
            (supportFragmentManager.findFragmentByTag(TAG_WELCOME) as WelcomeFragment).showVerifyPhoneUI()
        }

    }

    /**
     * Like setNextStepButton, these forwarders do nothing while the welcome fragment is absent.
     */
    override fun setResendBtn(enable:Boolean) {
        if (supportFragmentManager.findFragmentByTag(TAG_WELCOME) != null) {
            (supportFragmentManager.findFragmentByTag(TAG_WELCOME) as WelcomeFragment).setResendBtn(enable)
        }
    }

    override fun setTickingText(leftSeconds:Long) {
        if (supportFragmentManager.findFragmentByTag(TAG_WELCOME) != null) {
            (supportFragmentManager.findFragmentByTag(TAG_WELCOME) as WelcomeFragment).setTickingText(leftSeconds)
        }
    }


    override fun showCountDownFinishText() {
        if (supportFragmentManager.findFragmentByTag(TAG_WELCOME) != null) {
            (supportFragmentManager.findFragmentByTag(TAG_WELCOME) as WelcomeFragment).showCountDownFinishText()
        }
    }

    /**
     * JSONObject.put declares JSONException, which is passed on through this annotation.
     */
    @Throws(JSONException::class)
    override fun showRegisterSuccessUI(username: String,  token: String, uid: String) {
        val resultIntent = Intent()
        resultIntent.putExtra(EXTRA_USERNAME, username).
                putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_IS_REGISTER, true)
        setResult(RESULT_OK, resultIntent)

        val jsonObject = JSONObject()
        // The uid goes under the key "uuid" in the registration-success event payload.
        jsonObject.put("uuid", uid)
        LoginEventManager.sendEvent(LoginEventManager.Event.OnRegisterSuccessNew6, jsonObject.toString())
        finish()
    }

    override fun showPhoneOnBlacklistUI() {
        val toast = Toast.makeText(this, R.string.module_welcome_verifyphone_on_blacklist, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showSuspiciousLoginLocationError() {
        val toast = Toast.makeText(this, R.string.module_welcome_suspicious_login_location, Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun showAccountConflictUI() {

        val toast = Toast.makeText(this, R.string.module_welcome_verifyphone_conflict_with_another_account, Toast.LENGTH_SHORT)
        toast.show()
    }

    // Hides the fragment shown last and shows (or adds) the fragment for the given tag.
    private fun show(ft: FragmentTransaction?, indexTag: String?): FragmentTransaction {
        var ft = ft

        if (ft == null) {
            ft = supportFragmentManager.beginTransaction()
        }
        // Asking for the tag already shown returns the transaction unchanged. The caller's commit
        // then carries no operations.
        if (mLastTag == indexTag) {
            return ft
        }
        if (mLastTag != null) {
            val oldFragment = supportFragmentManager.findFragmentByTag(mLastTag)
            if (oldFragment != null) {
                ft.hide(oldFragment)
            }
        }

        // A fragment already held by the manager, for example after recreation, is shown again
        // rather than added a second time.
        var fragment = supportFragmentManager.findFragmentByTag(indexTag)
        if (fragment == null) {
            var fragmentInner: Fragment?
            when (indexTag) {
                TAG_WELCOME -> {
                    fragmentInner = WelcomeFragment()
                }
                TAG_WECHAT_PASSWORD -> {
                    fragmentInner = PasswordFragment()
                }
                TAG_WECHAT_EMAIL -> {
                    fragmentInner = EmailFragment()
                }
                else -> {
                    // Only the three tags handled here may be passed. Passcode fragments are
                    // placed through replace() elsewhere and never through show().
                    throw IllegalArgumentException("Invalid tag: " + indexTag)
                }
            }
            fragment = fragmentInner

            ft.add(R.id.fragment_container, fragment, indexTag)
        } else {
            ft.show(fragment)
        }
        // The tag is recorded before the caller commits, so the next call hides this fragment.
        mLastTag = indexTag
        return ft
    }



    /**
     * EventBus routes by event type, so every String posted on the default bus arrives here and is
     * sent to verifyCode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthCode(code: String) {
        L.d(TAG, "onAuthCode: $code")
        mPresenter.verifyCode(code)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendPasscodeMsg(msg: SendPasscodeMsg) {
        // Sends the two-factor SMS with the stored credentials. A field that was never set is sent
        // as the text "null".
        mPresenter.attemptSendTfSms(mEmail.toString(), mPassword.toString())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasscodeMsg(passcodeMsg: PasscodeMsg) {
        // The passcode is kept so that a captcha retry of this sign-in sends it again.
        mPasscode = passcodeMsg.passcode
        mPresenter
                .attemptSignIn(
                        mEmail.toString(),
                        mPassword.toString(),
                        passcodeMsg.passcode,
                        null,
                        null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOKCancelMsg(okCancelMsg: OKCancelDialogFragment.OKCancelMsg) {
        // Only the positive button of the setup dialog is handled. That dialog always carries an
        // options bundle with KEY_URL, which the !! assumes.
        if (OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH == okCancelMsg.dialogId
                && DialogInterface.BUTTON_POSITIVE == okCancelMsg.which) {
            val bundle = okCancelMsg.options
            val uri = Uri.parse(bundle!!.getString(KEY_URL))
            showSetUpTwoFactorsAuthUI(uri)
        }
    }

    /**
     * The leave event is sent after super, whether super popped a fragment or finished the screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        LoginEventManager.sendEvent(LoginEventManager.Event.OnLeaveLoginNew7)
    }

    override fun onDestroy() {
        // The captcha view is destroyed before super.onDestroy tears down the rest of the
        // activity.
        findViewById<TencentCaptchaView>(R.id.verifyCoderFrame).destroy()
        super.onDestroy()
    }

    companion object {

        /**
         * These result extras are public so the launching screen can read the username, token and
         * register flag.
         */
        const val EXTRA_USERNAME = "extra.USERNAME"
        const val EXTRA_TOKEN = "extra.AUTH_TOKEN"
        const val EXTRA_IS_REGISTER = "extra.IS_REGISTER"

        private val TAG = WelcomeActivity::class.java.simpleName

        private const val TAG_WELCOME = "welcome"
        private const val TAG_WECHAT_EMAIL = "email"
        private const val TAG_WECHAT_PASSWORD = "password"

        private const val EXTRA_BASE_URL = "extra.BASE_URL"

        /**
         * The KEY_ values name entries in the saved instance state or, for KEY_URL, in a dialog
         * options bundle.
         */
        private const val KEY_TAG = "key.TAG"
        private const val KEY_UNION_ID = "key.UNION_ID"
        private const val KEY_EMAIL = "key.EMAIL"
        private const val KEY_PASSWORD = "key.PASSWORD"
        private const val KEY_NICK_NAME = "key.NIKE_NAME"
        private const val KEY_PASSCODE = "key.PASSCODE"
        private const val KEY_COUNTRY_CODE = "key.COUNTRY_CODE"
        private const val KEY_PHONE = "key.PHONE"
        private const val KEY_URL = "key.URL"

        private const val FRAGMENT_TAG_TWO_FACTORS_AUTH =
                "fragment_tag_two_factors_auth"
        private const val FRAGMENT_TAG_SETUP_TWO_FACTORS_AUTH =
                "fragment_tag_setup_two_factors_auth"
        private const val FRAGMENT_TAG_WE_CHAT_AUTH =
                "fragment_tag_we_chat_auth"
        private const val FRAGMENT_TAG_AUTH_FAILED = "fragment_tag_auth_failed"
        private const val FRAGMENT_TAG_SMS_AUTH = "fragment_tag_sms_auth"
        private const val FRAGMENT_TAG_NETWORK_ERROR =
                "fragment_tag_network_error"

        /**
         * These codes go through load() and come back in onVerifySucc; they must stay distinct to
         * pick the right retry.
         */
        const val REGISTER_VERIFY_CODER_REQUEST_CODE = 1
        const val SEND_PHONE_SMS_VERIFY_CODER_REQUEST_CODE = 2
        const val LOGIN_VERIFY_CODER_REQUEST_CODE = 3

        private const val FRAGMENT_TAG_DISABLED_BY_TEAM_ADMIN
                = "fragment_tag_disabled_by_team_admin"

        /**
         * These ids are matched in onOKCancelMsg to tell which dialog a button press came from.
         */
        private const val OK_CANCEL_DIALOG_ID_AUTH_FAILED = 1
        private const val OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH = 2

        /**
         * This is the only shown way to set EXTRA_BASE_URL, which onCreate requires.
         */
        fun makeIntent(context: Context, baseUrl: String): Intent {
            val intent = Intent(context, WelcomeActivity::class.java)
            intent.putExtra(EXTRA_BASE_URL, baseUrl)
            return intent
        }
    }
}
