/*
 * Process-wide holder for the Application, version name, user agent and welcome-ad text, filled by
 * init and setWelcomeAdContent and read through static getters. The plain getters return null
 * until their setter runs, while getApp throws instead, so callers that need resources fail fast.
 */
package norravio.android.sdk.util;

import android.app.Application;

public final class NorravioUtils {
  private static Application sApplication;
  private static String appUserAgent;
  private static String versionName;
  private static String welcomeAdTitle;
  private static String[] welcomeAdContent;

  /**
   * Throws even when reached through reflection, so the class stays a static-only holder.
   */
  private NorravioUtils() {
    throw new UnsupportedOperationException("u can't instantiate me...");
  }

  public static void init(Application app, String version, String agent) {
    sApplication = app;
    versionName = version;
    appUserAgent = agent;
  }

  public static String getVersionName() {
    return versionName;
  }

  public static String getAppUserAgent() {
    return appUserAgent;
  }

  public static Application getApp() {
    if (sApplication != null) return sApplication;
    throw new NullPointerException("u should init first");
  }

  public static void setWelcomeAdContent(String welcomeAdTitle, String... welcomeAdContent) {
    NorravioUtils.welcomeAdTitle = welcomeAdTitle;
    NorravioUtils.welcomeAdContent = welcomeAdContent;
  }

  public static String getWelcomeAdTitle() {
    return welcomeAdTitle;
  }

  public static String[] getWelcomeAdContent() {
    return welcomeAdContent;
  }
}
