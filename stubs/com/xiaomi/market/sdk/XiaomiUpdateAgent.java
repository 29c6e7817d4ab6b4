/*
 * Stand-in for the Xiaomi app-store update SDK (com.xiaomi.market.sdk), an app-store service that
 * can't be had here and is not served by any registry. Plain stand-in written from its one caller
 * (norravio.android.sdk.util.AppUpdateCheckUtils): the settings are kept, and update() contacts
 * nothing and finds no update (the listener, if set, hears STATUS_NO_UPDATE; no dialog is shown).
 */
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class XiaomiUpdateAgent {

    private static boolean autoPopup = true;
    private static boolean onlyWifi;
    private static boolean internationalHost;
    private static XiaomiUpdateListener listener;

    private XiaomiUpdateAgent() {
    }

    public static void setUpdateAutoPopup(boolean isAutoPopup) {
        autoPopup = isAutoPopup;
    }

    public static void setCheckUpdateOnlyWifi(boolean checkOnlyWifi) {
        onlyWifi = checkOnlyWifi;
    }

    public static void setUseInternationalHost(boolean useInternationalHost) {
        internationalHost = useInternationalHost;
    }

    public static void setUpdateListener(XiaomiUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context, boolean isDebug) {
        final XiaomiUpdateListener current = listener;
        if (current == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onUpdateReturned(UpdateStatus.STATUS_NO_UPDATE, null);
            }
        });
    }
}
