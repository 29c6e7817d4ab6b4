/*
 * Maps the device language to a page language code: English gives "en", and every other language
 * falls back to "zh".
 */
package norravio.android.markdown.data.jsbean

import android.content.Context

import norravio.android.sdk.util.LanguageUtil

object LanguageH5Utils {

    fun getH5Language(context: Context): String {
        val nativeLanguage = LanguageUtil.getLanguage(context)
        return when (nativeLanguage.language) {
            Language.en.name -> Language.en.name
            else -> Language.zh.name
        }
    }

    enum class Language {
        en,
        zh;
    }
}
