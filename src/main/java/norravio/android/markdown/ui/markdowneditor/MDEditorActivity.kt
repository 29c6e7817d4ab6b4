/*
 * Opens the markdown editor. It takes a FileEntity and a new-file flag from its intent, or builds
 * a FileEntity from the intent's data URI when none was passed, then puts MDEditorFragment into
 * the content frame. Back presses go to that fragment when it implements OnBackPressedListener.
 */
package norravio.android.markdown.ui.markdowneditor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import norravio.android.markdown.R
import norravio.android.markdown.base.BaseActivity
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.utils.FileUtil
import norravio.android.markdown.utils.UiUtils

class MDEditorActivity : BaseActivity() {
  companion object {
    const val EXTRA_FILE_ENTITY = "extra_file_entity"
    const val EXTRA_IS_NEW_FILE = "extra_is_new_file"

    /**
     * Packs a parcelable FileEntity and the new-file flag under the keys that onCreate reads back.
     */
    fun makeIntent(context: Context, fileEntity: FileEntity, isNewFile: Boolean): Intent {
      val intent = Intent(context, MDEditorActivity::class.java)
      intent.putExtra(EXTRA_FILE_ENTITY, fileEntity)
      intent.putExtra(EXTRA_IS_NEW_FILE, isNewFile)
      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_md_editor)
    // Skipped when the frame already holds a fragment, as after recreation when the fragment
    // manager restores it, so the editor is never added twice.
    if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null && intent != null) {
      var fileEntity = intent.getParcelableExtra<FileEntity>(EXTRA_FILE_ENTITY)
      var isNewFile = intent.getBooleanExtra(EXTRA_IS_NEW_FILE, false)
      if (fileEntity == null) {
        // Opened from an external app: resolve the file from the intent's data URI
        val file = FileUtil.getFileByUri(this, intent.data)
        if (file == null || !file.exists()) {
          UiUtils.showToast(R.string.file_open_failed)
          finish()
          return
        }
        fileEntity = FileEntity(file)
        fileEntity.originUri = intent.data
        // A file resolved from a URI passed the exists check just above, so it is not treated as
        // new.
        isNewFile = false
      }
      supportFragmentManager.beginTransaction().add(R.id.contentFrame, MDEditorFragment.newInstance(fileEntity, isNewFile)).commit()
    }
  }

  override fun onBackPressed() {
    val currentFragment = supportFragmentManager.findFragmentById(R.id.contentFrame)
    // The listener takes over the back press and super is not called, so the fragment must close
    // the activity itself when it should end.
    if (currentFragment != null && currentFragment is OnBackPressedListener) {
      currentFragment.onBackPressed()
    } else {
      super.onBackPressed()
    }
  }

  interface OnBackPressedListener {
    fun onBackPressed()
  }
}
