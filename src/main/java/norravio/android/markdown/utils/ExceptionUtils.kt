/*
 * Gives errors a shared first response and reports whether the user was shown a message.
 */
package norravio.android.markdown.utils

import java.net.ConnectException

import norravio.android.markdown.R
import norravio.android.sdk.exception.ServerException

object ExceptionUtils {

    /**
     * ConnectException gets a fixed toast and ServerException goes to UiUtils, both returning
     * true; anything else is printed and returns false.
     */
    @JvmStatic
    fun defaultDeal(exception: Throwable): Boolean {
        if (exception is ConnectException) {
            UiUtils.showToast(R.string.common_connection_error)
            return true
        } else if (exception is ServerException) {
            UiUtils.showUnknownRequestException(exception)
            return true
        } else {
            exception.printStackTrace()
        }
        return false
    }
}
