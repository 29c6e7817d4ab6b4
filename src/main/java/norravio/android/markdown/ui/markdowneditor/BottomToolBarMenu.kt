package norravio.android.markdown.ui.markdowneditor

import androidx.annotation.DrawableRes

/**
 * One item of the editor's quick-input bar: the snippet it inserts and its icon.
 */
data class BottomToolBarMenu(val content: String, @DrawableRes val iconResources: Int)
