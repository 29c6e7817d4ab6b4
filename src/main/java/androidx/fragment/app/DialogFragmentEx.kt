/*
 * Shows the dialog through an add transaction that tolerates state loss, so showing it after state
 * is saved doesn't throw.
 */
package androidx.fragment.app

open class DialogFragmentEx: DialogFragment() {
  override fun show(manager: FragmentManager, tag: String?) {
    mDismissed = false
    mShownByMe = true
    val ft = manager.beginTransaction()
    ft.add(this, tag)
    ft.commitAllowingStateLoss()
  }
}
