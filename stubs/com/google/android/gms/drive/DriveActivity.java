// Stand-in for the Google Drive app's create-file and open-file screens, which DriveApi's activity
// builders lead to (see Drive). Create: the new contents are saved in the local Drive folder under
// their title. Open: the folder's files of the asked MIME types are listed and the picked one is
// returned in the "response_drive_id" extra.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DriveActivity extends Activity {

    static final String EXTRA_CONTENTS = "contents";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MIME_TYPES = "mimeTypes";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = Drive.getFolder(this);

        String contents = getIntent().getStringExtra(EXTRA_CONTENTS);
        if (contents != null) {
            boolean saved = new File(contents).renameTo(new File(folder, new File(getIntent().getStringExtra(EXTRA_TITLE)).getName()));
            setResult(saved ? RESULT_OK : RESULT_CANCELED);
            finish();
            return;
        }

        // A MIME type such as "application/zip" matches the files named *.zip.
        String[] mimeTypes = getIntent().getStringArrayExtra(EXTRA_MIME_TYPES);
        final List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                for (String mime : mimeTypes) {
                    if (f.isFile() && f.getName().endsWith("." + mime.substring(mime.indexOf('/') + 1))) {
                        files.add(f);
                        break;
                    }
                }
            }
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }

        new AlertDialog.Builder(this)
                .setTitle("Google Drive")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(files.get(which).getAbsolutePath())));
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
