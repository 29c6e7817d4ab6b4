package norravio.android.markdown;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.12";
  public static final int VERSION_CODE = 17;
  public static final String APPLICATION_ID = "norravio.android.markdown";
  public static final String FLAVOR = "YingYongBao";
  public static final String EDIT_RES_VERSION = "1.1.0";
}
