// Stand-in for the shrunk file-chooser dialog builder com.a.a.a.a.a_2 (a library not served on Maven
// Central). A small working replacement: a(Activity) and a(String) set the activity and the folder,
// a(a_3) the listener, a() builds a dialog listing the folder's subfolders ("../" first to go up)
// and files, b() shows it; picking a folder lists that one, picking a file hands its path and File
// to the listener.
package com.a.a.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {

    public interface a_3 {
        void a(String path, File pathFile);
    }

    private Activity activity;
    private File folder;
    private a_3 listener;
    private AlertDialog dialog;

    public a_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public a_2 a(String initialPath) {
        this.folder = new File(initialPath);
        return this;
    }

    public a_2 a(a_3 listener) {
        this.listener = listener;
        return this;
    }

    public a_2 a() {
        final List<File> files = new ArrayList<>();
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
        }
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isDirectory()) {
                    files.add(f);
                }
            }
            for (File f : all) {
                if (f.isFile()) {
                    files.add(f);
                }
            }
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            File f = files.get(i);
            names[i] = f.equals(folder.getParentFile()) ? "../" : f.isDirectory() ? f.getName() + "/" : f.getName();
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (files.get(which).isDirectory()) {
                            folder = files.get(which);
                            a().b();
                        } else {
                            listener.a(files.get(which).getAbsolutePath(), files.get(which));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return this;
    }

    public a_2 b() {
        dialog.show();
        return this;
    }
}
