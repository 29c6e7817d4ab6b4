/*
 * Holds the three strings of a server error answer read-only: the full constructor sets them, the
 * empty one leaves all three null, and only the getters expose them.
 */
package norravio.android.sdk.model;

/**
 * The error body of a non-2xx server answer: {"errorCode":..,"detailMsg":..,"payload":..}.
 */
public class ErrorDetail {
    private String errorCode;
    private String detailMsg;
    private String payload;

    public ErrorDetail() {
    }

    public ErrorDetail(String errorCode, String detailMsg, String payload) {
        this.errorCode = errorCode;
        this.detailMsg = detailMsg;
        this.payload = payload;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDetailMsg() {
        return detailMsg;
    }

    public String getPayload() {
        return payload;
    }
}
