/*
 * Opens a screen for uploading to Norravio, using a base URL and token passed as intent extras.
 * Without both, it shows a not-logged-in toast and closes. Otherwise it adds NSNorravioFragment
 * once into the frame layout and shows a save menu item. The save item and system back only post
 * ActionEvents on the default EventBus for subscribers to handle.
 */
package norravio.android.sdk.ui.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import norravio.android.sdk.R
import norravio.android.sdk.ui.base.BaseActivity
import norravio.android.sdk.ui.norravio.NSNorravioFragment
import norravio.android.sdk.util.StringUtils
import norravio.android.markdown.utils.UiUtils
import org.greenrobot.eventbus.EventBus

/**
 * Hosts NSNorravioFragment. Toolbar save and system back reach it only as ActionEvents.
 */
class UploadToNorravioActivity : BaseActivity() {

    companion object {

        /**
         * Callers should build the intent here, since onCreate reads these exact extra keys.
         */
        fun makeIntent(context: Context, baseUrl: String, token: String):
                Intent {
            return Intent(context, UploadToNorravioActivity::class.java).apply {
                putExtra("base_url", baseUrl)
                putExtra("auth_token", token)
            }
        }

        const val REQUEST_CHOOSE_FOLDER = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ns_framelayout_container)

        supportActionBar?.apply {
            elevation = 0.0F
        }

        supportActionBar?.title = getString(R.string.upload_to)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val baseUrl = intent.getStringExtra("base_url")
        val authToken = intent.getStringExtra("auth_token")
        // This check lets the later `!!` assertions pass, because either extra missing or judged
        // empty ends the activity here before the fragment is created.
        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(authToken)) {
            UiUtils.showToast(getString(R.string.not_login_yet))
            finish()
            return
        }

        // On recreation the FragmentManager restores the existing fragment, so adding again only
        // on first creation avoids a duplicate.
        if (savedInstanceState == null) {
            val fragment: Fragment = NSNorravioFragment.newInstance(baseUrl!!, authToken!!)
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.frameLayout, fragment, null)
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                finish()
                return true
            }
            // After posting, this branch falls through, so the result comes from super.
            item.itemId == R.id.action_save -> {
                EventBus.getDefault().post(ActionEvent(ActionEvent.ACTION_SAVE))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.ns_menu_save, menu)
        return true
    }

    /**
     * super is not called, so back does not finish the activity here; closing is left to whoever
     * receives the event.
     */
    override fun onBackPressed() {
        EventBus.getDefault().post(ActionEvent(ActionEvent.ACTION_BACK))
    }
}
