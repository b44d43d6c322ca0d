/*
 * Shows a file browser in a floating window for picking a video and hands the picked path to the
 * player. getView reads the remember-path and show-hidden options and the last saved directory
 * from the "General" preferences, then builds a FileBrowser that starts in that directory. The
 * browser's listener saves each directory change while remember-path is on. When a video file is
 * chosen, it starts FloatingService with the video_player app and the path, then closes this
 * window. The context menu jumps to fixed storage directories or toggles the two options, and each
 * toggle is saved at once.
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

import java.io.File;

/**
 * File selector for video player application
 */
public class FileSelectorApp extends AppWindowBase {

    /**
     * Created in getView; the context-menu navigation and the show-hidden toggle act on it.
     */
    private FileBrowser fileBrowser = null;
    /**
     * These starting values are replaced by the stored preferences each time getView runs.
     */
    private boolean rememberPath = true;
    private boolean showHidden = true;

    @Override
    public WindowMenu getContextMenu() {
        // Type 6 items carry extras 0 to 3, which processContextMenu maps to directories. Type 7
        // items carry extra 0 or 1 and show the current option as their checked state.
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_root)).setExtra(0));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_sdcard)).setExtra(1));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_downloads)).setExtra(2));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_movies)).setExtra(3));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_remember_path)).setChecked(rememberPath).setExtra(0));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_show_hidden)).setChecked(showHidden).setExtra(1));
        menu.buildItems(false);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        if(item.getType() == 6) {
            if(item.getExtra() == 0) {
                // Each jump sits in a try with an empty catch. If the directory cannot be resolved
                // or opened, or fileBrowser is still null, the browser stays where it was.
                try {
                    fileBrowser.navigateTo("/");
                }
                catch(Exception e) {}
            }

            if(item.getExtra() == 1) {
                try {
                    File directory = Environment.getExternalStorageDirectory();
                    fileBrowser.navigateToFile(directory);
                }
                catch(Exception e) {}
            }

            if(item.getExtra() == 2) {
                try {
                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    fileBrowser.navigateToFile(directory);
                }
                catch(Exception e) {}
            }

            if(item.getExtra() == 3) {
                try {
                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    fileBrowser.navigateToFile(directory);
                }
                catch(Exception e) {}
            }

            if(item.getExtra() == 4) {
                try {
                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    fileBrowser.navigateToFile(directory);
                }
                catch(Exception e) {}
            }

            if(item.getExtra() == 5) {
                try {
                    File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    fileBrowser.navigateToFile(directory);
                }
                catch(Exception e) {}
            }
        }
        if(item.getType() == 7) {
            if(item.getExtra() == 0) {
                // Saved as VIDEO_REMEMBER. While it is off, onDirectoryChanged stops writing
                // VIDEO_PATH, so the last saved directory stays and is used again once the option
                // is turned back on.
                rememberPath = item.isChecked();
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("VIDEO_REMEMBER", rememberPath).commit();
            }
            if(item.getExtra() == 1) {
                showHidden = item.isChecked();
                // Applied to the live browser at once and saved as VIDEO_HIDDEN for the next
                // getView.
                fileBrowser.setShowHidden(showHidden);
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("VIDEO_HIDDEN", showHidden).commit();
            }
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getCurrentDescription() {
        return getContext().getString(R.string.app_videoplayer_select_file);
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(200, 290, true);
    }

    @Override
    public View getView() {
        // The options are loaded before the browser is built, so the listener and the
        // start-directory choice below see the saved values.
        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        rememberPath = prefs.getBoolean("VIDEO_REMEMBER", true);
        showHidden = prefs.getBoolean("VIDEO_HIDDEN", false);

        // The default start is the external storage root when the state is one of the four listed
        // cases, and "/" otherwise. For example, unmounted storage falls through the switch and
        // leaves "/".
        String state = Environment.getExternalStorageState();
        String path = "/";

        switch(state) {
            case Environment.MEDIA_MOUNTED:
            case Environment.MEDIA_MOUNTED_READ_ONLY:
            case Environment.MEDIA_SHARED:
            case Environment.MEDIA_BAD_REMOVAL:
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // A saved VIDEO_PATH takes priority over that default; the default is used only when
        // nothing was saved yet.
        String defPath = prefs.getString("VIDEO_PATH", path);

        fileBrowser = new FileBrowser(getContext(), new FileBrowserListener() {
            @Override
            public void onVideoFile(String filePath) {
                // The chosen file becomes the data of the video_player app started through the
                // service, and the selector window closes right after.
                Intent intent = new Intent(getContext(), FloatingService.class);
                intent.putExtra("APPID", "video_player");
                intent.putExtra("APPDATA", filePath);
                getContext().startService(intent);
                closeWindow();
            }

            @Override
            public void onAudioFile(String filePath) {

            }

            @Override
            public void onImageFile(String filePath) {

            }

            @Override
            public void onDocumentFile(String filePath) {

            }

            @Override
            public void onDirectoryChanged(String newPath) {
                // Each directory change is written immediately, so the last visited directory
                // survives the window being closed.
                if(rememberPath) {
                    FileSharedPreferences.getInstance(getContext(), "General").edit().putString("VIDEO_PATH", newPath).commit();
                }
            }

            @Override
            public void onFolderLongClick(String filePath) { }

	        @Override
	        public void onFileSelected(String filePath, boolean add) {
	        }
        }, "video");
        fileBrowser.setShowHidden(showHidden);

        // With remember-path off, the browser opens at "/" and ignores both the saved path and the
        // storage default.
        String startPath = "/";
        if(rememberPath) {
            startPath = defPath;
        }

        View v = fileBrowser.createView(startPath);
        return v;
    }

}
