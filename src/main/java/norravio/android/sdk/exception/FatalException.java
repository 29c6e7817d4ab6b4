package norravio.android.sdk.exception;

/**
 * Marks an error that should never happen (e.g. a malformed JSON ticket or a missing charset).
 */
public class FatalException extends RuntimeException {
    public FatalException(Throwable cause) {
        super(cause);
    }
}
