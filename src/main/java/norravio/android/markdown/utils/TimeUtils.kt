package norravio.android.markdown.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates as the lists show them, and the day boundaries the recent-files headers group by
 * (all in the device's time zone).
 */
object TimeUtils {

    private const val READABLE_PATTERN = "yyyy-MM-dd HH:mm"

    @JvmStatic
    fun getReadableDate(date: Date): String = SimpleDateFormat(READABLE_PATTERN, Locale.getDefault()).format(date)

    @JvmStatic
    fun getReadableDate(millis: Long): String = getReadableDate(Date(millis))

    @JvmStatic
    fun formatDate(millis: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    /** Midnight at the start of the day holding [millis]. */
    @JvmStatic
    fun accurateToDay(millis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun getTodayStartTime(): Long = accurateToDay(System.currentTimeMillis())

    @JvmStatic
    fun getYesterdayStartTime(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getTodayStartTime()
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        return calendar.timeInMillis
    }

    /** Midnight at the start of this week (the locale's first day of the week). */
    @JvmStatic
    fun getWeekStartTime(): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = getTodayStartTime()
        val back = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.firstDayOfWeek + 7) % 7
        calendar.add(Calendar.DAY_OF_MONTH, -back)
        return calendar.timeInMillis
    }
}
