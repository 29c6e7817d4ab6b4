/*
 * Converts between files, byte arrays and Base64 text with android.util.Base64. fileToBase64 reads
 * a whole file into memory through loadFile and encodes it, and base64ToFile decodes text into a
 * destination file. Both encoding paths use NO_WRAP, so their output has no line breaks.
 */
package norravio.android.sdk.internal;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64Coder {

    private static final String systemLineSeparator = System.getProperty("line.separator");
    private static final String TAG = "Base64Coder";

    /**
     * Reads in a loop because one read may return fewer bytes than asked. For a 10-byte file,
     * reads of 4 and then 6 move offset to 10 and stop. An empty file skips the loop and yields an
     * empty array.
     */
    private static byte[] loadFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            long length = file.length();

            if (length > Integer.MAX_VALUE) {
                Log.e(TAG, "loadFile: file is too large");
            }

            byte[] bytes = new byte[(int) length];
            int offset = 0;
            int numRead = 0; // 通过循环实现尽可能的读取完整的文件
            while (offset < bytes.length && (numRead = in.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Reached when the stream ends before the array is full, for example when the file
            // shrank after its length was taken.
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file " + file.getName());
            }

            return bytes;
        } finally {
            in.close();
        }
    }

    public static String fileToBase64(String filePath) throws IOException {
        return Base64.encodeToString(loadFile(new File(filePath)), Base64.NO_WRAP);
    }

    public static File base64ToFile(String base64Encoded, File dest) throws IOException {
        // Opening the stream creates or truncates dest before decoding starts, so a decode failure
        // still leaves dest empty.
        FileOutputStream os = new FileOutputStream(dest);
        try {
            os.write(Base64.decode(base64Encoded, Base64.DEFAULT));
        } finally {
            os.close();
        }
        return dest;
    }

    public static String encode(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    public static String decode(byte[] input) {
        return new String(Base64.decode(input, Base64.NO_WRAP));
    }
}
