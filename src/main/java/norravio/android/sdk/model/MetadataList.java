package norravio.android.sdk.model;

import java.util.List;

/**
 * One page of a folder listing. While isTruncated holds, the next page is asked with this etag
 * and the last entry's name as marker.
 */
public class MetadataList {
    private String etag;
    private List<Metadata> contents;
    private boolean isTruncated;

    public String getEtag() {
        return etag;
    }

    public List<Metadata> getContents() {
        return contents;
    }

    public boolean isTruncated() {
        return isTruncated;
    }
}
