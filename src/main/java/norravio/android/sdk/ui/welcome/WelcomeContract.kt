/*
 * Declares the view and presenter contract for the welcome flow of sign-in, registration, phone
 * verification and Wechat email binding. The presenter receives user actions through its attempt,
 * binding and verify calls. It answers by calling show or set methods on the view, one per outcome
 * or UI state.
 */
package norravio.android.sdk.ui.welcome

import android.net.Uri

import norravio.android.sdk.model.SignUpInfo
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

import org.json.JSONException

interface WelcomeContract {
    interface View : BaseView<Presenter> {
        fun showTencentVerifyCoderUI(requestCode: Int)

        fun showLoginSuccessUI(username: String, token: String)

        fun showLoginNeedWechatAuth()

        fun showWechatEmailUi(unionId: String)

        fun showLoginNeedSetUpTwoFactorsAuthError(url: String)

        fun showWechatPasswordUi()

        fun showVerifyPhoneUI(signUpInfo: SignUpInfo)

        fun showLoginAuthFailedError()

        fun showRequestSmsTooManyError()

        fun showPhoneOnBlacklistUI()

        fun showEmailExistsError()

        fun showNetworkError()

        fun showUnknownError(message: String?)

        fun showLoginDisabledByTeamAdminError()

        fun setResendBtn(enable: Boolean)

        fun setNextStepButton(enable: Boolean)

        /**
         * The remaining time arrives as whole seconds in a Long.
         */
        fun setTickingText(leftSeconds: Long)

        fun showCountDownFinishText()

        fun showSetUpTwoFactorsAuthUI(uri: Uri)

        fun showLoginNeedSmsAuth(phone: String)

        fun showLoginNeedTwoFactorsAuthError()

        fun showSuspiciousLoginLocationError()

        /**
         * The payload may be null for the two-factor and SMS errors, but it is required for the
         * Wechat error below.
         */
        fun showLoginTwoFactorAuthError(originPayload: String?)

        fun showLoginSmsAuthError(originPayload: String?)

        fun showLoginWechatAuthError(originPayload: String)

        /**
         * Declared to throw JSONException, so Java implementers and callers must handle it as a
         * checked exception.
         */
        @Throws(JSONException::class)
        fun showRegisterSuccessUI(username: String, token: String, uid: String)

        fun showAccountConflictUI()
    }

    interface Presenter : BasePresenter {

        /**
         * Only email and password are required; passcode, ticket and randStr are nullable.
         */
        fun attemptSignIn(email: String, password: String, passcode: String?, ticket: String?,
                          randStr: String?)

        fun attemptSendTfSms(email: String, password: String)

        /**
         * This overload takes ticket and randStr; the three-argument overload further down
         * registers without them.
         */
        fun attemptRegister(email: String, password: String, nickname: String,
                            ticket: String,
                            randStr: String)

        fun attemptRegisterWithPhone(signUpInfo: SignUpInfo, countryCode: String,
                                     phone: String, passcode: String)

        fun attemptSendVerifyRegPhoneMsg(signUpInfo: SignUpInfo,
                                         countryCode: String,
                                         phone: String)

        /**
         * This overload has no SignUpInfo and carries ticket and randStr instead.
         */
        fun attemptSendVerifyRegPhoneMsg(countryCode: String, phone: String, ticket: String,
                                         randStr: String)

        fun attemptRegister(email: String, password: String, nickname: String)

        fun attemptGetCaptcha()

        /**
         * password is nullable here, while unionId is required.
         */
        fun bindingEmail(email: String, password: String?, unionId: String)

        fun verifyEmail(email: String, unionId: String)

        fun verifyCode(code: String)

    }
}
