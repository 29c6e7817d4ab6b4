package norravio.android.sdk.consts;

/**
 * Permission levels of a sandbox or path, as the server sends them; the same ids as
 * PermissionUtils.Permission.
 */
public final class PermissionConsts {
    public static final Integer NONE = 0;
    public static final Integer READ_ONLY = 1;
    public static final Integer WRITE_ONLY = 2;
    public static final Integer READ_WRITE = 3;
    public static final Integer MANAGE = 4;
    public static final Integer PREVIEW_ONLY = 5;
    public static final Integer PREVIEW_WRITE = 6;

    private PermissionConsts() {
    }
}
