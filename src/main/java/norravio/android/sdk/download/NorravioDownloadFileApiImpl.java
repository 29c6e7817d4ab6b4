/*
 * Builds the getFile URL from the base URL and the file coordinates, then runs one blocking OkHttp
 * call with the three client headers. A non-2xx answer becomes a ServerException through
 * errorDetailOf. A 2xx body is copied in 8 KiB chunks into dest, reporting the running total after
 * each chunk. A done flag decides whether dest is deleted once the streams are closed.
 */
package norravio.android.sdk.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.model.ErrorDetail;
import norravio.android.sdk.util.JsonWrapper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Streams mcmd/getFile into the destination file with the same headers and error mapping as the
 * Retrofit clients of ApiManager. A failed or interrupted download leaves no partial file.
 */
public class NorravioDownloadFileApiImpl implements NorravioDownloadFileApi {

    private final String baseUrl;
    private final String authToken;
    private final String acceptLanguage;
    private final String userAgent;
    private final OkHttpClient client = new OkHttpClient();

    public NorravioDownloadFileApiImpl(String baseUrl, String authToken, String acceptLanguage, String userAgent) {
        this.baseUrl = baseUrl;
        this.authToken = authToken;
        this.acceptLanguage = acceptLanguage;
        this.userAgent = userAgent;
    }

    @Override
    public void downloadFile(String sndId, String sndMagic, String path, String version, File dest,
                             DownloadProgressListener listener) throws IOException {
        HttpUrl url = HttpUrl.get(baseUrl).resolve("mcmd/getFile").newBuilder()
                .addQueryParameter("sndId", sndId)
                .addQueryParameter("sndMagic", sndMagic)
                .addQueryParameter("path", path)
                .addQueryParameter("version", version)
                .build();
        // OkHttp's header() rejects a null value, so all three strings must be set.
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", authToken)
                .header("Accept-Language", acceptLanguage)
                .header("User-Agent", userAgent)
                .build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful()) {
                throw new ServerException(errorDetailOf(response, body));
            }
            long contentLength = body.contentLength();
            // Set only after the loop reaches end of stream, so a read or write error, a
            // cancellation or an exception from the listener all leave it false.
            boolean done = false;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long bytesRead = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked between chunks, not during a blocked read. The chunk just read is
                    // dropped, and the InterruptedIOException reaches callers as an IOException.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    if (listener != null) {
                        // Totals grow by whatever each read returned. For example, 20000 bytes
                        // might be reported as 8192, 16384 and 20000, with contentLength -1 when
                        // the server sends no length.
                        listener.update(bytesRead, contentLength);
                    }
                }
                done = true;
            } finally {
                // The finally block runs after both streams are closed, and also when opening dest
                // fails.
                if (!done) {
                    dest.delete();
                }
            }
        }
    }

    private static ErrorDetail errorDetailOf(Response response, ResponseBody body) {
        ErrorDetail errorDetail = null;
        try {
            if (body != null) {
                errorDetail = JsonWrapper.fromJson(body.string(), ErrorDetail.class);
            }
        } catch (RuntimeException | IOException ignored) {
            // not a JSON error body: fall back to the HTTP status below
        }
        // A body with no error code falls back to the HTTP status, such as a code of "404" and its
        // status message, with an empty third field.
        if (errorDetail == null || errorDetail.getErrorCode() == null) {
            errorDetail = new ErrorDetail(response.code() + "", response.message(), "");
        }
        return errorDetail;
    }
}
