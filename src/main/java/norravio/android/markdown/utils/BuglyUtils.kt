package norravio.android.markdown.utils

import android.content.Context

import com.tencent.bugly.crashreport.CrashReport

object BuglyUtils {
    @JvmStatic
    fun init(context: Context) {
        // Uses the application context so the reporter never holds on to the caller.
        val context = context.applicationContext
        val strategy = CrashReport.UserStrategy(context)
        strategy.appChannel = "YingYongBao"
        strategy.appVersion = "1.4.12"
        strategy.appPackageName = "norravio.android.markdown"

        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)

    }

}
