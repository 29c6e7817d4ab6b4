package norravio.android.markdown.data.jsbean

/**
 * The page's saveFile request: {"source":"manual"|"native:saveFile","data":"<Base64 text>"}.
 */
class SaveFileBean {
    var source: String? = null
    var data: String? = null
}
