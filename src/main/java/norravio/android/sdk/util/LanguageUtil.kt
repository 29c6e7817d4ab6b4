package norravio.android.sdk.util

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import java.util.Locale

/**
 * The user's chosen app language. It is kept in the given context's own preferences, so it can
 * be read in attachBaseContext, before the app's singletons are set up.
 */
object LanguageUtil {

    private const val PREFS_NAME = "language_setting"
    private const val KEY_LANGUAGE = "key.LANGUAGE"

    /** The saved locale, or the system's when none is saved. */
    @JvmStatic
    fun getLanguage(context: Context): Locale {
        val tag = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        return if (TextUtils.isEmpty(tag)) systemLocale() else Locale.forLanguageTag(tag!!)
    }

    /** Pushes the saved locale into [context]'s resources (nothing saved: the system's). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun applyAppLanguageConfiguration(context: Context) {
        val locale = getLanguage(context)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        Locale.setDefault(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /** Saves [locale], applies it, and restarts the app on [restartActivity] in a fresh task. */
    @JvmStatic
    fun setAppLanguage(context: Context, locale: Locale, restartActivity: Class<*>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LANGUAGE, locale.toLanguageTag()).apply()
        applyAppLanguageConfiguration(context)
        context.startActivity(Intent(context, restartActivity)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun systemLocale(): Locale {
        val locales = Resources.getSystem().configuration.locales
        return if (locales.isEmpty) Locale.getDefault() else locales[0]
    }
}
