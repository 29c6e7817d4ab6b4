package norravio.android.sdk.exception;

import java.io.IOException;

import norravio.android.sdk.model.ErrorDetail;

/**
 * A non-2xx server answer, carrying its ErrorDetail. An IOException so that OkHttp interceptors
 * may throw it and RxJava delivers it to onError.
 */
public class ServerException extends IOException {
    private final ErrorDetail errorDetail;

    public ServerException(ErrorDetail errorDetail) {
        super(errorDetail.getErrorCode() + ": " + errorDetail.getDetailMsg());
        this.errorDetail = errorDetail;
    }

    public String getErrorCode() {
        return errorDetail.getErrorCode();
    }

    public String getDetailMsg() {
        return errorDetail.getDetailMsg();
    }

    public String getPayload() {
        return errorDetail.getPayload();
    }
}
