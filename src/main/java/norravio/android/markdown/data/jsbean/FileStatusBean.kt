package norravio.android.markdown.data.jsbean

/**
 * The page's updateFileStatus report: {"status":"modified"|…}.
 */
class FileStatusBean {
    var status: String? = null
}
