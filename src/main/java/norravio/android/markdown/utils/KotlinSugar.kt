/*
 * Combines bit flags, so 0b01 with 0b10 gives 0b11.
 */
package norravio.android.markdown.utils

@Suppress("NOTHING_TO_INLINE")
infix inline fun Int.with(x: Int): Int {
    return this or x
}
