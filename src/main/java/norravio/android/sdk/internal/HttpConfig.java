package norravio.android.sdk.internal;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.Locale;

import norravio.android.sdk.util.NorravioUtils;

/**
 * The header values every API client sends.
 */
public class HttpConfig {

    private HttpConfig() {
    }

    /**
     * The app's language as a language tag, e.g. "zh-CN" or "en-US".
     */
    public static String getAcceptLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * App name and version, then the Android release and device model (ASCII only, as HTTP
     * headers need).
     */
    public static String getUserAgent() {
        String version = NorravioUtils.getVersionName();
        String ua = "NorravioMarkdown/" + (version == null ? "0" : version)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        return ua.replaceAll("[^\\x20-\\x7e]", "?");
    }

    /**
     * The whole Authorization value: Base64 (no wrap) of "username:machineName:token" in UTF-8.
     * The server takes token and machine name from the right, so a user name may hold ':'.
     */
    public static String getAuthorization(String username, String machineName, String token) {
        String credential = username + ":" + machineName + ":" + token;
        return Base64Coder.encode(credential.getBytes(Charset.forName("UTF-8")));
    }
}
