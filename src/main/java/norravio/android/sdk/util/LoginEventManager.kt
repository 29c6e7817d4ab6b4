/*
 * Sends login events as broadcasts that stay inside this process. Callers register a receiver,
 * then sendEvent wraps a Serializable event and optional string params in an Intent on one shared
 * action, which each receiver registered here gets. Receivers read the extras by the two public
 * keys.
 */
package norravio.android.sdk.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.Serializable

object LoginEventManager {

    /**
     * Resolved the first time this object is touched, so NorravioUtils.getApp() must already
     * return the application by then. Broadcasts stay inside this process.
     */
    private val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(NorravioUtils.getApp())

    private const val ACTION_EVENTS = "action_norravio_events"
    const val ACTION_EVENT_KEY = "norravio_event"
    const val ACTION_PARAMS_KEY = "norravio_params"

    private val intentFilter = IntentFilter(ACTION_EVENTS)

    fun registerEvents(broadcastReceiver: BroadcastReceiver) {
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * The params extra is added only when params is non-null, so a receiver must handle its
     * absence.
     */
    fun sendEvent(event: Serializable, params: String? = null) {
        Intent(ACTION_EVENTS).also { intent ->
            intent.putExtra(ACTION_EVENT_KEY, event)
            params?.let {
                intent.putExtra(ACTION_PARAMS_KEY, it)
            }
            localBroadcastManager.sendBroadcast(intent)
        }
    }

    /**
     * 需要被监听的事件集合
     */
    enum class Event(val event: String) {
        OnLeaveLoginNew7("OnLeaveLoginNew7"),
        OnLoginSuccessNew5("OnLoginSuccessNew5"),
        OnRegisterSuccessNew6("OnRegisterSuccessNew6"),
        OnTencentCaptchaError("OnTencentCaptchaError")
    }

}
