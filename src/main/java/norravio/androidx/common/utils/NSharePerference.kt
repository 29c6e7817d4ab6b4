package norravio.androidx.common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * A typed wrapper over one SharedPreferences file, [fileName]. The file is opened on first use
 * through Configure, so subclasses may be Kotlin objects touched before App.onCreate has run.
 */
open class NSharePerference(private val fileName: String) {

    private val prefs: SharedPreferences by lazy {
        Configure.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE)
    }

    /** The stored value of [key], or [default] when none; the type follows [default]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T = when (default) {
        is Boolean -> prefs.getBoolean(key, default)
        is Long -> prefs.getLong(key, default)
        is Int -> prefs.getInt(key, default)
        is Float -> prefs.getFloat(key, default)
        is String -> prefs.getString(key, default)
        else -> throw IllegalArgumentException("Unsupported preference type for $key")
    } as T

    fun <T> put(key: String, value: T) {
        val editor = prefs.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            is String -> editor.putString(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        }
        editor.apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
