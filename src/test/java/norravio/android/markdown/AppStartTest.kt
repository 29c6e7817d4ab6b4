/*
 * Checks the app's process start under Robolectric: the singletons App.onCreate sets, the path of
 * a sign-in event to the tracker's log, and that attachBaseContext restores a saved language. Each
 * test reads the application Robolectric built from the manifest. The language test restores the
 * preferences, the resource locale and the JVM default locale in finally, so later tests start
 * from the same state.
 */
package norravio.android.markdown

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.util.Log
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import java.util.Locale
import java.util.concurrent.Executors
import norravio.android.markdown.data.FilesDaoDataBase
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.markdown.utils.EasyTracker
import norravio.android.sdk.util.LanguageUtil
import norravio.android.sdk.util.LoginEventManager
import norravio.android.sdk.util.NorravioUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The process start: Robolectric builds App from the manifest, as Android does. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * A getter, so each use asks Robolectric for the current test's application instead of caching
     * one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun onCreateWiresTheSingletonsAndTheDatabase() {
        assertTrue(app is App)
        assertSame(app, App.context)
        assertSame(app, NorravioUtils.getApp())
        assertEquals(BuildConfig.VERSION_NAME, NorravioUtils.getVersionName())
        UserInfoRepository.getInstance() // throws unless App.onCreate ran init
        // The recent-files database answers (queries run off the main thread, as in the app).
        val dao = FilesDaoDataBase.getInstance().FileDao()
        // The query runs on its own thread, and get() blocks until it finishes, so any exception
        // from the database surfaces here.
        val answer = Executors.newSingleThreadExecutor().submit<Any?> { dao.findByAbsolutePath("/nowhere.md") }
        // No row exists for this path, so a working database answers null.
        assertNull(answer.get())
    }

    @Test
    fun signInEventsReachTheTrackerThroughTheRegisteredReceiver() {
        // AppLog is set up here with test values, because the assertion below reads the debug line
        // it writes.
        AppLog.init(app, InitConfig("1", "test").apply { setAutoStart(true) })
        // Cleared so that only log lines produced after this point are searched.
        ShadowLog.clear()
        LoginEventManager.sendEvent(LoginEventManager.Event.OnLoginSuccessNew5)
        // Runs work posted to the main looper, so the event has been handled before the logs are
        // read.
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogs().any {
            it.type == Log.DEBUG && it.msg.contains("event " + EasyTracker.EVENT_SIGN_IN_SUCCESS)
        })
    }

    @Test
    fun attachBaseContextAppliesTheSavedLanguageBeforeOnCreate() {
        val base = app.baseContext
        val before = base.resources.configuration.locales[0]
        val defaultBefore = Locale.getDefault()
        try {
            // Saves the tag and also starts MainActivity in a new task, which Robolectric records
            // instead of running.
            LanguageUtil.setAppLanguage(base, Locale.SIMPLIFIED_CHINESE, MainActivity::class.java)
            // Back to another language, so only attachBaseContext can bring the saved one back.
            applyLocale(base, Locale.US)
            // A new App that has not been attached yet, so attachBaseContext is what first sets up
            // its resources.
            val fresh = App()
            // attachBaseContext is protected on ContextWrapper, so reflection is used to call it
            // the way the framework would.
            val attach = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            attach.isAccessible = true
            attach.invoke(fresh, base)
            assertEquals(Locale.SIMPLIFIED_CHINESE, fresh.resources.configuration.locales[0])
        } finally {
            // commit, not apply, so the cleared file is written before the next test reads it.
            base.getSharedPreferences("language_setting", Context.MODE_PRIVATE).edit().clear().commit()
            applyLocale(base, before)
            Locale.setDefault(defaultBefore)
        }
    }

    @Suppress("DEPRECATION")
    private fun applyLocale(context: Context, locale: Locale) {
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // The same deprecated call LanguageUtil uses, so the test changes the locale the way the
        // app does, without the saved preference.
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
