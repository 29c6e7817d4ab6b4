/*
 * Implements the Android account authenticator, using the Class passed at construction as the
 * login screen. addAccount always answers with an Intent for that screen. getAuthToken first
 * returns a token already cached in AccountManager, and otherwise answers with the same kind of
 * Intent. In both cases the screen receives the AccountAuthenticatorResponse in its extras and has
 * to report the outcome through it. confirmCredentials, editProperties and updateCredentials
 * return null, and hasFeatures reports false for any feature list.
 */
package norravio.android.sdk.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class NorravioAccountAuthenticator<T> extends AbstractAccountAuthenticator {
    private final Context cxt;
    /**
     * Component of every Intent built here; T is used only to type this Class.
     */
    private final Class<T> cls;

    public NorravioAccountAuthenticator(Context context, Class<T> clazz) {
        super(context);
        this.cxt = context;
        this.cls = clazz;
    }


    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] features, Bundle options) {
        // Because the Intent is returned under KEY_INTENT, AccountManager launches it itself.
        // IS_ADDING_NEW_ACCOUNT set to true marks this path apart from the re-login Intent that
        // getAuthToken builds.
        Intent i = new Intent(this.cxt, this.cls);

        i.putExtra("ACCOUNT_TYPE", accountType);
        i.putExtra("AUTH_TYPE", authTokenType);
        i.putExtra("IS_ADDING_NEW_ACCOUNT", true);
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, i);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * 获取授权凭证
     * <p>
     * 可以通过检测 AccountManager 中是否存在授权凭证 ，如果存在则直接返回授权凭证，否则通过传入新的 Intent 来跳转登录界面进行授权，
     * 授权完成后再返回授权凭证
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {

        // 检测出入的 authTokenType 类型是否在自己的处理范围
        if (!authTokenType.equals("Read only")
                && !authTokenType.equals("Full access")) {
            // Reached for any type other than "Read only" or "Full access". A null authTokenType
            // never gets here, because calling equals on it throws NullPointerException first. The
            // bundle carries only KEY_ERROR_MESSAGE, with no token and no Intent.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // 如果本地存在 AuthToken 可以直接返回数据
        AccountManager am = AccountManager.get(this.cxt);

        // peekAuthToken reads only the locally cached value and does not contact a server. It
        // yields null when nothing was stored for this account and type.
        String authToken = am.peekAuthToken(account, authTokenType);

        // 查看是否存在服务器授权令牌，如果存在则直接返回
        if (!TextUtils.isEmpty(authToken)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // 下面的内容在上面的条件为 false 才会执行
        final Intent i = new Intent(this.cxt, this.cls);
        // No cached token, so the caller gets this Intent to show the login screen. Unlike
        // addAccount, it does not set IS_ADDING_NEW_ACCOUNT, and ACCOUNT_NAME names the existing
        // account.
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        i.putExtra("ACCOUNT_TYPE", account.type);
        i.putExtra("AUTH_TYPE", authTokenType);
        i.putExtra("ACCOUNT_NAME", account.name);

        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, i);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if ("Full access".equals(authTokenType)) {
            return "Full access to an Norravio account";
        } else if ("Read only".equals(authTokenType)) {
            return "Read only access to an Norravio account";
        } else {
            // Unknown types get a label built from the type itself; e.g. "Sync" becomes "Sync
            // (Label)".
            return authTokenType + " (Label)";
        }
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
