/*
 * Shows a failure as a toast: network errors show only the string resource, and any other
 * throwable adds its detail or localized message after it.
 */
package norravio.android.sdk.util;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import norravio.android.sdk.exception.ServerException;
import norravio.android.markdown.utils.UiUtils;

public class ExceptionUtils {

  public static void handleException(Throwable t, int errResId) {
    if (t instanceof UnknownHostException
        || t instanceof ConnectException
        || t instanceof SocketTimeoutException) {
      UiUtils.showToast(errResId);
    } else {
      String msg;
      if (t instanceof ServerException) {
        msg = ((ServerException) t).getDetailMsg();
      } else {
        msg = t.getLocalizedMessage();
      }
      if (msg == null) {
        msg = "";
      }
      // getApp throws unless NorravioUtils.init ran first; when the message is empty, trim removes
      // the space left after the resource text.
      msg = NorravioUtils.getApp().getString(errResId) + " " + msg;
      UiUtils.showToast(msg.trim());
    }
  }
}
