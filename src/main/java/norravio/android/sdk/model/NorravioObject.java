/*
 * Pairs a path with a long version, both set once in the constructor.
 */
package norravio.android.sdk.model;

public class NorravioObject {
    private String path;
    private long version;

    public NorravioObject(String path, long version) {
        this.path = path;
        this.version = version;
    }
}
