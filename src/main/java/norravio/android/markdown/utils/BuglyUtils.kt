/*
 * Sets up Bugly crash reporting from the application context, not the caller's, and tags reports
 * with the build flavor as channel, the version name and the application id.
 */
package norravio.android.markdown.utils

import android.content.Context

import com.tencent.bugly.crashreport.CrashReport
import norravio.android.markdown.BuildConfig

object BuglyUtils {
    @JvmStatic
    fun init(context: Context) {
        val context = context.applicationContext
        val strategy = CrashReport.UserStrategy(context)
        strategy.appChannel = BuildConfig.FLAVOR
        strategy.appVersion = BuildConfig.VERSION_NAME
        strategy.appPackageName = BuildConfig.APPLICATION_ID

        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)

    }

}
