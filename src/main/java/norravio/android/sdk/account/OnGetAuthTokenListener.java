/*
 * Receives the start, token or failure message of a token fetch.
 */
package norravio.android.sdk.account;

public interface OnGetAuthTokenListener {

    void onGetAuthTokenStart();

    void onGetAuthTokenSucceed(String authToken);

    void onGetAuthTokenFailed(String message);
}
