/*
 * Opens the path from the "file" extra with an ACTION_VIEW intent, taking the MIME type from the
 * file's extension. It finishes in onStart, so only the opened app remains.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import com.selvalix.tools.log.FaLog;

import java.io.File;

public class QLViewFile extends Activity {
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("file");
        if (path != null) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String filename = path;
            String mimeType=null;
            String ext = null;
            // The text after the last dot is the extension. For "/sdcard/Song.MP3" it is "MP3",
            // lowercased to "mp3" for the MIME lookup, while ext keeps the original case for the
            // log. With no dot, both stay null and the intent carries no type.
            int dotPosition = filename.lastIndexOf(".");
            if (dotPosition != -1) {
                mimeType = myMime.getMimeTypeFromExtension(filename.substring(dotPosition + 1, filename.length()).toLowerCase());
                ext = filename.substring(dotPosition + 1, filename.length());
            }

            // A failure in startActivity, such as no app for the type, is swallowed; onStart still
            // finishes the activity.
            try {
                FaLog.debug("Opening file: {}, with mime: {}, with ext: {}", path, mimeType, ext);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
            }
        }		
	}	

    @Override
	protected void onStart() {
		super.onStart();
		finish();
	}
}
