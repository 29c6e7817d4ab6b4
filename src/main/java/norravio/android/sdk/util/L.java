/*
 * Logging facade that forwards each call unchanged to android.util.Log; init does nothing, so
 * calling it is optional.
 */
package norravio.android.sdk.util;

import android.util.Log;

public class L {

  public static void init() {
  }

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
  }

  public static String getStackTraceString(Throwable tr) {
    return Log.getStackTraceString(tr);
  }
}
