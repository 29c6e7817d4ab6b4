/*
 * Stand-in for ByteDance AppLog (com.bytedance.applog), an analytics service that can't be had here
 * and is not served by any registry. Plain stand-in written from this app's callers (App.lazyInitSdk,
 * EasyTracker): init starts it (with autoStart), events are only written to the log once started
 * and dropped before; nothing leaves the device.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class AppLog {

    private static final String TAG = "AppLog(stand-in)";

    private static volatile boolean started;
    private static volatile boolean encryptAndCompress;

    private AppLog() {
    }

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void init(Context context, InitConfig config) {
        started = config.isAutoStart();
        Log.d(TAG, "init aid=" + config.getAid() + " channel=" + config.getChannel() + " started=" + started);
    }

    /** Whether init has started the (stand-in) service. */
    public static boolean hasStarted() {
        return started;
    }

    public static void onResume(Context context) {
        if (started) {
            Log.d(TAG, "page start " + context.getClass().getName());
        }
    }

    public static void onPause(Context context) {
        if (started) {
            Log.d(TAG, "page end " + context.getClass().getName());
        }
    }

    public static void onEventV3(String event, JSONObject params) {
        if (started) {
            Log.d(TAG, "event " + event + (params == null ? "" : " " + params));
        }
    }
}
