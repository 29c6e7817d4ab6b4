/*
 * Holds a user name and a password, each stored as one-line Base64 of its default-charset bytes;
 * for example "ab" becomes YWI=.
 */
package norravio.android.sdk.model;

import norravio.android.sdk.internal.Base64Coder;

public class TfSmsBody {
    private String userName;
    private String password;

    public TfSmsBody(String userName, String password) {
        this.userName = Base64Coder.encode(userName.getBytes());
        this.password = Base64Coder.encode(password.getBytes());
    }
}
