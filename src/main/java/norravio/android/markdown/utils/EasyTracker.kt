package norravio.android.markdown.utils

import android.app.Activity
import com.bytedance.applog.AppLog
import org.json.JSONObject

/**
 * The app's analytics events, sent through AppLog. AppLog drops what it gets before
 * App.lazyInitSdk() has started it, so every call here is safe before privacy consent.
 */
class EasyTracker private constructor() {

    /** Page-duration hooks of every screen. */
    fun activityResume(activity: Activity) {
        AppLog.onResume(activity)
    }

    fun activityPause(activity: Activity) {
        AppLog.onPause(activity)
    }

    fun trackSignInSuccessEvent() {
        AppLog.onEventV3(EVENT_SIGN_IN_SUCCESS, null)
    }

    fun trackSignUpSuccessEvent(params: JSONObject?) {
        AppLog.onEventV3(EVENT_SIGN_UP_SUCCESS, params)
    }

    fun trackTencentCaptchaError(message: String?) {
        AppLog.onEventV3(EVENT_CAPTCHA_ERROR, JSONObject().put("message", message ?: ""))
    }

    fun trackAutoSignInEvent() {
        AppLog.onEventV3(EVENT_AUTO_SIGN_IN, null)
    }

    /** Editor activity, [step] 1..4. */
    fun trackEditActiveEvent(step: Int) {
        AppLog.onEventV3(EVENT_EDIT_ACTIVE, JSONObject().put("step", step))
    }

    companion object {
        const val EVENT_SIGN_IN_SUCCESS = "sign_in_success"
        const val EVENT_SIGN_UP_SUCCESS = "sign_up_success"
        const val EVENT_CAPTCHA_ERROR = "captcha_error"
        const val EVENT_AUTO_SIGN_IN = "auto_sign_in"
        const val EVENT_EDIT_ACTIVE = "edit_active"

        private val INSTANCE = EasyTracker()

        @JvmStatic
        fun getInstance(): EasyTracker = INSTANCE
    }
}
