package norravio.android.markdown.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.StringRes
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.util.NorravioUtils

/**
 * Toasts (through the application context, so no screen is needed), dialogs and sizes, for the
 * app and the SDK screens alike.
 */
object UiUtils {

    @JvmStatic
    fun showToast(@StringRes resId: Int) {
        Toast.makeText(NorravioUtils.getApp(), resId, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showToast(text: String?) {
        Toast.makeText(NorravioUtils.getApp(), text ?: "", Toast.LENGTH_SHORT).show()
    }

    /** The text of [resId], followed by [detail] when there is one. */
    @JvmStatic
    fun showErrorToast(@StringRes resId: Int, detail: String?) {
        val text = NorravioUtils.getApp().getString(resId)
        showToast(if (TextUtils.isEmpty(detail)) text else "$text $detail")
    }

    /** A server error no screen handles: its message, or its code when it has none. */
    @JvmStatic
    fun showUnknownRequestException(exception: ServerException) {
        showToast(if (TextUtils.isEmpty(exception.detailMsg)) exception.errorCode else exception.detailMsg)
    }

    @JvmStatic
    fun dp2px(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, NorravioUtils.getApp().resources.displayMetrics).toInt()

    /** A dialog builder with a negative and a positive button. */
    @JvmStatic
    fun getAlert(context: Context?, @StringRes negativeText: Int, negativeListener: DialogInterface.OnClickListener,
                 @StringRes positiveText: Int, positiveListener: DialogInterface.OnClickListener): AlertDialog.Builder =
        AlertDialog.Builder(context)
            .setNegativeButton(negativeText, negativeListener)
            .setPositiveButton(positiveText, positiveListener)

    /** A dialog builder with one OK button that closes it. */
    @JvmStatic
    fun getOKAlert(context: Context): AlertDialog.Builder =
        AlertDialog.Builder(context).setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
}
