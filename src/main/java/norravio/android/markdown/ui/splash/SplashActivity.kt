/*
 * Shows a splash screen, then either opens the main screen or, when the caller asked for a new
 * markdown file, opens the editor and hands its result back. onCreate starts SplashTask, which
 * waits one second off the main thread and then stores or clears the file path passed in the
 * launching intent. onPostExecute then calls showMainUi on the main thread. The task holds the
 * activity only weakly, so if the activity is gone the task stops without acting.
 */
package norravio.android.markdown.ui.splash

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle

import java.lang.ref.WeakReference
import java.util.Date

import norravio.android.markdown.R
import norravio.android.markdown.base.BaseActivity
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.FileUtil
import norravio.android.sdk.model.Sandbox
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.util.JsonWrapper

import org.apache.commons.lang3.time.DateFormatUtils

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SplashTask(this).execute()
    }

    /**
     * requestCode comes from the launching intent's extras and is 0 when absent, so only an
     * explicit REQUEST_GO_MARKDOWN takes the editor path.
     */
    private fun showMainUi() {
        val requestCode = intent!!.getIntExtra("requestCode", 0)
        if (requestCode == REQUEST_GO_MARKDOWN) {
            // Uses a 24-hour clock; an existing file under the same name is reused.
            val tmpFile = FileUtil.getCacheFile(DateFormatUtils.format(Date(), "yyyy-MM-dd_HH-mm-ss") + ".md")
            if (!tmpFile.exists())
                tmpFile.createNewFile()

            FileUtil.updateMediaStore(tmpFile, null)

            val file = FileEntity(tmpFile)
            val intent = MDEditorActivity.makeIntent(this, file, true)
                    .putExtra("requestCode", requestCode)
            // Started for result so onActivityResult can pass the editor's outcome on to whoever
            // launched this activity.
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Only the editor request is handled: its result code goes unchanged to the caller and the
     * splash closes, while other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_GO_MARKDOWN -> {
                setResult(resultCode)
                finish()
            }
        }

    }

    companion object {
        const val REQUEST_GO_MARKDOWN: Int = 10
    }


    private class SplashTask(activity: SplashActivity) : AsyncTask<Void?, Void, Void?>() {

        /**
         * Held weakly so the pending task does not keep the activity alive.
         */
        private val mReference = WeakReference(activity)

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                Thread.sleep(1000)
            } catch (e: Exception) {
                // do nothing
            }

            readIntent()

            return null
        }

        private fun readIntent() {
            val activity = mReference.get() ?: return
            val intent = activity.intent ?: return
            // All three extras must be present. Otherwise any stored path is removed, so a plain
            // launch does not reuse the previous request's file.
            if (intent.hasExtra("path") && intent.hasExtra("sandboxId") && intent.hasExtra("magicId")) {
                val sandbox = Sandbox()
                sandbox.setSandboxId(intent.getLongExtra("sandboxId", 0))
                sandbox.setMagic(intent.getLongExtra("magicId", 0))
                // path must be present here; a missing one throws on the background thread. A
                // request without displayPath shows the path itself.
                val path = NorravioPath(sandbox, intent.getStringExtra("path")!!)
                path.displayPath = intent.getStringExtra("displayPath") ?: path.subPath
                UserInfoRepository.getInstance().saveFilePath(JsonWrapper.toJson(path))
            } else {
                UserInfoRepository.getInstance().removeFilePath()
            }
        }

        override fun onPostExecute(result: Void?) {
            val activity = mReference.get() ?: return
            activity.showMainUi()
        }
    }
}
