/*
 * Wraps AccountManager calls that store a new account with its token, read stored credentials,
 * remove accounts and fetch an auth token asynchronously. Token retrieval has two stages:
 * getNorravioAuthToken asks AccountManager for a future, and GetAuthTokenTask waits on it off the
 * main thread, then reports through OnGetAuthTokenListener. When several accounts of the type
 * exist, the helpers that look accounts up use the first one getAccountsByType returns.
 */
package norravio.android.sdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Helpers for accounts of type "norravio.android"; every lookup here uses that literal type.
 */
public class NorravioAccountUtils {

    /**
     * Tags that an AuthTokenResult carries so onPostExecute can choose the listener callback. The
     * switch there needs them to be compile-time constants.
     */
    private static final String RESULT_GET_AUTH_TOKEN_SUCCEED = "authtoken result succeed";
    private static final String RESULT_GET_AUTH_TOKEN_FAILED = "authtoken result failed";

    /**
     * Outcome of one background fetch: on success authToken is set and message is null, and on
     * failure the reverse. The message can still be null when the caught exception had none.
     */
    private static class AuthTokenResult {

        private final String result;
        private final String authToken;
        private final String message;

        AuthTokenResult(String result, String authToken, String message) {
            this.result = result;
            this.authToken = authToken;
            this.message = message;
        }

        public String getResult() {
            return result;
        }

        public String getAuthToken() {
            return authToken;
        }

        public String getMessage() {
            return message;
        }
    }


    /**
     * Only the first future given to execute is read. AsyncTask runs onPostExecute on the main
     * thread, so the listener's success and failure callbacks arrive there.
     */
    private static class GetAuthTokenTask extends AsyncTask<AccountManagerFuture<Bundle>, Void, AuthTokenResult> {
        OnGetAuthTokenListener listener;


        GetAuthTokenTask(OnGetAuthTokenListener listener) {
            this.listener = listener;
        }

        @Override
        protected AuthTokenResult doInBackground(AccountManagerFuture<Bundle>... accountManagerFuture) {
            try {
                // getResult blocks until the authenticator answers, which is why it runs in
                // doInBackground. If the bundle holds a login Intent instead of KEY_AUTHTOKEN,
                // failure is reported.
                Bundle authTokenBundle = accountManagerFuture[0].getResult();
                String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (authToken == null) {
                    return new AuthTokenResult(RESULT_GET_AUTH_TOKEN_FAILED, null, "no auth token");
                }
                return new AuthTokenResult(RESULT_GET_AUTH_TOKEN_SUCCEED, authToken, null);
            } catch (OperationCanceledException e1) {
                // All three checked failures end the same way, passing the exception's message on
                // to onGetAuthTokenFailed.
                return new AuthTokenResult(RESULT_GET_AUTH_TOKEN_FAILED, null, e1.getMessage());
            } catch (IOException e1) {
                return new AuthTokenResult(RESULT_GET_AUTH_TOKEN_FAILED, null, e1.getMessage());
            } catch (AuthenticatorException e1) {
                return new AuthTokenResult(RESULT_GET_AUTH_TOKEN_FAILED, null, e1.getMessage());
            }
        }

        @Override
        protected void onPostExecute(AuthTokenResult result) {
            super.onPostExecute(result);
            // doInBackground builds a result on every caught path, so each finished task fires
            // exactly one of the two listener callbacks.
            switch (result.getResult()) {
                case RESULT_GET_AUTH_TOKEN_SUCCEED:
                    listener.onGetAuthTokenSucceed(result.getAuthToken());
                    break;
                case RESULT_GET_AUTH_TOKEN_FAILED:
                    listener.onGetAuthTokenFailed(result.getMessage());
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Registers the account with no password and no user data, then caches the token under
     * authTokenType so a later peekAuthToken for the same account and type finds it. If the
     * account already exists, addAccountExplicitly returns false, which is ignored, and the token
     * is still stored. The returned Intent only carries name, type and token under the standard
     * AccountManager keys.
     */
    public static Intent addAccountToAccountManager(AccountManager accountManager,
                                                    String accountName,
                                                    String accountType,
                                                    String authTokenType,
                                                    String authToken) {
        final Account account = new Account(accountName, accountType);
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, authTokenType, authToken);

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        return intent;
    }

    /**
     * Returns null when no account of the type exists or when the first account has no password. A
     * SecurityException is printed and leaves all three values null, so that case also ends in
     * null at the password check. User name and server URI may still be null in a returned
     * AccountInfo.
     */
    public static AccountInfo getNorravioAccountInfo(AccountManager accountManager) {
        final Account[] accounts = accountManager.getAccountsByType("norravio.android");
        if (accounts.length == 0) {
            return null;
        } else {
            String url = null;
            String userName = null;
            String password = null;
            try {
                userName = accountManager.getUserData(accounts[0], "key.ACCOUNT_MANAGER_USER_NAME");
                password = accountManager.getPassword(accounts[0]);
                url = accountManager.getUserData(accounts[0], "key.ACCOUNT_MANAGER_SERVER_URI");
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(password)) {
                // return null directly, avoid the password is empty string.
                return null;
            }
            return new AccountInfo(accounts[0].name, userName, password, url);
        }
    }

    public static void getNorravioAuthToken(AccountManager am, String authTokenType, OnGetAuthTokenListener listener) {
        // onGetAuthTokenStart fires synchronously on the caller's thread, and so does the
        // no-account failure. Success or any other failure arrives later through GetAuthTokenTask.
        listener.onGetAuthTokenStart();
        // Try to authenticate Norravio account; with several, the first is used, as in
        // getNorravioAccountInfo.
        final Account[] accounts = am.getAccountsByType("norravio.android");
        if (accounts.length >= 1) {
            getNorravioAuthToken(am, accounts[0], authTokenType, listener);
        } else if (accounts.length <= 1) {
            // Reached only when the list is empty, since a length of one or more takes the branch
            // above.
            listener.onGetAuthTokenFailed("no have available account");
        }
    }

    public static void getNorravioAuthToken(AccountManager accountManager,
                                            Account account,
                                            String authTokenType,
                                            OnGetAuthTokenListener listener) {
        // With notifyAuthFailure false, no notification is posted when the user must log in. The
        // null callback leaves the returned future as the only way to read the result, and
        // GetAuthTokenTask blocks on it.
        final AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account,
                authTokenType, null, false, null, null);

        new GetAuthTokenTask(listener).execute(future);
    }

    public static void removeAccounts(AccountManager am) {
        Account[] accounts = am.getAccountsByType("norravio.android");
        for (Account account: accounts) {
            // Each removal is started asynchronously with no callback, so accounts may still be
            // present when this method returns.
            am.removeAccount(account, null, null);
        }
    }
}
