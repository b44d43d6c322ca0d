// Stand-in for Google Play services' DriveApi (not served on Maven Central), working on the local
// Drive folder (see Drive). The create-file and open-file "screens" are DriveActivity.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveApi {

    /**
     * Contents of a Drive file: a new one is written to a hidden file in the Drive folder until the
     * create-file screen gives it its title.
     */
    public static class DriveContents {

        private final File file;
        private OutputStream output;

        DriveContents(File file) {
            this.file = file;
        }

        public OutputStream getOutputStream() {
            try {
                if (output == null) {
                    output = new FileOutputStream(file);
                }
                return output;
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        public InputStream getInputStream() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        File commit() {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Whatever was written stays.
            }
            return file;
        }
    }

    public static class DriveContentsResult implements Result {

        private final DriveContents contents;

        DriveContentsResult(DriveContents contents) {
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return new Status(contents != null);
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class CreateFileActivityBuilder {

        private MetadataChangeSet metadata;
        private DriveContents contents;

        public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
            this.metadata = metadata;
            return this;
        }

        public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
            this.contents = contents;
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            Intent intent = new Intent(client.getContext(), DriveActivity.class)
                    .putExtra(DriveActivity.EXTRA_CONTENTS, contents.commit().getAbsolutePath())
                    .putExtra(DriveActivity.EXTRA_TITLE, metadata.getTitle());
            return sender(client.getContext(), intent);
        }
    }

    public static class OpenFileActivityBuilder {

        private String[] mimeTypes = new String[0];

        public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
            this.mimeTypes = mimeTypes;
            return this;
        }

        public IntentSender build(GoogleApiClient client) {
            Intent intent = new Intent(client.getContext(), DriveActivity.class)
                    .putExtra(DriveActivity.EXTRA_MIME_TYPES, mimeTypes);
            return sender(client.getContext(), intent);
        }
    }

    private static IntentSender sender(Context context, Intent intent) {
        // Every builder yields the same PendingIntent (same component, request code 0), so
        // FLAG_UPDATE_CURRENT leaves it carrying the extras of the latest build.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        if (client.isConnected()) {
            contents = new DriveContents(new File(Drive.getFolder(client.getContext()), ".new-" + System.nanoTime()));
        }
        return new PendingResult<>(new DriveContentsResult(contents));
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
