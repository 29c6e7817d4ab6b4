/*
 * String helpers for emptiness checks, readable file sizes, file-name validation, compact UUID
 * text and MD5 hex digests; each method is static and independent of the others.
 */
package norravio.android.sdk.util;

import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import norravio.android.sdk.internal.Base64Coder;

public final class StringUtils {

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static String readableFileSize(long bytes) {
        return humanReadableByteCount(bytes, false);
    }

    /**
     * Uses binary units by default: for 1536, exp is floor(log 1536 / log 1024) = 1, which gives
     * prefix K and "1.5 KB"; values below the unit, negatives included, print as plain bytes.
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean invalidFileName(String name) {
        // file name 不能包括以下字符
        String[] invalidTokens = new String[]{"\\\\", "/", ":", "?", "：", "？", "\"", "<", ">", "\\|", "\\*"};
        for (String str : invalidTokens) {
            // Each token is wrapped in a character class, so the doubled backslash and the escaped
            // pipe and star match those literal characters.
            if (name.matches(".*[" + str + "].*")) {
                return true;
            }
        }
        return false;
    }

    public static String uuidToString(UUID uuid) {
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        byte[] buffer = new byte[16];

        // Writes the high and then the low 64 bits big-endian into 16 bytes before
        // Base64Coder.encode.
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.putLong(msb);
        bb.putLong(lsb);

        return Base64Coder.encode(buffer);
    }

    public static String md5(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        byte[] digest = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            digest = md5.digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
        // Each byte is masked to 0-255 and padded to two lowercase hex digits, so 0x0A becomes
        // "0a" and the digest gives 32 characters; null, empty or failing input gives "".
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            int value = b & 0xFF;
            if (value < 0x10) {
                // 补零
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }
}
