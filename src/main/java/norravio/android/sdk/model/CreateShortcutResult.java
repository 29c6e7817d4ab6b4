/*
 * Holds the shortcut name from a create-shortcut result; it stays null until setShortcutName runs.
 */
package norravio.android.sdk.model;

public class CreateShortcutResult {
    private String shortcutName;

    public String getShortcutName() {
        return shortcutName;
    }

    public void setShortcutName(String shortcutName) {
        this.shortcutName = shortcutName;
    }
}
