/*
 * Robolectric tests of the FileUtil naming, cache-location and URI-resolution helpers, and of the
 * TimeUtils day boundaries. Each test calls the helpers directly and checks what they return; the
 * sharing test sends a cache file out through IntentUtils.makeSendFileIntent and resolves it back
 * through getFileByUri.
 */
package norravio.android.markdown.utils

import android.content.Intent
import android.net.Uri
import java.util.Calendar
import norravio.android.sdk.util.IntentUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {

    /**
     * A getter, so every access reads the application that is current at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun updateFileNameInsertsBeforeTheExtensionOnly() {
        // The suffix goes before the last dot only: "a.b.md" becomes "a.b（2）.md", while "README"
        // with no dot and ".hidden" whose only dot is first get it appended at the end.
        assertEquals("note（1）.md", FileUtil.updateFileName("note.md", "（1）"))
        assertEquals("a.b（2）.md", FileUtil.updateFileName("a.b.md", "（2）"))
        assertEquals("README（1）", FileUtil.updateFileName("README", "（1）"))
        assertEquals(".hidden（1）", FileUtil.updateFileName(".hidden", "（1）"))
    }

    @Test
    fun cloudCopiesLiveOneFolderPerHashOutsideTheDraftsFolder() {
        // The same file name under two different first arguments lands in two separate folders,
        // each a directory directly under getNorravioCacheDir.
        val one = FileUtil.getUniqueCacheFile("hash1", "a.md")
        val two = FileUtil.getUniqueCacheFile("hash2", "a.md")
        assertNotEquals(one.parentFile, two.parentFile)
        assertTrue(one.parentFile!!.isDirectory)
        assertEquals(FileUtil.getNorravioCacheDir(), one.parentFile!!.parentFile)
        // A plain cache file from getCacheFile lies outside that folder tree.
        val draft = FileUtil.getCacheFile("a.md")
        assertTrue(!draft.absolutePath.startsWith(FileUtil.getNorravioCacheDir().absolutePath))
    }

    @Test
    fun aSharedFileOpensBackFromItsContentUri() {
        norravio.android.markdown.ui.forgetFileProviderPaths()
        val file = FileUtil.getCacheFile("shared.md").apply { writeText("# shared") }
        // The result is a chooser: its EXTRA_INTENT holds the send intent, whose EXTRA_STREAM is a
        // content URI.
        val chooser = IntentUtils.makeSendFileIntent(app, file)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // A content URI without a file path is copied, so the editor gets a readable file.
        val opened = FileUtil.getFileByUri(app, uri)!!
        assertEquals("shared.md", opened.name)
        assertEquals("# shared", opened.readText())
        // A file URI resolves to the same File, and a null URI gives null.
        assertEquals(file, FileUtil.getFileByUri(app, Uri.fromFile(file)))
        assertNull(FileUtil.getFileByUri(app, null))
    }

    @Test
    fun dayBoundariesAreMidnights() {
        // Today's start formats as midnight, and rounding the current time down to the day gives
        // that same value.
        val today = TimeUtils.getTodayStartTime()
        assertEquals("00:00:00", TimeUtils.formatDate(today, "HH:mm:ss"))
        assertEquals(today, TimeUtils.accurateToDay(System.currentTimeMillis()))
        // Calendar.add moves by one calendar day, not by 24 hours, so yesterday's start plus one
        // day still equals today's start on a 23- or 25-hour day.
        val yesterday = Calendar.getInstance().apply { timeInMillis = TimeUtils.getYesterdayStartTime() }
        yesterday.add(Calendar.DAY_OF_MONTH, 1)
        assertEquals(today, yesterday.timeInMillis)
        val weekStart = Calendar.getInstance().apply { timeInMillis = TimeUtils.getWeekStartTime() }
        // The week starts on the Calendar's firstDayOfWeek, and today lies less than
        // 7*24*3600*1000 = 604,800,000 ms after that start.
        assertEquals(weekStart.firstDayOfWeek, weekStart.get(Calendar.DAY_OF_WEEK))
        assertTrue(weekStart.timeInMillis <= today && today - weekStart.timeInMillis < 7 * 24 * 3600 * 1000L)
    }
}
