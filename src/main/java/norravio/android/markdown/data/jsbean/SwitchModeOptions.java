/*
 * Carries the editor mode requested by a mode-switch call.
 */
package norravio.android.markdown.data.jsbean;

public class SwitchModeOptions {
    private String editorMode;

    public String getEditorMode() {
        return editorMode;
    }

    public void setEditorMode(String editorMode) {
        this.editorMode = editorMode;
    }

    /**
     * Only the exact string "edit" counts as edit mode; null, other text or different casing give
     * false.
     */
    public boolean isEditMode() {
        return "edit".equals(editorMode);
    }

    @Override
    public String toString() {
        return "SwitchModeOptions{" +
                "editorMode='" + editorMode + "}";
    }
}
