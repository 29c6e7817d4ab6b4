package norravio.android.markdown.ui.recentlyfile

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import norravio.android.markdown.R
import norravio.android.markdown.data.FilesDaoDataBase
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.data.event.BackPressedEvent
import norravio.android.markdown.data.event.LoginEvent
import norravio.android.markdown.ui.files.hostTab
import norravio.android.markdown.ui.files.onIo
import norravio.android.markdown.ui.files.resetLocalState
import norravio.android.markdown.ui.files.texts
import norravio.android.markdown.ui.files.waitUntil
import norravio.android.markdown.ui.markdowneditor.MDEditorActivity
import norravio.android.markdown.utils.TimeUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecentFilesFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<AppCompatActivity>

    @Before
    fun setUp() = resetLocalState()

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /** A recent-files row opened at [openedAt], stored as the editor stores it. */
    private fun recent(name: String, openedAt: Long, exists: Boolean = true, synced: Boolean = false) =
        FileEntity(File(app.filesDir, name).apply { if (exists) writeText("# $name") }).apply {
            lastOpenTime = Date(openedAt)
            summary = "about $name"
            if (synced) {
                isSynced = true; sandboxId = "1"; sandboxMagic = "m"; subPath = "/docs"; version = "1"
            }
        }.also { onIo { FilesDaoDataBase.getInstance().FileDao().save(it) } }

    private fun open(): RecentFilesAdapter {
        controller = hostTab(RecentFilesFragment())
        return recycler().adapter as RecentFilesAdapter
    }

    private fun recycler() = controller.get().findViewById<RecyclerView>(R.id.recentRecyclerView)
    private fun rows(adapter: RecentFilesAdapter) = adapter.data.map { if (it.isHeader) "#" + it.header else it.t.name }
    private fun stored() = RecentFilesRepository.getInstance().allRecentlyOpenedFile.blockingFirst().map { it.name }

    @Test
    fun listsNewestFirstUnderDayHeadersAndDropsCloudRowsWhileSignedOut() {
        val old = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2020-03-04 10:00")!!.time
        recent("old.md", old)
        recent("today.md", System.currentTimeMillis())
        recent("yesterday.md", TimeUtils.getYesterdayStartTime() + 60_000)
        recent("cloud.md", System.currentTimeMillis() - 1000, synced = true)

        val adapter = open()
        waitUntil { adapter.data.isNotEmpty() }

        assertEquals(listOf("#" + app.getString(R.string.today), "today.md", "#" + app.getString(R.string.yesterday),
            "yesterday.md", "#" + SimpleDateFormat(app.getString(R.string.common_document_list_group_title_format)).format(old), "old.md"),
            rows(adapter))
        val first = texts(recycler().findViewHolderForAdapterPosition(1)!!.itemView)
        assertTrue(first.containsAll(listOf("today", "about today.md", File(app.filesDir, "today.md").absolutePath)))
        waitUntil { "cloud.md" !in stored() }

        val swipe = controller.get().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun openingAMissingFileRemovesItWithAToast() {
        recent("gone.md", System.currentTimeMillis(), exists = false)
        val adapter = open()
        waitUntil { adapter.data.size == 2 }

        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        try { waitUntil { adapter.data.isEmpty() } } catch (e: IllegalStateException) {
        println("DEBUG rows=" + rows(adapter) + " stored=" + stored() + " toast=" + ShadowToast.getTextOfLatestToast()); throw e }
        assertEquals(app.getString(R.string.file_not_exist), ShadowToast.getTextOfLatestToast())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun openingALocalFileStartsTheEditor() {
        recent("here.md", System.currentTimeMillis())
        val adapter = open()
        waitUntil { adapter.data.size == 2 }

        recycler().findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(MDEditorActivity::class.java.name, started.component!!.className)
        assertEquals("here.md", started.getParcelableExtra<FileEntity>("extra_file_entity")!!.name)
    }

    @Test
    fun signOutEventRefreshesWithoutCloudRowsAndBackClosesTheApp() {
        UserInfoRepository.getInstance().saveUsernameAndToken("user@example.org", "token")
        recent("local.md", System.currentTimeMillis() - 1000)
        recent("cloud.md", System.currentTimeMillis(), synced = true)
        val adapter = open()
        waitUntil { adapter.data.size == 3 }

        UserInfoRepository.getInstance().removeAll()
        EventBus.getDefault().post(LoginEvent(0))

        waitUntil { rows(adapter) == listOf("#" + app.getString(R.string.today), "local.md") }
        EventBus.getDefault().post(BackPressedEvent("RecentFilesFragment"))
        assertTrue(controller.get().isFinishing)
    }
}
