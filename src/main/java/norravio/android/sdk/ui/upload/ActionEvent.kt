/*
 * Names an action that is posted over EventBus; the companion holds its two known values.
 */
package norravio.android.sdk.ui.upload

data class ActionEvent(val action: String) {
    companion object {
        const val ACTION_BACK = "back"
        const val ACTION_SAVE = "save"
    }
}
