/*
 * Holds the parsed success reply of a file-lock query; getLocked returns null if isLocked was
 * never set.
 */
package norravio.android.markdown.data.jsbean;

/**
 * res json: {"isLocked": true}
 **/
public class GetFileLockInfoCallbackSuccessResponse {
    private Boolean isLocked;

    public Boolean getLocked() {
        return isLocked;
    }

    public void setLocked(Boolean locked) {
        isLocked = locked;
    }
}
