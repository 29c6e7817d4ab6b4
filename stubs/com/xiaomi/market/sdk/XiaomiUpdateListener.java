/*
 * Stand-in for the Xiaomi app-store update SDK (com.xiaomi.market.sdk), an app-store service that
 * can't be had here and is not served by any registry: the result of an update check.
 */
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    /** updateStatus: one of UpdateStatus; updateInfo: the new version's details (always null here). */
    void onUpdateReturned(int updateStatus, Object updateInfo);
}
