package norravio.android.sdk.download;

/**
 * Told on the downloading thread as bytes arrive. contentLength is -1 when the server sends none.
 */
public interface DownloadProgressListener {
    void update(long bytesRead, long contentLength);
}
