/*
 * Encodes a sandbox's id and magic value as lowercase hexadecimal through Long.toHexString, taking
 * either the Sandbox or the raw Long.
 */
package norravio.android.sdk.util;

import norravio.android.sdk.model.Sandbox;

public class SandboxUtils {
  private SandboxUtils() {
    throw new AssertionError();
  }

  public static String encodeSandboxId(Sandbox sandbox) {
    Preconditions.checkNotNull(sandbox);
    return encodeSandboxId(sandbox.getSandboxId());
  }

  public static String encodeSandboxId(Long sandboxId) {
    Preconditions.checkNotNull(sandboxId);
    // Negative values print as two's complement, so -1 gives "ffffffffffffffff" and 255 gives
    // "ff".
    return Long.toHexString(sandboxId);
  }

  public static String encodeMagic(Sandbox sandbox) {
    Preconditions.checkNotNull(sandbox);
    return encodeMagic(sandbox.getMagic());
  }

  public static String encodeMagic(Long magic) {
    Preconditions.checkNotNull(magic);
    return Long.toHexString(magic);
  }
}
