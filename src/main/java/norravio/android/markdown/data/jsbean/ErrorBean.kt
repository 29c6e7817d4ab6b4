/*
 * Nests an error code inside an inner error object; USER_CANCELED is one shared ready-made
 * instance.
 */
package norravio.android.markdown.data.jsbean

class ErrorBean(code: String) {
    var error: ErrorInner

    init {
        error = ErrorInner(code)
    }

    class ErrorInner(val code: String)

    companion object {
        val USER_CANCELED = ErrorBean("USER_CANCELED")
    }
}
