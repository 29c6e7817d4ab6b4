/*
 * Tracks in the "norravio_v2" preferences whether the splash privacy prompt is still due. It reads
 * true until recordShowSplashPrivacy stores false.
 */
package norravio.android.sdk.util

import norravio.androidx.common.utils.NSharePerference

object SPManager : NSharePerference("norravio_v2") {

    private const val KEY_IS_SHOW_SPLASH_PRIVACY = "isShowSplashPrivacy"


    fun isShowSplashPrivacy(): Boolean {
        return get(KEY_IS_SHOW_SPLASH_PRIVACY, true)
    }

    fun recordShowSplashPrivacy() {
        put(KEY_IS_SHOW_SPLASH_PRIVACY, false)
    }

}
