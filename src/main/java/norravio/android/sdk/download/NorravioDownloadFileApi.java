package norravio.android.sdk.download;

import java.io.File;
import java.io.IOException;

/**
 * Blocking download of one file version (mcmd/getFile) into dest.
 */
public interface NorravioDownloadFileApi {
    /**
     * @param version the version to fetch; null, "" or "null" means the newest one
     * @throws norravio.android.sdk.exception.ServerException for a non-2xx answer
     */
    void downloadFile(String sndId, String sndMagic, String path, String version, File dest,
                      DownloadProgressListener listener) throws IOException;
}
