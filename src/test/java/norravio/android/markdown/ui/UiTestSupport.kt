package norravio.android.markdown.ui

import android.os.Looper
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.ui.main.MainActivity
import norravio.android.sdk.api.ApiManager
import norravio.android.sdk.util.SPManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Robolectric keeps the app's singletons between tests, so each test clears what they hold.
 * AsyncTasks run at once; their results still come through the main looper.
 */
fun resetAppState(privacyAgreed: Boolean = true) {
    ShadowPausedAsyncTask.overrideExecutor(Executor { it.run() })
    UserInfoRepository.getInstance().removeAll()
    ApiManager.forceReleaseApis()
    norravio.android.markdown.utils.SPManager.removeNoSaveNewFile()
    SPManager.put("isShowSplashPrivacy", !privacyAgreed)
    forgetFileProviderPaths()
}

/** FileProvider keeps the folders of the first test's app in a static cache: each test has new folders. */
fun forgetFileProviderPaths() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as HashMap<*, *>).clear()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** Runs the main looper until [cond] holds (server answers arrive on RxJava's io threads). */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not reached" }
        Thread.sleep(10)
        idle()
    }
}

/** Holds RxJava's io work while [block] runs, for the test to run it when and in the order it chooses. */
fun holdingIo(block: (MutableList<Runnable>) -> Unit) {
    val io = mutableListOf<Runnable>()
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { io.add(it) } }
    try {
        block(io)
    } finally {
        RxJavaPlugins.setIoSchedulerHandler(null)
    }
}

/** Runs the held piece of io work at [index] off the main thread, as the io pool would, and waits for it. */
fun MutableList<Runnable>.runAt(index: Int) = Thread(removeAt(index)).apply { start() }.join()
