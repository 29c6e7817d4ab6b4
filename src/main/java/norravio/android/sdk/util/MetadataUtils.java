/*
 * Reads names, types and child paths from Metadata; type checks compare the object type with the
 * two constants, so any other or null type is neither file nor directory.
 */
package norravio.android.sdk.util;

import norravio.android.sdk.model.Metadata;

public class MetadataUtils {
  public static final String FILE = "file";
  public static final String DIRECTORY = "directory";

  public static String getDisplayName(Metadata metadata) {
    Preconditions.checkNotNull(metadata);
    return getDisplayName(metadata.getPath());
  }

  /**
   * A path with no slash is returned whole, and "/a/b/" yields an empty name.
   */
  private static String getDisplayName(String path) {
    Preconditions.checkNotNull(path);
    return path.substring(path.lastIndexOf("/") + 1);
  }

  public static Boolean isFile(Metadata metadata) {
    Preconditions.checkNotNull(metadata);
    return FILE.equals(metadata.getObjectType());
  }

  public static Boolean isDirectory(Metadata metadata) {
    Preconditions.checkNotNull(metadata);
    return DIRECTORY.equals(metadata.getObjectType());
  }

  /**
   * Adds a separator only when missing: "/docs" plus "a.txt" gives "/docs/a.txt", and "/" gives
   * "/a.txt".
   */
  public static String getPath(Metadata metadata, String name) {
    String path = metadata.getPath();
    if (!(path.lastIndexOf("/") == path.length() - 1)) {
      path += "/";
    }
    return path + name;
  }
}
