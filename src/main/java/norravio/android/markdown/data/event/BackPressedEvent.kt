/*
 * Carries the name of the fragment that was current when back was pressed.
 */
package norravio.android.markdown.data.event

data class BackPressedEvent(val currentFragmentName: String)
