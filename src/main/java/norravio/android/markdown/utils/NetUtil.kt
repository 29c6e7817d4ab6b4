package norravio.android.markdown.utils

import android.content.Context
import android.net.ConnectivityManager

object NetUtil {

    /** True when the device has an active network that is connected. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
