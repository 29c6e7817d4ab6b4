/*
 * Keeps login credentials and user settings in one private SharedPreferences file. init must run
 * once with a Context before getInstance, which throws otherwise. Every setter writes with apply.
 * Every getter passes a default for a missing key, so values read before the first save come back
 * as "", false, null, or true for auto upload.
 */
package norravio.android.markdown.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import norravio.android.sdk.model.UserInfo;
import norravio.android.sdk.util.JsonWrapper;
import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.StringUtils;

public class UserInfoRepository {

    /**
     * Set only by the first init call; later init calls leave the existing instance unchanged.
     */
    private static UserInfoRepository instance = null;

    private SharedPreferences mSharedPreferences;

    private static final String SP_NAME = "preference.USER_INFO";

    private static final String KEY_USERNAME = "key.USERNAME";
    private static final String KEY_TOKEN = "key.TOKEN";
    private static final String KEY_MACHINE_NAME = "key.MACHINE_NAME";
    private static final String KEY_BASE_URL = "key.BASE_URL";
    private static final String KEY_USER_INFO = "key.USER_INFO";
    private static final String KEY_SAVE_FILE_PATH = "key.SAVE_FILE_PATH";
    private static final String KEY_AUTO_UPLOAD = "key.AUTO_UPLOAD";
    private static final String KEY_ONLY_WIFI = "key.ONLY_WIFI";
    private static final String KEY_USE_FLASH = "key.FLASH_MODE";
    private static final String KEY_WEB_URL = "key.WEB_URL";
    private static final String KEY_NIGHT_MODE = "key.NIGHT_MODE";
    private static final String KEY_ALSO_SAVE_LOCAL = "key.ALSO_SAVE_LOCAL";
    private static final String KEY_HAS_SHOWN_SAMPLE = "key.HAS_SHOWN_SAMPLE";

    public static void init(Context context) {
        if (instance == null) {
            // The application Context is kept instead of the caller's, so the long-lived singleton
            // does not hold on to an Activity.
            instance = new UserInfoRepository(context.getApplicationContext());
        }
    }

    public static UserInfoRepository getInstance() {
        if (instance == null) {
            throw new RuntimeException("You need init UserInfoRepository first!");
        }
        return instance;
    }

    public boolean needLogin() {
        // True when either value is empty. This includes a fresh install, where both getters fall
        // back to "".
        return getUsername().isEmpty() || getToken().isEmpty();
    }

    private UserInfoRepository(Context context) {
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each argument must be non-empty, or Preconditions throws before anything is written. Every
     * successful call also stores a newly generated random machine name, replacing the previous
     * one.
     */
    public void saveUsernameAndToken(String username, String token) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(username));
        Preconditions.checkArgument(StringUtils.isNotEmpty(token));
        saveUsername(username);
        saveToken(token);
        saveMachineName(StringUtils.uuidToString(UUID.randomUUID()));
    }

    private void saveUsername(String username) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        mSharedPreferences.edit().putString(KEY_USERNAME, username).apply();
    }

    public String getUsername() {
        return mSharedPreferences.getString(KEY_USERNAME, "");
    }

    private void saveToken(String token) {
        mSharedPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return mSharedPreferences.getString(KEY_TOKEN, "");
    }

    private void saveMachineName(String machineName) {
        Preconditions.checkNotNull(machineName);
        mSharedPreferences.edit().putString(KEY_MACHINE_NAME, machineName).apply();
    }

    public String getMachineName() {
        return mSharedPreferences.getString(KEY_MACHINE_NAME, "");
    }

    public void saveBaseUrl(String baseUrl) {
        mSharedPreferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public String getBaseUrl() {
        // When no base URL has been saved, a fixed default address is returned instead of "".
        return mSharedPreferences.getString(KEY_BASE_URL, "https://app.jianguoyun.com");
    }

    public void saveUserInfo(UserInfo userInfo) {
        Preconditions.checkNotNull(userInfo);
        // UserInfo is stored as a single JSON string and rebuilt by getUserInfo through the same
        // JsonWrapper.
        String userInfoStr = JsonWrapper.toJson(userInfo);
        mSharedPreferences.edit().putString(KEY_USER_INFO, userInfoStr).apply();
    }

    public UserInfo getUserInfo() {
        String userInfoStr = mSharedPreferences.getString(KEY_USER_INFO, "");
        // An empty string means nothing was saved, and the method returns null instead of parsing.
        if (!userInfoStr.equals("")) {
            return JsonWrapper.fromJson(userInfoStr, UserInfo.class);
        }
        return null;
    }

    public void saveFilePath(String sdCardPath) {
        mSharedPreferences.edit().putString(KEY_SAVE_FILE_PATH, sdCardPath).apply();
    }

    public void removeFilePath() {
        // After removal, getFilePath falls back to "".
        mSharedPreferences.edit().remove(KEY_SAVE_FILE_PATH).apply();
    }

    public String getFilePath() {
        return mSharedPreferences.getString(KEY_SAVE_FILE_PATH, "");
    }

    public void saveAutoUpload(boolean status) {
        mSharedPreferences.edit().putBoolean(KEY_AUTO_UPLOAD, status).apply();
    }

    public boolean isAutoUpload() {
        // Defaults to true, unlike every other flag here, which defaults to false.
        return mSharedPreferences.getBoolean(KEY_AUTO_UPLOAD, true);
    }

    public void saveOnlyWiFi(boolean status) {
        mSharedPreferences.edit().putBoolean(KEY_ONLY_WIFI, status).apply();
    }

    public boolean isOnlyWiFi() {
        return mSharedPreferences.getBoolean(KEY_ONLY_WIFI, false);
    }

    public void saveUseFlash(boolean status) {
        mSharedPreferences.edit().putBoolean(KEY_USE_FLASH, status).apply();
    }

    public boolean isUseFlash() {
        return mSharedPreferences.getBoolean(KEY_USE_FLASH, false);
    }

    public void saveWebURL(String webURL) {
        mSharedPreferences.edit().putString(KEY_WEB_URL, webURL).apply();
    }

    public String getWebURL() {
        // The default is null rather than "", so callers must handle a missing web URL as null.
        return mSharedPreferences.getString(KEY_WEB_URL, null);
    }

    public void setAlsoSaveLocal(boolean alsoSaveLocal) {
        mSharedPreferences.edit().putBoolean(KEY_ALSO_SAVE_LOCAL, alsoSaveLocal).apply();
    }

    public boolean isAlsoSaveLocal() {
        return mSharedPreferences.getBoolean(KEY_ALSO_SAVE_LOCAL, false);
    }

    public void setNightMode(boolean nightMode) {
        mSharedPreferences.edit().putBoolean(KEY_NIGHT_MODE, nightMode).apply();
    }

    public boolean isNightMode() {
        return mSharedPreferences.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void removeAll() {
        // Clears every key in the file, credentials included, so needLogin returns true afterwards
        // and every getter returns its default again.
        mSharedPreferences.edit().clear().apply();
    }

    public void setHasShownSamples(boolean shown) {
        mSharedPreferences.edit().putBoolean(KEY_HAS_SHOWN_SAMPLE, shown).apply();
    }

    public boolean hasShownSamples() {
        return mSharedPreferences.getBoolean(KEY_HAS_SHOWN_SAMPLE, false);
    }
}
