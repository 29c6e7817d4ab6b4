/*
 * Lets the user name a markdown file and choose to save it locally or to a Norravio sandbox
 * folder, then returns the updated FileEntity to the caller. onCreate reads the entity from the
 * launch intent, prefills the name field and wires the navigation bar. The end button validates
 * the name with fileNameChecked, moves the file with fileReName, copies sandbox fields from
 * norravioPath when Norravio is checked, and finishes with RESULT_OK. norravioPath is shared
 * state: onCreate sets it from the default sandbox or the stored path, and onActivityResult
 * replaces it after chooseFilePath opens the folder picker.
 */
package norravio.android.markdown.ui.savefile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.bytedance.applog.tracker.Tracker

import java.io.File

import norravio.android.markdown.R
import norravio.android.markdown.base.BaseActivity
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.Injection
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.LocalFilesUpdateEvent
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.widget.NavigationView
import norravio.android.sdk.ui.norravio.NorravioPath
import norravio.android.sdk.ui.upload.UploadToNorravioActivity
import norravio.android.sdk.util.JsonWrapper
import norravio.android.sdk.util.StringUtils
import norravio.android.markdown.utils.UiUtils

import org.greenrobot.eventbus.EventBus

class SaveMDFileActivity : BaseActivity() {
    companion object {
        /**
         * The same key carries the entity in the launch intent and in the result intent, so the
         * caller reads the saved file back under this name.
         */
        const val EXTRA_SAVE_FILE = "extra_save_file"
        fun makeIntent(context: Context, fileEntity: FileEntity): Intent =
            Intent(context, SaveMDFileActivity::class.java).apply {
                putExtra(EXTRA_SAVE_FILE, fileEntity)
            }
    }

    /**
     * Null when the launch intent has no entity under EXTRA_SAVE_FILE; the end button then skips
     * renaming and finishes with RESULT_OK straight away.
     */
    private var currentFileEntity: FileEntity? = null

