package norravio.android.markdown.ui.files

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import norravio.android.markdown.R
import norravio.android.markdown.data.FilesDaoDataBase
import norravio.android.markdown.ui.resetAppState
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Hosts a tab fragment in a plain app-themed activity, as MainActivity's pager does, and shows it. */
internal fun <F : Fragment> hostTab(fragment: F): ActivityController<AppCompatActivity> {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(R.style.AppTheme)
    controller.setup()
    controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    @Suppress("DEPRECATION")
    fragment.userVisibleHint = true
    ShadowLooper.idleMainLooper()
    return controller
}

/** Signed out, consent given, and no recent-files rows left by an earlier test (the database outlives it). */
internal fun resetLocalState() {
    resetAppState()
    offMainThread { FilesDaoDataBase.getInstance().clearAllTables() }
}

/** Room refuses the main thread, so direct database work in a test runs on another one. */
internal fun offMainThread(block: () -> Unit) = Thread(block).apply { start() }.join()

/** Runs the main looper until [cond] holds (work also runs on RxJava's io threads and Room's). */
internal fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not reached" }
        Thread.sleep(10)
    }
}

internal fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the item titled [title] in the popup menu on screen, as a tap on its row would. */
internal fun clickPopupItem(title: String) {
    ShadowLooper.idleMainLooper()
    val list = popupList()
    val pos = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title.toString() == title }
    list.performItemClick(null, pos, 0)
    ShadowLooper.idleMainLooper()
}

internal fun popupTitles(): List<String> =
    popupList().let { l -> (0 until l.adapter.count).map { (l.adapter.getItem(it) as MenuItem).title.toString() } }

private fun popupList(): ListView {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val roots = ReflectionHelpers.getField<List<View>>(global, "mViews")
    return roots.reversed().firstNotNullOf { find(it) }
}

private fun find(view: View): ListView? = when (view) {
    is ListView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
}
