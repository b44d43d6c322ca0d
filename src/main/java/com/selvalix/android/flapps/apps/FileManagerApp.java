/*
 * Hosts a floating file manager built on FileBrowser. It hands picked files to other floating
 * apps, to the package installer or to a generic viewer. getView loads three flags from the
 * "General" preferences, picks a start folder and builds the browser with a listener. The context
 * menu then drives that same browser and rewrites the flags, saving each change back to
 * preferences at once. Directory changes flow back through the listener into currentPath, which
 * getCurrentDescription returns, and, when enabled, into the saved FILEMGR_PATH; getView must run
 * before processContextMenu, because the menu acts on the browser it creates.
 */
package com.selvalix.android.flapps.apps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.activities.QLViewFile;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.apps.dialogs.YesNoDialog;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowser;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowserListener;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.io.File;

public class FileManagerApp extends AppWindowBase {

    /**
     * Last directory reported by the browser. It stays null until the first onDirectoryChanged
     * call, so getCurrentDescription returns null before then.
     */
    private String currentPath = null;
    /**
     * These field defaults are overwritten by the preference values that getView loads.
     */
    private boolean rememberPath = true;
    private boolean openAnyFile = false;
    private FileBrowser browser = null;
    private boolean showHidden = true;

    @Override
    public WindowMenu getContextMenu() {

        // Type 6 items jump to a location and type 7 items are checkable toggles.
        // processContextMenu tells them apart by type first, then by the extra value.
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_root)).setExtra(0));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_sdcard)).setExtra(1));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_downloads)).setExtra(2));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_movies)).setExtra(3));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_music)).setExtra(4));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_pictures)).setExtra(5));

        // Toggle extras do not follow menu order: remember path is 0, show hidden is 2 and open
        // any file is 1. processContextMenu matches on these numbers, so both places must change
        // together.
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_remember_path)).setChecked(rememberPath).setExtra(0));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_show_hidden)).setChecked(showHidden).setExtra(2));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_open_any_file)).setChecked(openAnyFile).setExtra(1));
        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        // Each jump runs inside a try block, so a null browser or a failed navigation leaves the
        // window on its current folder instead of throwing.
        if(item.getType() == 6) {
            if(item.getExtra() == 0) {
                try {browser.navigateTo("/");} catch(Exception e) {}
            }
            if(item.getExtra() == 1) {
                try {browser.navigateToFile(Environment.getExternalStorageDirectory());} catch(Exception e) {}
            }
            if(item.getExtra() == 2) {
                try {browser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));} catch(Exception e) {}
            }
            if(item.getExtra() == 3) {
                try {browser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));} catch(Exception e) {}
            }
            if(item.getExtra() == 4) {
                try {browser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));} catch(Exception e) {}
            }
            if(item.getExtra() == 5) {
                try {browser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));} catch(Exception e) {}
            }
        }

        if(item.getType() == 7) {

            if(item.getExtra() == 0) {

                // isChecked() is read as the toggle's new state. commit() writes synchronously, so
                // the next getView already sees the stored value.
                rememberPath = item.isChecked();
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("FILEMGR_REMEMBER", rememberPath).commit();

            }

            // open any file
            if(item.getExtra() == 1) {

                openAnyFile = item.isChecked();
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("FILEMGR_OPENANY", openAnyFile).commit();

            }

            if(item.getExtra() == 2) {

                showHidden = item.isChecked();
                // Unlike the other toggles, this one also acts on the live browser at once. With
                // no try block here, it needs getView to have created browser.
                browser.setShowHidden(showHidden);
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("FILEMGR_HIDDEN", showHidden).commit();

            }

        }
    }

    @Override
    public String getCurrentDescription() {
        return currentPath;
    }

    @Override
    public void destroy() {

    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(230, 330, true);
    }

    @Override
    public View getView() {

        // These defaults decide first-run behaviour: remember path on, open any file on, hidden
        // files off.
        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        rememberPath = prefs.getBoolean("FILEMGR_REMEMBER", true);
        openAnyFile = prefs.getBoolean("FILEMGR_OPENANY", true);
        showHidden = prefs.getBoolean("FILEMGR_HIDDEN", false);

        FileManagerApp manager = this;
        String path = "/";
        int mounted = -1;
        // Mounted, read-only, shared and bad-removal states choose the external storage root as
        // the start folder. Any other state leaves mounted at -1 and the folder at "/"; for
        // example, MEDIA_REMOVED gives "/".
        final String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                mounted = 1;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                mounted = 2;
                break;
            case Environment.MEDIA_SHARED:
                mounted = 3;
                break;
            case Environment.MEDIA_BAD_REMOVAL:
                mounted = 0;
                break;
        }
        switch (mounted) {
            case 0:
            case 1:
            case 2:
            case 3:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
        }
        // A saved FILEMGR_PATH wins over the computed default, which applies only while nothing
        // has been saved.
        String suggestedPath = prefs.getString("FILEMGR_PATH", path);

        browser = new FileBrowser(getContext(), new FileBrowserListener() {
            @Override
            public void onAudioFile(String fn) {

                // A media file is handed to another floating app by starting FloatingService with
                // the app id and the file path in APPDATA; this window then closes. The video and
                // image callbacks follow the same pattern.
                Intent i= new Intent(FileManagerApp.this.getContext(), FloatingService.class);
                i.putExtra("APPID", "music_player");
                i.putExtra("APPDATA", fn);
                FileManagerApp.this.getContext().startService(i);

                closeWindow();

            }

            @Override
            public void onVideoFile(String fn) {

                Intent i= new Intent(FileManagerApp.this.getContext(), FloatingService.class);
                i.putExtra("APPID", "video_player");
                i.putExtra("APPDATA", fn);
                FileManagerApp.this.getContext().startService(i);

                closeWindow();

            }

            @Override
            public void onImageFile(String fn) {

                Intent i22= new Intent(FileManagerApp.this.getContext(), FloatingService.class);
                i22.putExtra("APPID", "image_viewer");
                i22.putExtra("APPDATA", fn);
                FileManagerApp.this.getContext().startService(i22);

                closeWindow();

            }

            @Override
            public void onDocumentFile(String fn) {

                // Document files get a yes/no prompt instead of a viewer. Only a "yes" result
                // opens the store page, and any failure to start it, such as no app handling the
                // market scheme, is swallowed.
                YesNoDialog yesNoDialog = new YesNoDialog(FileManagerApp.this.getContext(), FileManagerApp.this);
                yesNoDialog.setMessage(FileManagerApp.this.getContext().getString(R.string.app_docsviewer));
                yesNoDialog.setMessage3(FileManagerApp.this.getContext().getString(R.string.main_demo_docs_text));
                yesNoDialog.setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object result) {

                        if(result == "yes") {

                            try {

                                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                myIntent.setData(Uri.parse("market://details?id=com.example.app.premium"));
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                FileManagerApp.this.getContext().startActivity(myIntent);

                            } catch(Exception e) {

                            }

                        }

                    }
                });
                yesNoDialog.showDialog();

            }

            @Override
            public void onFileSelected(String fn, boolean isDirectory) {

                // Directories are ignored here. An .apk name is matched case-insensitively, so
                // "Game.APK" goes to the package installer. Other files open in QLViewFile only
                // when openAnyFile is on; otherwise nothing happens.
                if(!isDirectory) {

                    if(fn.toLowerCase().endsWith(".apk")) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The file Uri together with the package-archive MIME type routes the file
                        // to the system installer.
                        intent.setDataAndType(Uri.fromFile(new File(fn)), "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        FileManagerApp.this.getContext().startActivity(intent);

                        FileManagerApp.this.closeWindow();

                    } else if(openAnyFile && !isDirectory) {

                        Intent in = new Intent(FileManagerApp.this.getContext(), QLViewFile.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // QLViewFile receives the path as the "file" extra.
                        in.putExtra("file", fn);
                        FileManagerApp.this.getContext().startActivity(in);

                        FileManagerApp.this.closeWindow();

                    }

                }

            }

            @Override
            public void onDirectoryChanged(String path) {

                // Nothing is saved while remembering is off.
                if(rememberPath) {
                    FileSharedPreferences.getInstance(getContext(), "General").edit().putString("FILEMGR_PATH", path).commit();
                }
                // manager is this same instance. ActiveWindowsApp is refreshed after currentPath
                // changes, since getCurrentDescription now returns the new folder.
                manager.currentPath = path;
                ActiveWindowsApp.refresh(true);

            }

            @Override
            public void onFolderLongClick(String fn) {

            }
        }, FileBrowser.NO_FILTER);

        // Set before createView, so the hidden-files setting is in place when the first folder is
        // shown.
        browser.setShowHidden(showHidden);

        // With remembering off, the browser opens at "/" even when an older saved path exists.
        return browser.createView(!rememberPath ? "/" : suggestedPath);
    }
}
