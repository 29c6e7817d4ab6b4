/*
 * Maps numeric permission ids to the Permission enum, answers read and write questions about each
 * level and turns a level into a localized label. Ids go through fromId, then readablePermission
 * tests the enum's predicates in a fixed order to pick a string resource from the application
 * context.
 */
package norravio.android.sdk.util;

import android.content.Context;

import norravio.android.sdk.R;
import norravio.android.sdk.consts.PermissionConsts;

public class PermissionUtils {
  /**
   * This static initializer calls getApp, so loading this class before NorravioUtils.init fails
   * with getApp's exception.
   */
  private static Context context = NorravioUtils.getApp();

  /**
   * Order matters: MANAGE is caught by the first branch and labelled read-write, while NONE and
   * PREVIEW_WRITE match no branch and get an empty string.
   */
  public static String readablePermission(Permission perm) {
    Context context = NorravioUtils.getApp();
    if (perm.isReadableAndWritable()) {
      return context.getString(R.string.permission_read_write);
    } else if (perm.isReadOnly()) {
      return context.getString(R.string.permission_read_only);
    } else if (perm.isWriteOnly()) {
      return context.getString(R.string.permission_write_only);
    } else if (perm.isPreviewOnly()) {
      return context.getString(R.string.permission_preview_only);
    } else {
      return ""; // 默认情况
    }
  }

  /**
   * Ids outside 0 to 6 throw from fromId before any lookup.
   */
  public static String readablePermission(int value) {
    return readablePermission(Permission.fromId(value));
  }

  /**
   * Accepts only the seven PermissionConsts values and returns the same Integer so it can be used
   * inline; a null or any other value fails the preconditions.
   */
  public static Integer checkPermission(Integer value) {
    Preconditions.checkNotNull(value);
    Preconditions.checkArgument(
        PermissionConsts.NONE.equals(value)
            || PermissionConsts.READ_ONLY.equals(value)
            || PermissionConsts.WRITE_ONLY.equals(value)
            || PermissionConsts.READ_WRITE.equals(value)
            || PermissionConsts.MANAGE.equals(value)
            || PermissionConsts.PREVIEW_ONLY.equals(value)
            || PermissionConsts.PREVIEW_WRITE.equals(value));
    return value;
  }

  public enum Permission {
    NONE(0),
    READ_ONLY(1),
    WRITE_ONLY(2),
    READ_WRITE(3),
    MANAGE(4),
    PREVIEW_ONLY(5),
    PREVIEW_WRITE(6);

    /**
     * Matches the case label in fromId, so fromId(p.getId()) returns p for every constant.
     */
    private final int id_;

    Permission(int id) {
      id_ = id;
    }

    public static Permission fromId(int id) {
      switch (id) {
        case 0:
          return NONE;
        case 1:
          return READ_ONLY;
        case 2:
          return WRITE_ONLY;
        case 3:
          return READ_WRITE;
        case 4:
          return MANAGE;
        case 5:
          return PREVIEW_ONLY;
        case 6:
          return PREVIEW_WRITE;
        default:
          throw new IllegalArgumentException("unknown id " + id);
      }
    }

    public int getId() {
      return id_;
    }

    /**
     * Neither preview level counts as readable here; isReadableOrPreviewOnly adds PREVIEW_ONLY
     * back.
     */
    public boolean isReadable() {
      return this == READ_ONLY || this == READ_WRITE || this == MANAGE;
    }

    public boolean isWriteOnly() {
      return this == WRITE_ONLY;
    }

    public boolean isReadOnly() {
      return this == READ_ONLY;
    }

    /**
     * PREVIEW_WRITE counts as writable but not readable, so it passes this check and fails
     * isReadable.
     */
    public boolean isWritable() {
      return this == READ_WRITE || this == MANAGE || this == WRITE_ONLY || this == PREVIEW_WRITE;
    }

    public boolean isReadableAndWritable() {
      return this == READ_WRITE || this == MANAGE;
    }

    public boolean isNoRight() {
      return this == NONE;
    }

    public boolean isPreviewOnly() {
      return this == PREVIEW_ONLY;
    }

    public boolean isNoRightOrPreviewOnly() {
      return isNoRight() || isPreviewOnly();
    }

    public boolean isWriteOnlyOrPreviewOnly() {
      return isWriteOnly() || isPreviewOnly();
    }

    public boolean isReadOnlyOrPreviewOnly() {
      return isReadOnly() || isPreviewOnly();
    }

    public boolean isReadableOrPreviewOnly() {
      return isReadable() || isPreviewOnly();
    }
  }
}
