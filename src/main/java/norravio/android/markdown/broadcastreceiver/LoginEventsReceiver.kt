/*
 * Broadcast receiver that turns login events from LoginEventManager into EasyTracker calls. It
 * reads the event from the intent extras and picks a tracking call based on that event. For some
 * events it also reads a parameter string and passes it along.
 */
package norravio.android.markdown.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import norravio.android.markdown.utils.EasyTracker
import norravio.android.sdk.util.L
import norravio.android.sdk.util.LoginEventManager
import norravio.android.sdk.util.StringUtils
import org.json.JSONObject

class LoginEventsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A broadcast with no context is dropped before the intent is read.
        context ?: return

        val norravioEvent = intent?.getSerializableExtra(LoginEventManager.ACTION_EVENT_KEY)
        L.d(
            this::class.java.simpleName,
            "onReceive context: $context, $norravioEvent"
        )
        // Events that match none of these branches are only logged.
        when (norravioEvent) {
            LoginEventManager.Event.OnLoginSuccessNew5 -> {
                EasyTracker.getInstance().trackSignInSuccessEvent()
            }
            LoginEventManager.Event.OnRegisterSuccessNew6 -> {
                val norravioParams = intent!!.getStringExtra(LoginEventManager.ACTION_PARAMS_KEY)
                // A null or empty parameter string becomes a null JSON object, so the sign-up
                // event is still tracked, with no parameters.
                val paramsJsonObj = if (!StringUtils.isEmpty(norravioParams)) {
                    JSONObject(norravioParams!!)
                } else {
                    null
                }
                EasyTracker.getInstance().trackSignUpSuccessEvent(paramsJsonObj)
            }
            LoginEventManager.Event.OnTencentCaptchaError -> {
                // The parameter string is forwarded raw, and it may be null if the extra is
                // absent.
                val norravioParams = intent!!.getStringExtra(LoginEventManager.ACTION_PARAMS_KEY)
                EasyTracker.getInstance().trackTencentCaptchaError(norravioParams)
            }
        }
    }

}
