// Stand-in for Google Play services' DriveFile (not served on Maven Central): a file of the local
// Drive folder (see Drive), opened for reading.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * Ignores the mode and reports progress once, as complete, before returning, unlike Drive,
     * which reports it during the download.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        boolean readable = client.isConnected() && file.isFile();
        if (readable && listener != null) {
            listener.onProgress(file.length(), file.length());
        }
        return new PendingResult<>(new DriveApi.DriveContentsResult(readable ? new DriveApi.DriveContents(file) : null));
    }
}
