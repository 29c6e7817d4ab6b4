/*
 * Sets up process-wide state at start. attachBaseContext applies the language, and onCreate
 * publishes the static context, prepares configuration, user data and the files database,
 * registers login events and installs an RxJava error handler. lazyInitSdk defers crash reporting
 * and analytics and reads the static context, so it works only after onCreate.
 */
package norravio.android.markdown;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import norravio.android.markdown.broadcastreceiver.LoginEventsReceiver;
import norravio.android.markdown.data.FilesDaoDataBase;
import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.markdown.utils.BuglyUtils;
import norravio.android.sdk.util.LanguageUtil;
import norravio.android.sdk.util.LoginEventManager;
import norravio.android.sdk.util.NorravioUtils;
import norravio.androidx.common.utils.Configure;

public class App extends MultiDexApplication {

    public static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so resources resolved through this context already use the stored
        // language.
        LanguageUtil.applyAppLanguageConfiguration(this);
    }

    public static void lazyInitSdk() {

        BuglyUtils.init(context);

        InitConfig config = new InitConfig("160418", BuildConfig.FLAVOR);
        config.setAutoStart(true);
        config.setUriConfig(0);
        AppLog.setEncryptAndCompress(true);
        AppLog.init(context, config);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Configure.init(this);

        // A builder with nothing enabled installs a VM policy with no checks, replacing any policy
        // already in effect.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
        NorravioUtils.init(this, BuildConfig.VERSION_NAME, null);
        UserInfoRepository.init(this);
        FilesDaoDataBase.buildDatabase(context);

        LoginEventManager.INSTANCE.registerEvents(new LoginEventsReceiver());
        setRxJavaErrorHandler();
    }

    private void setRxJavaErrorHandler() {
        // Errors RxJava cannot deliver to a subscriber come here and are only printed, so they do
        // not reach the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                //ignore
                throwable.printStackTrace();
            }
        });
    }
}
