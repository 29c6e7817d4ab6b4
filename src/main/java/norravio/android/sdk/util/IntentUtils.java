package norravio.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents that hand a file or a mail to another app.
 */
public final class IntentUtils {

    /** Authority suffix of the FileProvider declared in AndroidManifest.xml (xml/file_paths). */
    public static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    private IntentUtils() {
    }

    /** Shares a local file through a content URI that the receiving app may read. */
    public static Intent makeSendFileIntent(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/markdown");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, file.getName());
    }

    /** A mail composer addressed to {@code to}; {@code attachment} is added when not null. */
    public static Intent makeSendMailIntent(String to, String subject, String text, Uri attachment) {
        Intent intent;
        if (attachment == null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
