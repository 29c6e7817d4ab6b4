/*
 * Wraps one path string, checked by Preconditions.checkNotNull and never reassigned.
 */
package norravio.android.sdk.model;

import norravio.android.sdk.util.Preconditions;

public class PathInternal {
    private final String path;

    public PathInternal(String path) {
        this.path = Preconditions.checkNotNull(path);
    }
}
