/*
 * Wraps one destination path, checked by Preconditions.checkNotNull and fixed at construction,
 * with no accessor.
 */
package norravio.android.sdk.model;

import norravio.android.sdk.util.Preconditions;

public class DestPathBody {
    private final String destPath;

    public DestPathBody(String destPath) {
        this.destPath = Preconditions.checkNotNull(destPath);
    }
}
