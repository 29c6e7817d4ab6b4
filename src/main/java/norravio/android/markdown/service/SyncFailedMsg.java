/*
 * Describes a failed sync through one of the code constants below; errorCode stays NONE until a
 * caller sets a failure code.
 */
package norravio.android.markdown.service;

public class SyncFailedMsg {
    public String errorCode = NONE;

    public static final String NO_NETWORK = "NoNetwork";
    public static final String STORAGE_SPACE_EXHAUSTED = "StorageSpaceExhausted";
    public static final String TRAFFIC_RATE_EXHAUSTED = "TrafficRateExhausted";
    public static final String NONE = "";
}
