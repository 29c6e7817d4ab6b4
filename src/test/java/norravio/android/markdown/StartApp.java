package norravio.android.markdown;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import norravio.android.markdown.data.UserInfoRepository;
import norravio.android.markdown.ui.splash.SplashActivity;
import norraviostub.NorravioStubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (README; build/start.sh), not a test: starts the cloud server stand-in on a
 * loopback port, points the app's base-URL setting at it, launches SplashActivity under Robolectric
 * (the host here) as a launcher would, lets it route on, then prints the texts on the screen it lands
 * on and writes a picture of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = NorravioStubServer.start(0, Files.createTempDirectory("norraviostub").toFile());
        UserInfoRepository.getInstance().saveBaseUrl("http://127.0.0.1:" + port + "/");
        System.out.println("Cloud server stand-in on http://127.0.0.1:" + port + "/");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        Activity shown = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next;
        while ((next = nextScreen(shown)) != null && next.getComponent() != null) {
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
        }

        System.out.println("Screen: " + shown.getClass().getSimpleName());
        View root = shown.getWindow().getDecorView();
        printTexts(root, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        File png = new File("target/start-screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        NorravioStubServer.stop();
    }

    /**
     * Lets [shown] work on in real time (its AsyncTasks run on their own threads, the splash's sleeps
     * a real second) until it starts its next screen, or plainly starts none: no AsyncTask is left
     * running before or after the main looper ran idle. Waits 30 s at most.
     */
    private static Intent nextScreen(Activity shown) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            boolean working = busy(tasks);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(shown).getNextStartedActivity();
            working |= busy(tasks);
            if (next != null || !working || System.currentTimeMillis() > end) {
                return next;
            }
            Thread.sleep(20);
        }
    }

    private static boolean busy(ThreadPoolExecutor tasks) {
        return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // pages the pager keeps beside the shown one are laid out off screen: their texts aren't printed
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