    /**
     * Read only when the Norravio option is checked at save time; if it is still null, the
     * entity's sandbox fields are left as they were.
     */
    private var norravioPath: NorravioPath? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_file)
        currentFileEntity = intent.getParcelableExtra(EXTRA_SAVE_FILE)
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        // Removes only a trailing ".md"; "notes.md" shows as "notes".
        val fileName = currentFileEntity?.name?.removeSuffix(".md")
        findViewById<EditText>(R.id.fileName).setText(fileName)
        // Focusing and selecting the whole name means the first keystroke replaces it instead of
        // appending to it.
        findViewById<EditText>(R.id.fileName).requestFocus()
        findViewById<EditText>(R.id.fileName).selectAll()
        navigationView.setOnNavigationViewListener(object :
            NavigationView.OnNavigationViewListener {
            override fun onStartClicked(v: View) {
                onBackPressed()
            }

            override fun onEndClicked(v: View) {
                val name = findViewById<EditText>(R.id.fileName).text.toString().trim()
                // Validation runs before any file operation, so a rejected name shows a toast and
                // leaves both the disk and the activity unchanged.
                if (!fileNameChecked(name)) return
                if (currentFileEntity != null) {
                    // fileReName returns false when a different file already holds the target
                    // path, and the user stays on this screen to choose another name.
                    if (!fileReName(name)) {
                        Toast.makeText(
                            this@SaveMDFileActivity,
                            getString(R.string.save_file_exists), Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    val fileTypeGroup = findViewById<RadioGroup>(R.id.fileTypeGroup)
                    // Sandbox fields are copied only after the rename succeeds, so the file
                    // already sits in the Norravio cache directory when they are set.
                    if (fileTypeGroup.checkedRadioButtonId == R.id.norravio) {
                        norravioPath?.let {
                            currentFileEntity!!.sandboxId = it.sandboxId
                            currentFileEntity!!.sandboxMagic = it.magicId
                            currentFileEntity!!.subPath = it.subPath
                        }
                    }
                }
                val intent = Intent()
                intent.putExtra(EXTRA_SAVE_FILE, currentFileEntity)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        // The stored value is applied before the listener is attached, so this initial assignment
        // does not write back to the repository.
        findViewById<Switch>(R.id.swSaveLocal).isChecked =
            UserInfoRepository.getInstance().isAlsoSaveLocal
        findViewById<Switch>(R.id.swSaveLocal).setOnCheckedChangeListener { button, isChecked ->
            Tracker.onCheckedChanged(button, isChecked)
            // Skips the repository write when the new state already matches the stored one.
            if (isChecked == UserInfoRepository.getInstance().isAlsoSaveLocal) return@setOnCheckedChangeListener
            UserInfoRepository.getInstance().isAlsoSaveLocal = isChecked
        }
        // Signed-out users, or users with no stored profile, can only save locally. The Norravio
        // option and path row are disabled, and the "also save locally" switch is hidden.
        if (UserInfoRepository.getInstance().needLogin() || UserInfoRepository.getInstance().getUserInfo() == null) {
            findViewById<RadioGroup>(R.id.fileTypeGroup).check(R.id.local)
            findViewById<RadioButton>(R.id.norravio).isEnabled = false
            findViewById<TextView>(R.id.filePath).isEnabled = false
            findViewById<LinearLayout>(R.id.filePathLayout).isEnabled = false
            findViewById<TextView>(R.id.filePathTitle).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.gray
                )
            )
            findViewById<TextView>(R.id.filePath).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.gray
                )
            )
            findViewById<Switch>(R.id.swSaveLocal).visibility = View.GONE
            findViewById<TextView>(R.id.loginHint).visibility = View.VISIBLE
        } else {
            // This listener is attached only for signed-in users with a profile. Choosing Norravio
            // enables and recolours the path row and shows the switch, and choosing local reverses
            // both.
            findViewById<RadioGroup>(R.id.fileTypeGroup).setOnCheckedChangeListener { group, checkedId ->
                Tracker.onCheckedChanged(group, checkedId)
                if (checkedId == R.id.norravio) {
                    findViewById<TextView>(R.id.filePath).isEnabled = true
                    findViewById<LinearLayout>(R.id.filePathLayout).isEnabled = true
                    findViewById<TextView>(R.id.filePathTitle).setTextColor(
                        ContextCompat.getColor(
                            this,
                            android.R.color.secondary_text_light
                        )
                    )
                    findViewById<TextView>(R.id.filePath).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.text
                        )
                    )
                    findViewById<Switch>(R.id.swSaveLocal).visibility = View.VISIBLE

                } else {
                    findViewById<TextView>(R.id.filePath).isEnabled = false
                    findViewById<LinearLayout>(R.id.filePathLayout).isEnabled = false
                    findViewById<TextView>(R.id.filePathTitle).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.gray
                        )
                    )
                    findViewById<TextView>(R.id.filePath).setTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.gray
                        )
                    )
                    findViewById<Switch>(R.id.swSaveLocal).visibility = View.GONE

                }
            }
            // Default target is the root of the default sandbox, overridden by the last saved path
            for (sandBox in (UserInfoRepository.getInstance().getUserInfo()?.sandboxes
                ?: emptyList())) {
                // If several sandboxes are flagged default, the last one in list order wins,
                // because each match overwrites the previous value.
                if (sandBox.isIsDefault) {
                    norravioPath = NorravioPath(sandBox, File.separator)
                }
            }
            // The stored path is JSON for a NorravioPath. The path TextView is filled only here,
            // so a default-sandbox path is used on save but not shown.
            if (UserInfoRepository.getInstance().filePath.isNotEmpty()) {
                norravioPath = JsonWrapper.fromJson(UserInfoRepository.getInstance().filePath, NorravioPath::class.java)
                findViewById<TextView>(R.id.filePath).text = norravioPath?.displayPath
            }
        }
    }

    /**
     * Checks run in order, empty, then length, then StringUtils.invalidFileName, and the first
     * failure shows its own toast.
     */
    private fun fileNameChecked(name: String): Boolean {
        if (name.isEmpty()) {
            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_null)
            return false
        }
        // The limit counts the trimmed name without the ".md" suffix: 50 characters pass, 51 are
        // rejected.
        if (name.length > 50) {
            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_over_length)
            return false
        }
        if (StringUtils.invalidFileName(name)) {
            UiUtils.showToast(R.string.module_file_rename_dialog_file_name_error)
            return false
        }
        return true
    }

    private fun fileReName(name: String): Boolean {
        // The checked radio button decides the folder, and ".md" is always appended to the bare
        // name entered by the user.
        val newFile = if (findViewById<RadioGroup>(R.id.fileTypeGroup).checkedRadioButtonId == R.id.norravio) {
            // A Norravio target is written into the local Norravio cache directory, not the chosen
            // remote folder; the remote location travels in the sandbox fields instead.
            File(FileUtil.getNorravioCacheDir().absolutePath + "${File.separator}${name}.md")
        } else {
            // A local save keeps the current folder, so "/docs/old.md" saved as "new" becomes
            // "/docs/new.md".
            File(currentFileEntity!!.file.parent + "${File.separator}${name}.md")
        }
        // The snapshot is taken before the entity's fields change, so the recent-files removal
        // below matches the old path.
        val old = FileEntity(currentFileEntity!!.file)
        // When the target equals the current path, for example a local save with an unchanged
        // name, the result is true and the disk is not touched.
        val renameResult = if (currentFileEntity?.file?.absolutePath?.equals(newFile.absolutePath) != true) {
            // renameTo replaces an existing file, so a name already taken here fails instead.
            !newFile.exists() && currentFileEntity!!.file.renameTo(newFile)
        } else true
        // Entity fields are updated only on success; a failed rename leaves name, path and file as
        // they were.
        if (renameResult) {
            currentFileEntity!!.name = newFile.name
            currentFileEntity!!.absolutePath = newFile.absolutePath
            currentFileEntity!!.file = newFile
            // The old entry is removed even when the path did not change; the local branch adds
            // the updated entity back.
            RecentFilesRepository.getInstance().removeRecentlyOpenedFile(old)
            // A Norravio save is marked synced and is not added to recent files here. A local save
            // is rescanned, and LocalFilesUpdateEvent is posted only once that scan calls back.
            if (findViewById<RadioGroup>(R.id.fileTypeGroup).checkedRadioButtonId == R.id.norravio) {
                currentFileEntity?.isSynced = true
            } else {
                // The rescan callback ignores both arguments and only posts the event.
                FileUtil.updateMediaStore(newFile) { _, _ ->
                    EventBus.getDefault().post(LocalFilesUpdateEvent())
                }

                RecentFilesRepository.getInstance().saveRecentlyOpenedFile(currentFileEntity)
            }

        }
        return renameResult
    }

    /**
     * Only needLogin is checked here, not whether a profile is stored. On success, the folder
     * picker's result comes back through onActivityResult.
     */
    fun chooseFilePath(v: View) {
        if (UserInfoRepository.getInstance().needLogin()) {
            UiUtils.showToast(R.string.please_login_hint)
            return
        }
        // The picker gets the repository's base URL and the token from Injection, so it browses
        // the signed-in user's folders.
        startActivityForResult(
            UploadToNorravioActivity.makeIntent(
                this,
                UserInfoRepository.getInstance().getBaseUrl(),
                Injection.provideAuthToken()
            ), UploadToNorravioActivity.REQUEST_CHOOSE_FOLDER
        )
    }

    /**
     * The result code is not checked, so any result that carries data replaces the current path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code matches the launch in chooseFilePath. A result without data keeps the
        // current path, but data lacking the path extra clears it to null.
        if (requestCode == UploadToNorravioActivity.REQUEST_CHOOSE_FOLDER && data != null) {
            norravioPath = data.getParcelableExtra(NorravioPath.EXTRA_NORRAVIO_PATH)
            findViewById<TextView>(R.id.filePath).text = norravioPath?.displayPath
        }
    }
}
