/*
 * Base activity that applies the app language to its own context and reports every resume and
 * pause to the shared EasyTracker.
 */
package norravio.android.markdown.base

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import norravio.android.markdown.utils.EasyTracker
import norravio.android.sdk.util.LanguageUtil

@Suppress("MemberVisibilityCanBePrivate")
abstract class BaseActivity : AppCompatActivity() {


    override fun attachBaseContext(newBase: Context) {
        // The superclass attaches the base context first, so the language configuration then has a
        // context to update.
        super.attachBaseContext(newBase)
        LanguageUtil.applyAppLanguageConfiguration(this)
    }


    override fun onResume() {
        super.onResume()
        EasyTracker.getInstance().activityResume(this)
    }

    override fun onPause() {
        super.onPause()
        EasyTracker.getInstance().activityPause(this)
    }
}
