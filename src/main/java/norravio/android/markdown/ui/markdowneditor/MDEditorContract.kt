/*
 * Defines the editor's view and presenter pair. The presenter loads, lock-checks and saves a
 * FileEntity and serves relative image resources, and the view receives the matching UI callbacks.
 */
package norravio.android.markdown.ui.markdowneditor

import android.net.Uri
import android.webkit.WebResourceResponse
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

interface MDEditorContract {
  interface View : BaseView<Presenter> {
    fun showEditorUI(fileContent: String)

    fun showFileLoadFailedUI()

    fun showFileLockedTips(nickName: String)

    fun redirectUnLockedUI()

    fun showSaveFailedUI()

    fun backFileUpload()

    fun unBackFileUpload(hasToast: Boolean)

    /**
     * Returns a Boolean, so this is a question the view answers rather than a UI command.
     */
    fun isNeedRename(fileEntity: FileEntity): Boolean

    fun callbackH5SaveIsSuccess(isSuccess: Boolean)
  }

  /**
   * saveFile defaults isBack to false, so only saves made on a back press need to pass it.
   */
  interface Presenter : BasePresenter {
    /**
     * 请求本地文件
     */
    fun loadFile(fileEntity: FileEntity)

    /**
     * 请求远端锁状态
     */
    fun checkLockStateRemote(fileEntity: FileEntity)

    /**
     * 检查锁状态
     */
    fun checkIsLock(fileEntity: FileEntity): Boolean

    /**
     * @param isBack(是否是点击返回时候的保存数据)
     */
    fun saveFile(fileEntity: FileEntity, data: String, isBack: Boolean = false)

    /**
     * 获取相对路径的图片资源
     */
    fun getRelativeImageResource(uri: Uri, currentFileEntity: FileEntity): WebResourceResponse?
  }
}
