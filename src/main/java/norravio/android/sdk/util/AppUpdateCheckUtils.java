/*
 * Wraps the Xiaomi market SDK update agent so callers can start an update check in one of two
 * modes: an automatic dialog on any network, or a Wi-Fi-only check whose result goes to a
 * listener. Both public methods go through one private method, which sets the agent's static flags
 * and then calls update.
 */
package norravio.android.sdk.util;

import android.app.Activity;

import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.market.sdk.XiaomiUpdateListener;

public class AppUpdateCheckUtils {

    /**
     * 检测更新，并自动弹出更新对话框
     */
    public static void checkUpdateAndAutoPopup(Activity activity) {
        // The null listener is never passed on, because popup mode skips the listener branch.
        checkUpdate(activity, true, false, null);
    }

    /**
     * 检测更新，仅在WIFI下检测，结果通过回调通知
     */
    public static void checkUpdate(Activity activity, XiaomiUpdateListener updateListener) {
        // No dialog is shown in this mode, so the given listener is the only way the caller learns
        // the result.
        checkUpdate(activity, false, true, updateListener);
    }

    /**
     * 检测更新
     * @param activity
     * @param isAutoPopup 检测更新后是否自动显示对话框。
     *                    true 自动弹出更新对话框
     *                    false 只检测更新，不自动弹出对话框，此时设置更新回调
     * @param onlyWifi 是否只在wifi下检测更新。
     * @param xiaomiUpdateListener 检测是否有更新的回调，仅在不自动弹出对话框时设置
     */
    private static void checkUpdate(Activity activity, boolean isAutoPopup, boolean onlyWifi, XiaomiUpdateListener xiaomiUpdateListener) {
        //设置是否自动弹出更新对话框
        XiaomiUpdateAgent.setUpdateAutoPopup(isAutoPopup);
        //是否仅在WIFI模式检查更新
        XiaomiUpdateAgent.setCheckUpdateOnlyWifi(onlyWifi);
        //是否使用国际版的更新服务
        XiaomiUpdateAgent.setUseInternationalHost(false);
        // Popup mode leaves any listener from an earlier callback-mode call in place rather than
        // clearing it.
        if (!isAutoPopup) {
            //设置更新回调监听器
            XiaomiUpdateAgent.setUpdateListener(xiaomiUpdateListener);
        }
        //开始检测更新
        XiaomiUpdateAgent.update(activity, true);
    }
}
