package norravio.android.sdk.account;

/**
 * A system account of type "norravio.android" as read by NorravioAccountUtils: the account's
 * password slot carries the auth token.
 */
public class AccountInfo {
    private final String accountName;
    private final String userName;
    private final String authToken;
    private final String serverPath;

    public AccountInfo(String accountName, String userName, String authToken, String serverPath) {
        this.accountName = accountName;
        this.userName = userName;
        this.authToken = authToken;
        this.serverPath = serverPath;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getServerPath() {
        return serverPath;
    }
}
