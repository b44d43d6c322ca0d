/*
 * Runs a floating image picker on FileBrowser, created with the "image" filter. Opening an image
 * starts the image_viewer floating app on it and closes this window. Of the other listener
 * callbacks, only onDirectoryChanged does anything: it saves the folder. getView loads two flags
 * and the start folder from the "General" preferences under IMAGE_ keys, which are separate from
 * the file manager's FILEMGR_ keys. getView also creates the browser that processContextMenu later
 * drives, so it must run before the menu is used.
 */
package com.selvalix.android.flapps.apps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowser;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowserListener;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

public class ImageBrowserApp extends AppWindowBase {

    private FileBrowser browser = null;
    private boolean rememberPath = true;
    private boolean showHidden = true;

    @Override
    public WindowMenu getContextMenu() {

        WindowMenu menu = new WindowMenu(getContext(), this);
        // Only four jump targets are listed; their extras 0, 1, 2 and 5 match branches in
        // processContextMenu.
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_root)).setExtra(0));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_sdcard)).setExtra(1));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_downloads)).setExtra(2));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_pictures)).setExtra(5));

        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_remember_path)).setChecked(rememberPath).setExtra(0));
        // Here show hidden is extra 1, not 2 as in the file manager, and processContextMenu in
        // this class checks 1 for it.
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_show_hidden)).setChecked(showHidden).setExtra(1));

        menu.buildItems(false);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        if(item.getType() == 6) {
            if(item.getExtra() == 0) {
                // Navigation errors, including a browser not yet created, are caught and ignored,
                // so the window stays on its current folder.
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

                // The new state is committed under IMAGE_REMEMBER and governs later directory
                // changes and the next getView.
                rememberPath = item.isChecked();
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("IMAGE_REMEMBER", rememberPath).commit();

            }

            if(item.getExtra() == 1) {

                showHidden = item.isChecked();
                // Applied to the live browser at once; this line assumes getView has already set
                // browser.
                browser.setShowHidden(showHidden);
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("IMAGE_HIDDEN", showHidden).commit();

            }

        }
    }

    @Override
    public String getCurrentDescription() {
        // The description stays the fixed select-file text rather than following the current
        // folder.
        return getContext().getString(R.string.app_imageviewer_select_file);
    }

    @Override
    public void destroy() {

    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 290, true);
    }

    @Override
    public View getView() {

        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        // First-run defaults: remember path on, hidden files off.
        rememberPath = prefs.getBoolean("IMAGE_REMEMBER", true);
        showHidden = prefs.getBoolean("IMAGE_HIDDEN", false);

        String path = "/";
        int mounted = -1;
        final String state = Environment.getExternalStorageState();
        // Mounted, read-only, shared and bad-removal states choose the external storage root as
        // the default folder. Any other state keeps "/".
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
        // A saved IMAGE_PATH takes precedence over that default.
        String suggestedPath = prefs.getString("IMAGE_PATH", path);

        browser = new FileBrowser(getContext(), new FileBrowserListener() {
            @Override
            public void onAudioFile(String fn) {
            }

            @Override
            public void onVideoFile(String fn) {
            }

            @Override
            public void onImageFile(String fn) {

                // The selected image path travels as APPDATA to the image_viewer app started
                // through FloatingService, and this window then closes.
                Intent i22= new Intent(getContext(), FloatingService.class);
                i22.putExtra("APPID", "image_viewer");
                i22.putExtra("APPDATA", fn);
                getContext().startService(i22);

                closeWindow();

            }

            @Override
            public void onDocumentFile(String fn) {

            }

            @Override
            public void onFileSelected(String fn, boolean isDirectory) {
            }

            @Override
            public void onDirectoryChanged(String path) {
                // The folder is saved only while rememberPath is on.
                if(rememberPath) {
                    FileSharedPreferences.getInstance(getContext(), "General").edit().putString("IMAGE_PATH", path).commit();
                }
            }

            @Override
            public void onFolderLongClick(String path) {
            }
        }, "image");

        browser.setShowHidden(showHidden);

        // With remembering off, the saved path is ignored and the browser opens at "/".
        return browser.createView(!rememberPath ? "/" : suggestedPath);
    }
}
