/*
 * Makes a dialog fragment cover the whole screen with a translucent black backdrop and its content
 * anchored bottom-centre, using the CustomDialog style set in onCreate. onActivityCreated drops
 * the window title before the base class attaches content, then passes the window and its
 * attributes to updateViewGravity, which subclasses can override to change placement.
 */
package androidx.fragment.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import norravio.androidx.common.R

open class FullScreenDialogFragmentEx: DialogFragmentEx() {
  override fun onActivityCreated(savedInstanceState: Bundle?) {
    // This must run before super, which sets the dialog's content; a window feature cannot be
    // requested after that.
    dialog?.window?.apply {
      // 去除Title
      requestFeature(Window.FEATURE_NO_TITLE)
    }
    super.onActivityCreated(savedInstanceState)

    dialog?.window?.apply window@{
      this.attributes.apply {
        updateViewGravity(this@window, this)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NORMAL, R.style.CustomDialog)
  }

  open fun updateViewGravity(window: Window, lp: WindowManager.LayoutParams) {
    // The ARGB value is black with alpha 0x80, about half opacity.
    window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#80000000")))
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    lp.apply {
      gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }
  }
}
