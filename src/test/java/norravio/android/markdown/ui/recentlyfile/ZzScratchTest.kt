package norravio.android.markdown.ui.recentlyfile

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import io.reactivex.disposables.Disposable
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.ui.files.resetLocalState
import norravio.android.markdown.utils.schedulers.SchedulerProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ZzScratchTest {
    @Test
    fun invalidation() {
        resetLocalState()
        val repo = RecentFilesRepository.getInstance()
        var bad = 0
        var d: Disposable? = null
        repeat(30) { i ->
            val e = FileEntity(File(RuntimeEnvironment.getApplication().filesDir, "x$i.md"))
            repo.saveRecentlyOpenedFile(e)
            Thread.sleep(200)
            var last = -1
            d = repo.allRecentlyOpenedFile.subscribeOn(SchedulerProvider.io()).subscribe { last = it.size }
            Thread.sleep(200)
            repo.removeRecentlyOpenedFile(e)
            d!!.dispose()
            d = repo.allRecentlyOpenedFile.subscribeOn(SchedulerProvider.io()).subscribe { last = it.size }
            Thread.sleep(700)
            if (last != 0) bad++
            d!!.dispose()
        }
        println("DEBUG bad=$bad")
    }
}
