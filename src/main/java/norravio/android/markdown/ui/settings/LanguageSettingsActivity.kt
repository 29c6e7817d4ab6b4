/*
 * Shows a settings screen where the user picks the app language from a list and applies the
 * choice. onCreate sets up the toolbar and the list, then initLanguagesData builds the two
 * entries. It maps the stored language onto one locale, which is marked as checked, and installs
 * the click handler. The adapter keeps its own copy of the selected locale, apart from the
 * activity's mLocale field.
 */
package norravio.android.markdown.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bytedance.applog.tracker.Tracker
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.Locale
import kotlinx.android.synthetic.main.activity_language_settings.*
import norravio.android.markdown.App
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseActivity
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.sdk.util.LanguageUtil

class LanguageSettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language_settings)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { view ->
            Tracker.onClick(view)
            finish()
        }
        rvSelectLanguage.layoutManager = LinearLayoutManager(this)
        rvSelectLanguage.setHasFixedSize(true)
        initLanguagesData()
    }

    private fun initLanguagesData() {
        val data = mutableListOf<LanguageObject>().apply {
            add(LanguageObject(getString(R.string.language_chinese_simplified), Locale.SIMPLIFIED_CHINESE))
            add(LanguageObject(getString(R.string.language_english), Locale.ENGLISH))
        }
        // 获取当前设置的语言值,作为默认选择
        mLocale = LanguageUtil.getLanguage(this)
        // Any Chinese language with the simplified country becomes SIMPLIFIED_CHINESE, any other
        // Chinese country becomes TRADITIONAL_CHINESE, and every other language becomes ENGLISH;
        // e.g. zh-TW maps to TRADITIONAL_CHINESE, which matches neither entry, so no row shows the
        // check mark.
        mLocale = if (Locale.CHINA.language == mLocale.language) {
            if (Locale.SIMPLIFIED_CHINESE.country == mLocale.country)
                Locale.SIMPLIFIED_CHINESE
            else
                Locale.TRADITIONAL_CHINESE
        } else {
            Locale.ENGLISH
        }
        mAdapter = LanguageRadioListAdapter(data, mLocale)
        mAdapter.setOnItemClickListener { adapter, _, position ->
            val bean = adapter.data[position] as LanguageObject
            // Tapping the locale already held in mLocale does nothing; otherwise the choice is
            // saved through LanguageUtil, applied to the application context, and only then is the
            // check mark moved.
            if (bean.locale != mLocale) {
                LanguageUtil.setAppLanguage(this, bean.locale, MainActivity::class.java)
                LanguageUtil.applyAppLanguageConfiguration(App.context)
                mAdapter.updateSelected(bean.locale)
            }
        }
        rvSelectLanguage.adapter = mAdapter;
    }

    companion object {
        fun makeIntent(context: Context): Intent {
            return Intent(context, LanguageSettingsActivity::class.java)
        }
    }

    class LanguageRadioListAdapter(languagesData: List<LanguageObject>, private var mLocale: Locale) :
        BaseQuickAdapter<LanguageObject, BaseViewHolder>(R.layout.item_language, null) {
        init {
            replaceData(languagesData)
        }

        override fun convert(helper: BaseViewHolder, item: LanguageObject) {
            helper.setText(R.id.languageName, item.name)
            // Locale equality decides the mark, so only the row whose locale equals the adapter's
            // mLocale shows it.
            helper.setVisible(R.id.imgChecked, mLocale == item.locale)
        }

        fun updateSelected(locale: Locale) {
            mLocale = locale
            // Rebinds every row because both the previously checked row and the new one change.
            notifyDataSetChanged()
        }
    }

    data class LanguageObject(var name: String, var locale: Locale) {

    }

    private lateinit var mLocale: Locale
    private lateinit var mAdapter: LanguageRadioListAdapter
}
