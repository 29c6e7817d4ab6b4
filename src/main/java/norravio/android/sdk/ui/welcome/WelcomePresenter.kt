/*
 * Runs the welcome screen's sign-in, sign-up and verifyWxSso account binding. Each user action
 * checks its input, makes one API call on the io scheduler and reports the result to the view on
 * the ui scheduler. Every request shares one CompositeDisposable, which is cleared before the next
 * request is added, so only the latest request's callbacks reach the view. Login and registration
 * captcha responses are cached in fields and either reused or consumed before a real captcha is
 * requested. Sign-up can continue through phone SMS verification with a one-minute resend
 * countdown, and server error codes are mapped to specific view messages using two-factor state
 * kept in mPhone and isWeChatVerify.
 */
package norravio.android.sdk.ui.welcome

import android.os.CountDownTimer
import android.util.Log

import io.reactivex.disposables.CompositeDisposable

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import norravio.android.sdk.api.NorravioApi
import norravio.android.sdk.exception.FatalException
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.model.LoginBody
import norravio.android.sdk.model.RegisterBody
import norravio.android.sdk.model.RegisterPassCodeBody
import norravio.android.sdk.model.RegisterPhoneBody
import norravio.android.sdk.model.SignUpInfo
import norravio.android.sdk.model.TencentCaptchaResponse
import norravio.android.sdk.model.TfSmsBody
import norravio.android.sdk.model.VerifyEmailBody
import norravio.android.sdk.util.Preconditions
import norravio.android.sdk.util.StringUtils
import norravio.android.sdk.util.Validator
import norravio.android.markdown.utils.schedulers.BaseSchedulerProvider

import org.json.JSONException
import org.json.JSONObject

