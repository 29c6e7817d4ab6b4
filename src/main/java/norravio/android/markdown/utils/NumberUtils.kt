package norravio.android.markdown.utils

object NumberUtils {

    /** [part] as a percentage of [total]; 0 when the total is unknown (0 or less). */
    @JvmStatic
    fun getPercent(part: Long, total: Long): Double = if (total <= 0) 0.0 else part * 100.0 / total
}
