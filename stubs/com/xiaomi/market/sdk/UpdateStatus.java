/*
 * Stand-in for the Xiaomi app-store update SDK (com.xiaomi.market.sdk), an app-store service that
 * can't be had here: the outcome codes of an update check (the stand-in only ever finds no update).
 */
package com.xiaomi.market.sdk;

public final class UpdateStatus {
    public static final int STATUS_UPDATE = 0;
    public static final int STATUS_NO_UPDATE = 1;

    private UpdateStatus() {
    }
}