class WelcomePresenter(private val mView: WelcomeContract.View, private val mSchedulerProvider: BaseSchedulerProvider,
                       private val mNorravioApi: NorravioApi) : WelcomeContract.Presenter {

    /**
     * Holds the in-flight request. Each request method clears it before adding its own
     * subscription, and unsubscribe() clears it without disposing the container, so new requests
     * can still be added afterwards.
     */
    private val mDisposable = CompositeDisposable()
    /**
     * Created the first time a registration SMS is sent, then kept and started again on later
     * sends.
     */
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Phone value from the last NeedSmsAuthentication payload, which may also be "Wechat". It
     * decides which error a later TwoFactorsAuthenticationFailed shows, and
     * NeedTwoFactorsAuthentication resets it to null.
     */
    private var mPhone: String? = null //for two factors auth
    /**
     * Consulted on a two-factor failure only when mPhone is null.
     */
    private var isWeChatVerify: Boolean = false

    /**
     * Filled by attemptGetCaptcha and read by attemptRegister. It is also passed along in
     * SignUpInfo. A reusable response is kept as it is, while a one-shot response has its ticket
     * fields nulled once they are used.
     */
    private var registerCaptchaRsp: TencentCaptchaResponse? = null
    /**
     * Filled by attemptGetLoginCaptcha and read by attemptSignIn, with the same keep-or-consume
     * rules as registerCaptchaRsp.
     */
    private var loginCaptchaRsp: TencentCaptchaResponse? = null

    init {
        // Registering here gives the view its presenter as soon as construction finishes.
        mView.setPresenter(this)
    }

    override fun subscribe() {}

    override fun unsubscribe() {
        // Disposing pending subscriptions stops late callbacks from reaching a view that has gone
        // away.
        mDisposable.clear()
    }

    /**
     * Exchanges the code through verifyWxSso. A result with userName and token logs the user in,
     * and a result with only unionid moves to the email screen for binding. A result with neither
     * shows nothing.
     */
    override fun verifyCode(code: String) {
        mDisposable.clear()
        val disposable = mNorravioApi.verifyWxSso(code)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ result ->
                    if (result.userName != null && result.token != null) {
                        mView.showLoginSuccessUI(result.userName!!, result.token!!)
                    } else if (result.unionid != null) {
                        mView.showWechatEmailUi(result.unionid!!)
                    }
                }, this::handleError)
        mDisposable.add(disposable)
    }

    override fun verifyEmail(email: String, unionId: String) {
        // check throws IllegalStateException before any request is made, so an invalid email
        // reaches the caller as an exception, not as a view error.
        check(Validator.validateEmail(email)) {
            "Invalid email: $email"
        }
        mDisposable.clear()
        // The fallback captcha is fetched first, and its ticket fields are copied into the body.
        // verifyEmailV2 only runs after the captcha emits.
        val disposable = mNorravioApi.fallbackCaptchaV1
                .flatMap {
                    mNorravioApi.verifyEmailV2(VerifyEmailBody().apply {
                        this.email = email
                        custom_ticket = it.custom_ticket
                        exp = it.exp
                        sig = it.sig
                        reusable = it.reusable
                    })
                }.subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ response ->
                    if (response.isNotReg) {
                        bindingEmail(email, null, unionId)
                    } else {
                        mView.showWechatPasswordUi()
                    }
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Binds unionId to the email account. A null or empty password skips validation and is passed
     * through as given. In RxJava 2 a failed check inside onNext goes to the error consumer, so a
     * malformed success result ends in handleError's unknown-error branch.
     */
    override fun bindingEmail(email: String, password: String?, unionId: String) {
        check(Validator.validateEmail(email)) {
            "Invalid email: $email"
        }
        if (StringUtils.isNotEmpty(password)) {
            check(Validator.validatePassword(password!!)) {
                "Invalid password"
            }
        }
        mDisposable.clear()
        val disposable = mNorravioApi.bindWxSso(email, password, unionId)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ result ->
                    check(result.userName != null && result.token != null && result.unionid == null) {
                        "Check failed."
                    }
                    mView.showLoginSuccessUI(result.userName!!, result.token!!)
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Picks the captcha proof in a fixed order. First come the ticket and randStr from a real
     * captcha, then a cached reusable login captcha, which is kept. Next is a cached one-shot
     * captcha with a customTicket, which is sent once and cleared. Otherwise a new login captcha
     * is fetched, which calls back into this method.
     */
    override fun attemptSignIn(email: String, password: String, passcode: String?, ticket: String?, randStr: String?) {
        check(Validator.validateEmail(email)) {
            "Invalid email: $email"
        }
        check(Validator.validatePassword(password)) {
            "Invalid password"
        }
        if (StringUtils.isNotEmpty(passcode)) {
            check(Validator.isPasscode(passcode!!)) {
                "Invalid passcode: $passcode"
            }
        }
        // 腾讯验证码处理
        if (StringUtils.isNotEmpty(ticket) && StringUtils.isNotEmpty(randStr)) {
            attemptSignInInternal(email, password, passcode, ticket, randStr, null, null, null, null)
            return
        }
        // The local copy lets the nullable var field be smart-cast in the checks below.
        val loginCaptchaRsp = loginCaptchaRsp
        if (loginCaptchaRsp != null && loginCaptchaRsp.isReusable) {
            attemptSignInInternal(email, password, passcode, null, null, loginCaptchaRsp.customTicket, loginCaptchaRsp.exp, loginCaptchaRsp.sig, loginCaptchaRsp.isReusable)
            return
        }
        if (loginCaptchaRsp != null &&
                StringUtils.isNotEmpty(loginCaptchaRsp.customTicket)) {
            attemptSignInInternal(email, password, passcode, null, null, loginCaptchaRsp.customTicket, loginCaptchaRsp.exp, loginCaptchaRsp.sig, loginCaptchaRsp.isReusable)
            // The LoginBody was already built inside attemptSignInInternal, so clearing these
            // fields does not change the request in flight. It only makes the next attempt fetch a
            // new captcha.
            loginCaptchaRsp.customTicket = null
            loginCaptchaRsp.exp = 0
            loginCaptchaRsp.sig = null
            return
        }
        // The fetch ends either in the real captcha screen or in a recursive attemptSignIn that
        // uses the response just cached.
        attemptGetLoginCaptcha(email, password, passcode)
    }

    /**
     * Asks the server to send the two-factor SMS for these credentials. Success changes nothing on
     * screen, and failures go through handleError.
     */
    override fun attemptSendTfSms(email: String, password: String) {
        check(Validator.validateEmail(email)) {
            "Invalid email: $email"
        }
        check(Validator.validatePassword(password)) {
            "Invalid password"
        }
        mDisposable.clear()
        val disposable = mNorravioApi.sendTfSms(TfSmsBody(email, password))
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({}, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Prefetches the registration captcha unless a reusable one is already cached. The next-step
     * button stays disabled until the request completes or fails.
     */
    override fun attemptGetCaptcha() {
        registerCaptchaRsp?.let {
            if (it.isReusable) {
                return
            }
        }
        // Disabled until the captcha request completes or fails.
        mView.setNextStepButton(false)
        mDisposable.clear()
        val disposable = mNorravioApi.tencentCaptchaResponse
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({
                    // Each emission replaces the cached response, so attemptRegister sees the
                    // latest one.
                    registerCaptchaRsp = it
                }, {
                    handleError(it)
                    mView.setNextStepButton(true)
                }, {
                    mView.setNextStepButton(true)
                })
        mDisposable.add(disposable)
    }

    /**
     * When a response is cached and no real captcha is needed, a reusable response is sent and
     * kept, and a one-shot response with a customTicket is sent and then cleared. A one-shot
     * response whose ticket is already used falls back to the real captcha.
     */
    override fun attemptRegister(email: String, password: String, nickname: String) {
        // Without a stored response (its request failed), the real captcha is shown instead.
        val registerCaptchaRsp = registerCaptchaRsp
        if (registerCaptchaRsp == null || registerCaptchaRsp.isNeedRealCaptcha) {
            mView.showTencentVerifyCoderUI(WelcomeActivity.REGISTER_VERIFY_CODER_REQUEST_CODE)
        } else {
            registerCaptchaRsp.run {
                if (isReusable) {
                    attemptSignUpInternal(email, password, nickname,
                            null, null,
                            customTicket, isReusable, exp, sig)
                } else if (customTicket != null) {
                    attemptSignUpInternal(email, password, nickname,
                            null, null,
                            customTicket, isReusable, exp, sig)
                    // The request body was built inside attemptSignUpInternal before these fields
                    // are nulled, so the request still carries them.
                    customTicket = null
                    exp = 0
                    sig = null
                } else {
                    mView.showTencentVerifyCoderUI(WelcomeActivity.REGISTER_VERIFY_CODER_REQUEST_CODE)
                }
            }
        }
    }

    /**
     * Called once the real captcha returns. Because ticket is non-null here, attemptSignUpInternal
     * uses ticket and randStr instead of the custom fields.
     */
    override fun attemptRegister(email: String, password: String, nickname: String, ticket: String, randStr: String) {
        Preconditions.checkNotNull(ticket, "ticket == null")
        Preconditions.checkNotNull(randStr, "randStr == null")
        attemptSignUpInternal(email, password, nickname, ticket, randStr, null, null, null, null)
    }

    /**
     * Sends the login with either the ticket/randStr pair or the custom-ticket fields, leaving the
     * other set null. If a success result lacks userName or token, the !! throws inside onNext,
     * and RxJava routes that to handleError.
     */
    private fun attemptSignInInternal(email: String, password: String, passcode: String?,
                                      ticket: String?, randStr: String?, customTicket: String?,
                                      exp: Long?, sig: String?, reusable: Boolean?) {
        mDisposable.clear()
        val disposable = mNorravioApi.mobileLoginV2(LoginBody(email, password, passcode, customTicket, exp, sig, reusable, ticket, randStr))
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ result ->
                    mView.showLoginSuccessUI(result.userName!!, result.token!!)
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Caches the login captcha for this email. If a real captcha is needed, its screen is shown
     * with the login request code. Otherwise attemptSignIn runs again without a ticket, so it
     * takes the cached response.
     */
    private fun attemptGetLoginCaptcha(email: String, password: String, passcode: String?) {
        mDisposable.clear()
        val disposable = mNorravioApi.getLoginTencentCaptchaResponse(email)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({
                    loginCaptchaRsp = it
                    if (it.isNeedRealCaptcha) {
                        mView.showTencentVerifyCoderUI(WelcomeActivity.LOGIN_VERIFY_CODER_REQUEST_CODE)
                    } else {
                        attemptSignIn(email, password, passcode, null, null)
                    }
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Checks the email against the server using a captcha ticket pair or the custom-ticket fields.
     * The result then leads to an email-exists error, the phone step or direct registration. exp
     * and reusable are sent as text, so for example exp 300 becomes "300" and reusable true
     * becomes "true".
     */
    private fun attemptSignUpInternal(email: String, password: String, nickname: String,
                                      ticket: String?, randStr: String?,
                                      customTicket: String?, reusable: Boolean?, exp: Long?,
                                      sig: String?) {
        val body = VerifyEmailBody().apply {
            this.email = email
            if (ticket != null) {
                this.ticket = ticket
                this.randstr = randStr
            } else {
                // All four custom fields are checked here because this branch needs a full
                // custom-ticket set.
                Preconditions.checkNotNull(customTicket, "customTicket == null")
                Preconditions.checkNotNull(reusable, "reusable == null")
                Preconditions.checkNotNull(exp, "exp == null")
                Preconditions.checkNotNull(sig, "sig == null")
                this.custom_ticket = customTicket
                this.exp = exp.toString()
                this.sig = sig
                this.reusable = reusable.toString()
            }
        }
        mDisposable.clear()
        val disposable = mNorravioApi.verifyEmailV2(body)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ resp ->
                    if (!resp.isNotReg) {
                        mView.showEmailExistsError()
                        return@subscribe
                    }
                    // Passes registerCaptchaRsp along in SignUpInfo. attemptSendVerifyRegPhoneMsg
                    // uses it once this email response has been cleared.
                    if (resp.isNeedPhone) {
                        mView.showVerifyPhoneUI(SignUpInfo(email, password, nickname, registerCaptchaRsp, resp))
                        return@subscribe
                    }
                    try {
                        // resp.ticket holds a JSON object whose fields pay for the registration.
                        // optString, optBoolean and optLong give "", false and 0 for missing keys
                        // and do not throw.
                        val json = JSONObject(resp.ticket)
                        userRegister(email, password, nickname, null, null,
                                null, null, json.optString("custom_ticket"),
                                json.optBoolean("reusable"),
                                json.optLong("exp"), json.optString("sig"))
                    } catch (e: JSONException) {
                        // A ticket that is not valid JSON is reported through handleError instead
                        // of escaping the callback.
                        handleError(FatalException(e))
                    }
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Only the options that were given are set on the body. The phone and code are set only when
     * both are present, the ticket and randStr likewise, and each custom field on its own. A
     * result without a token shows nothing.
     */
    private fun userRegister(email: String, password: String, nickname: String,
                             phone: String?, signUpPhoneCode: String?,
                             ticket: String?, randStr: String?,
                             customTicket: String?, reusable: Boolean?, exp: Long?, sig: String?) {
        val body = RegisterBody().apply {
            userName = email
            this.password = password
            nickName = nickname
            if (phone != null && signUpPhoneCode != null) {
                this.phone = phone
                this.signUpPhoneCode = signUpPhoneCode
            }
            if (ticket != null && randStr != null) {
                this.ticket = ticket
                this.randStr = randStr
            }
            customTicket?.let {
                this.customTicket = it
            }
            reusable?.let {
                this.reusable = it
            }
            exp?.let {
                this.exp = it
            }
            sig?.let {
                this.sig = it
            }
        }
        mDisposable.clear()
        val disposable = mNorravioApi.userRegister(body)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ result ->
                    if (result.token != null) {
                        mView.showRegisterSuccessUI(email, result.token!!, result.uid!!)
                    }
                }, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * The first send uses the custom ticket from the stored email-verification response and then
     * clears that response. Later sends use the sign-up captcha if it is reusable, and otherwise
     * ask for a real captcha with the SMS request code.
     */
    override fun attemptSendVerifyRegPhoneMsg(signUpInfo: SignUpInfo, countryCode: String, phone: String) {
        val customTicket: String
        val reusable: Boolean
        val exp: Long
        val sig: String
        val verifyEmailResponse = signUpInfo.verifyEmailResponse
        if (verifyEmailResponse != null) {
            try {
                val json = JSONObject(verifyEmailResponse.ticket)
                customTicket = json.optString("custom_ticket")
                reusable = json.optBoolean("reusable")
                exp = json.optLong("exp")
                sig = json.optString("sig")
            } catch (e: JSONException) {
                // This is thrown to the caller of this method, not passed to handleError, because
                // no request has started yet.
                throw FatalException(e)
            }
            // Clearing it makes the one-time ticket be sent only once. The next call takes the
            // captcha branch below.
            signUpInfo.clearVerifyEmailRsp()
            attemptSendVerifyRegPhoneMsg(countryCode, phone, null, null, customTicket, reusable, exp, sig)
        } else {
            val captchaResponse = signUpInfo.captchaResponse
            if (captchaResponse.isReusable) {
                attemptSendVerifyRegPhoneMsg(countryCode, phone, null, null,
                        captchaResponse.customTicket, captchaResponse.isReusable, captchaResponse.exp, captchaResponse.sig)
            } else {
                mView.showTencentVerifyCoderUI(WelcomeActivity.SEND_PHONE_SMS_VERIFY_CODER_REQUEST_CODE)
            }
        }
    }

    /**
     * This path is used after the real captcha for the SMS send succeeds.
     */
    override fun attemptSendVerifyRegPhoneMsg(countryCode: String, phone: String, ticket: String, randStr: String) {
        attemptSendVerifyRegPhoneMsg(countryCode, phone, ticket, randStr, null, null, null, null)
    }

    /**
     * The countdown starts and the resend button is disabled before the request is sent, so both
     * happen even if the request later fails. The body uses the ticket pair when both parts are
     * present, and otherwise the custom fields, which may be null.
     */
    private fun attemptSendVerifyRegPhoneMsg(countryCode: String?, phone: String?,
                                             ticket: String?, randStr: String?,
                                             customTicket: String?, reusable: Boolean?,
                                             exp: Long?, sig: String?) {
        if (mCountDownTimer == null) {
            // The timer runs for 60,000 ms and ticks every 1,000 ms. toSeconds truncates, so
            // 59,400 ms left displays as 59.
            mCountDownTimer = object : CountDownTimer(TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1)) {
                override fun onTick(millisUntilFinished: Long) {
                    mView.setTickingText(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished))
                }

                override fun onFinish() {
                    mView.setResendBtn(true)
                    mView.showCountDownFinishText()
                }
            }
        }
        mView.setResendBtn(false)
        startCountDown()

        val phoneAuthBody = RegisterPhoneBody().apply {
            this.phone = getPhoneWithCountryCode(countryCode, phone)
            if (ticket != null && randStr != null) {
                this.ticket = ticket
                this.randStr = randStr
            } else {
                this.customTicket = customTicket
                this.reusable = reusable
                this.exp = exp
                this.sig = sig
            }
        }
        mDisposable.clear()
        val disposable = mNorravioApi.sendVerifyRegisterPhoneMsg(phoneAuthBody)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({}, this::handleError)
        mDisposable.add(disposable)
    }

    /**
     * Verifies the SMS passcode for the full phone number. Registration, with phone and passcode
     * and no captcha fields, runs only in the completion callback, so emitted items are ignored.
     */
    override fun attemptRegisterWithPhone(signUpInfo: SignUpInfo, countryCode: String, phone: String, passcode: String) {
        val body = RegisterPassCodeBody(getPhoneWithCountryCode(countryCode, phone), passcode)
        val phoneWithCode = getPhoneWithCountryCode(countryCode, phone)
        mDisposable.clear()
        val disposable = mNorravioApi.verifyRegisterPhone(body)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({}, this::handleError, {
                    val email = signUpInfo.email
                    val password = signUpInfo.password
                    val nickname = signUpInfo.nickname
                    userRegister(email, password, nickname, phoneWithCode, passcode, null, null, null, null, null, null)
                })
        mDisposable.add(disposable)
    }

    /**
     * Network failures (unknown host, refused connection, socket timeout) show the network error,
     * and a ServerException is mapped by its code. Anything else, including check failures and
     * null errors thrown inside callbacks, shows the unknown error with its full stack trace text.
     */
    private fun handleError(throwable: Throwable) {
        when (throwable) {
            is UnknownHostException, is ConnectException, is SocketTimeoutException -> {
                mView.showNetworkError()
            }
            is ServerException -> handleRequestError(throwable)
            else -> mView.showUnknownError(Log.getStackTraceString(throwable))
        }
    }

    /**
     * Matches errorCode against the companion constants. Codes that are not listed show the
     * server's detailMsg.
     */
    private fun handleRequestError(e: ServerException) {
        when (e.errorCode) {
            AUTH_FAILED -> {
                if ("SuspiciousLoginLocation" == e.payload) {
                    mView.showSuspiciousLoginLocationError()
                } else {
                    mView.showLoginAuthFailedError()
                }
            }
            UN_AUTHORIZED -> {
                mView.showLoginAuthFailedError()
            }
            USER_DONT_EXISTS -> {
                mView.showLoginAuthFailedError()
            }
            REQUEST_TIMEOUT -> {
                mView.showRequestSmsTooManyError()
            }
            NEED_TWO_FACTOR_AUTH -> {
                try {
                    // The flag is reset before parsing. If the payload is not JSON, isWeChatVerify
                    // stays false, mPhone keeps its previous value and nothing is shown.
                    isWeChatVerify = false
                    // optString gives "" when the payload has no phone key, which leads to the
                    // empty branch below.
                    mPhone = JSONObject(e.payload).optString("phone")
                    when {
                        "Wechat".equals(mPhone, ignoreCase = true) -> {
                            isWeChatVerify = true
                            mView.showLoginNeedWechatAuth()
                        }
                        // Without a phone there is no code screen to show; the server's message is
                        // shown instead.
                        StringUtils.isEmpty(mPhone) -> {
                            mView.showUnknownError(e.detailMsg)
                        }
                        else -> {
                            mView.showLoginNeedSmsAuth(mPhone!!)
                        }
                    }
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
            // A non-null mPhone takes precedence over isWeChatVerify. An empty mPhone matches
            // neither inner branch, so nothing is shown in that case.
            TWO_FACTOR_AUTH_FAILED -> {
                when {
                    mPhone != null -> {
                        when {
                            "Wechat".equals(mPhone, ignoreCase = true) -> {
                                mView.showLoginWechatAuthError(e.payload)
                            }
                            !StringUtils.isEmpty(mPhone) -> {
                                mView.showLoginSmsAuthError(e.payload)
                            }
                        }
                    }
                    // Reached only with mPhone null, for example after NeedWechatAuthentication
                    // when no phone was recorded earlier.
                    isWeChatVerify -> {
                        mView.showLoginWechatAuthError(e.payload)
                    }
                    else -> {
                        mView.showLoginTwoFactorAuthError(e.payload)
                    }
                }
            }
            NEED_ADMIN_ENABLE -> {
                mView.showLoginDisabledByTeamAdminError()
            }
            NEED_SETUP_TWO_FACTOR_AUTH -> {
                try {
                    // The payload is expected to be a JSON object. A missing url key passes "" to
                    // the view.
                    val jsonObject = JSONObject(e.payload)
                    val url = jsonObject.optString("url")
                    mView.showLoginNeedSetUpTwoFactorsAuthError(url)
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
            USER_NAME_CONFLICT -> {
                mView.showAccountConflictUI()
            }
            PHONE_IN_BLACKLIST -> {
                // Other IllegalArgument errors whose payload differs fall through and show
                // nothing.
                if ("ENUM_PHONE_ON_BLACKLIST" == e.payload) {
                    mView.showPhoneOnBlacklistUI()
                }
            }
            NEED_TWO_FACTOR_AUTH_V2 -> {
                // Clearing both fields makes a later two-factor failure show the generic
                // two-factor error.
                isWeChatVerify = false
                mPhone = null
                mView.showLoginNeedTwoFactorsAuthError()
            }
            NEED_WECHAT_AUTH -> {
                // Setting this makes a later two-factor failure show the WeChat error when mPhone
                // is null.
                isWeChatVerify = true
                mView.showLoginNeedWechatAuth()
            }
            else -> {
                mView.showUnknownError(e.detailMsg)
            }
        }
    }

    private fun startCountDown() {
        // Called only from attemptSendVerifyRegPhoneMsg after the timer has been created, which
        // keeps this !! valid.
        mCountDownTimer!!.start()
    }

    private fun getPhoneWithCountryCode(countryCode: String?, phone: String?): String {
        // Joins the two strings with no separator, so "+1" and "5550100" give "+15550100".
        // Kotlin's nullable plus writes a null part as the text "null".
        return countryCode + phone
    }

    /**
     * These are server error codes matched against ServerException.errorCode. Some names differ
     * from their values, for example REQUEST_TIMEOUT holds "BlockedTemporarily" and
     * PHONE_IN_BLACKLIST holds "IllegalArgument".
     */
    companion object {
        private const val NEED_TWO_FACTOR_AUTH = "NeedSmsAuthentication"
        private const val TWO_FACTOR_AUTH_FAILED = "TwoFactorsAuthenticationFailed"
        private const val NEED_SETUP_TWO_FACTOR_AUTH = "NeedSetupTwoFactorsAuth"
        private const val AUTH_FAILED = "AuthenticationFailed"
        private const val UN_AUTHORIZED = "UnAuthorized"
        private const val USER_DONT_EXISTS = "NoSuchUser"
        private const val NEED_ADMIN_ENABLE = "DisabledByTeamAdmin"
        private const val USER_NAME_CONFLICT = "ConflictWithAnotherAccount"
        private const val REQUEST_TIMEOUT = "BlockedTemporarily"
        private const val PHONE_IN_BLACKLIST = "IllegalArgument"
        private const val NEED_TWO_FACTOR_AUTH_V2 = "NeedTwoFactorsAuthentication"
        private const val NEED_WECHAT_AUTH = "NeedWechatAuthentication"
    }
}
