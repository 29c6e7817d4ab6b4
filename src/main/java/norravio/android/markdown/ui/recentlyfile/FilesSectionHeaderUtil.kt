package norravio.android.markdown.ui.recentlyfile

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import norravio.android.markdown.App
import norravio.android.markdown.R
import norravio.android.markdown.data.RecentFilesRepository
import norravio.android.markdown.data.UserInfoRepository
import norravio.android.markdown.data.bean.FileEntity
import norravio.android.markdown.utils.TimeUtils

object FilesSectionHeaderUtil {
    /**
     * Convert unix timestamp to human readable formatted string
     *
     * @param date: unix timestamp (in millisecond)
     */
    private fun getReadableDate(date: Long): String {
        // Order matters: today and yesterday come first (yesterday may lie before this week's
        // start), then anything before this week's start gets a formatted date, with the year
        // left out when it is this year, and the rest of this week the weekday name.
        return if (TimeUtils.getTodayStartTime() <= date) {
            App.context!!.getString(R.string.today)
        } else if (TimeUtils.getYesterdayStartTime() <= date) {
            App.context!!.getString(R.string.yesterday)
        } else if (TimeUtils.getWeekStartTime() > date) {
            SimpleDateFormat(App.context!!.getString(
                if (isSameYear(date)) R.string.simple_title_format else R.string.common_document_list_group_title_format),
                Locale.getDefault()).format(date)
        } else {
            // Within this week but before yesterday, the header is the weekday name in the default
            // locale.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date
            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        }
    }

    /**
     * Check whether two timestamps fall on the same day; a former of 0 means there is none.
     */
    private fun isSameDay(date: Long, former: Long): Boolean {
        // A former of 0 stands for "no previous entity", so the first kept entity always starts a
        // new day.
        return former != 0L && TimeUtils.accurateToDay(date) == TimeUtils.accurateToDay(former)
    }

    /**
     * Check if given unix timestamp is in this year.
     *
     * @param date: unix timestamp (in millisecond)
     */
    private fun isSameYear(date: Long): Boolean {
        val calendar = Calendar.getInstance()
        val thisYear = calendar[Calendar.YEAR]
        calendar.timeInMillis = date
        return thisYear == calendar[Calendar.YEAR]
    }

    /**
     * group files by date
     */
    fun sortAndGroupFiles(files: MutableList<FileEntity>,
                          needSort: Boolean = true): MutableList<RecentFilesSection> {
        // Newest first keeps same-day entities next to each other. Grouping only compares with the
        // previous entity, so unsorted input with needSort false can repeat a day's header.
        if (needSort && files.size > 1) {
            files.sortByDescending { it.lastOpenTime.time }
        }
        val list = mutableListOf<RecentFilesSection>()
        // open time of the last entity added to the list
        var previousTime = 0L
        for (i in files.indices) {
            // While login is needed, synced entries are dropped from the repository and skipped.
            // previousTime is left as it was.
            if (files[i].isSynced && UserInfoRepository.getInstance().needLogin()) {
                RecentFilesRepository.getInstance().removeRecentlyOpenedFile(files[i])
                continue
            }

            if (isSameDay(files[i].lastOpenTime.time, previousTime)) {
                list.add(
                    RecentFilesSection(
                        files[i]
                    )
                )
            } else {
                // A new day gets its header row first, then the entity row.
                list.add(
                    RecentFilesSection(true,
                        getReadableDate(files[i].lastOpenTime.time)
                    )
                )
                list.add(
                    RecentFilesSection(
                        files[i]
                    )
                )
            }
            previousTime = files[i].lastOpenTime.time
        }
        return list
    }
}
