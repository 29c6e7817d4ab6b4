package norravio.android.markdown.data.jsbean

/**
 * Reply to the page's readFile: {"data":"<Base64 of the UTF-8 text>"}.
 */
class ReadFileBean {
    var data: String? = null
}
