package norravio.android.markdown.data

import io.reactivex.subscribers.TestSubscriber
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import norravio.android.markdown.data.bean.FileEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The recent-files list as the app reaches it: RecentFilesRepository over the database App
 * builds, through the checked-in FilesDao_Impl.
 */
@RunWith(RobolectricTestRunner::class)
class RecentFilesRepositoryTest {

    private val dir = File(RuntimeEnvironment.getApplication().filesDir, UUID.randomUUID().toString())
    private val repository = RecentFilesRepository.getInstance()

    @Test
    fun theListIsNewestFirstAndEmitsAgainOnEveryChange() {
        val a = FileEntity(File(dir, "a.md"))
        val b = FileEntity(File(dir, "b.md"))
        val names: TestSubscriber<List<String>> = repository.allRecentlyOpenedFile
            .map { list -> list.filter { it.absolutePath.startsWith(dir.absolutePath) }.map { it.name } }
            .test()
        awaitLast(names, listOf())

        repository.saveRecentlyOpenedFile(a)
        awaitLast(names, listOf("a.md"))
        Thread.sleep(20)
        repository.saveRecentlyOpenedFile(b)
        awaitLast(names, listOf("b.md", "a.md"))

        // Saving the same path again replaces its row (one row, newest data, moved to the top).
        Thread.sleep(20)
        a.summary = "first line"
        repository.saveRecentlyOpenedFile(a)
        awaitLast(names, listOf("a.md", "b.md"))
        assertEquals("first line", offMain { repository.findRecentlyOpenedFile(a.absolutePath) }!!.summary)

        repository.removeRecentlyOpenedFile(b)
        awaitLast(names, listOf("a.md"))
        assertNull(offMain { repository.findRecentlyOpenedFile(b.absolutePath) })
        repository.removeRecentlyOpenedFile(a)
        awaitLast(names, listOf())
        names.dispose()
    }

    private fun awaitLast(subscriber: TestSubscriber<List<String>>, expected: List<String>) {
        val end = System.currentTimeMillis() + 5000
        while (subscriber.values().lastOrNull() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        assertEquals(expected, subscriber.values().lastOrNull())
    }

    /** The DAO refuses blocking queries on the main thread, as it does in the app. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit<T> { block() }.get()
}
