/*
 * A floating file-picker window that returns the chosen file as a Uri to a callback registered by
 * another window. registerCallback stores the callback and the requesting window in static lists
 * and returns their index, which the opened window receives as its settings param. getView reads
 * the pair back at that index and builds a FileBrowser that starts at the remembered or default
 * directory. Picking a file hands its Uri to the callback, marks the window selected and closes
 * it; destroy sends null instead when nothing was picked, refocuses the requesting window and
 * drops the pair from the static lists.
 */
package com.selvalix.android.flapps.apps.filebrowser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.Vector;

public class FileChooserWindow extends AppWindowBase {

    /**
     * Set once a file has been delivered, so destroy does not also send null.
     */
    private boolean selected = false;
    private AppWindowBase parentWindow = null;
    private ValueCallback<Uri> uriCallback = null;
    private ValueCallback<Uri[]> uriArrayCallback = null;
    private boolean rememberPath = true;

    private FileBrowser fileBrowser = null;

    /**
     * These lists are shared across windows and created lazily. destroy sets each back to null
     * once it empties, so the next registration starts again at index 0.
     */
    private static Vector<ValueCallback<Uri>> pendingUriCallbacks = null;
    private static Vector<ValueCallback<Uri[]>> pendingUriArrayCallbacks = null;
    private static Vector<AppWindowBase> pendingWindows = null;

    @Override
    public WindowMenu getContextMenu(){
        WindowMenu menu = new WindowMenu(getContext(), this);
        // Type 6 items are directory jumps told apart by extra 0 to 5; type 7 is the remember-path
        // checkbox. processContextMenu matches on the same values.
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_root)).withExtra(0));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_sdcard)).withExtra(1));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_downloads)).withExtra(2));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_movies)).withExtra(3));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_music)).withExtra(4));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_pictures)).withExtra(5));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_remember_path)).withChecked(rememberPath).withExtra(0));
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item){
        if (item.getType() == 6) {
            // Each jump ignores any exception, for instance from a null fileBrowser before getView
            // has run.
            if (item.getExtra() == 0) try { fileBrowser.navigateTo("/"); } catch (Exception e) {}
            if (item.getExtra() == 1) try { fileBrowser.navigateToFile(Environment.getExternalStorageDirectory()); } catch (Exception e) {}
            if (item.getExtra() == 2) try { fileBrowser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)); } catch (Exception e) {}
            if (item.getExtra() == 3) try { fileBrowser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)); } catch (Exception e) {}
            if (item.getExtra() == 4) try { fileBrowser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)); } catch (Exception e) {}
            if (item.getExtra() == 5) try { fileBrowser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)); } catch (Exception e) {}
        }
        if (item.getType() == 7) {
            if (item.getExtra() == 0) {
                // Saved at once under UPLOAD_REMEMBER, which getView reads the next time the
                // window opens.
                rememberPath = item.isChecked();
                FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("UPLOAD_REMEMBER", rememberPath).commit();
            }
        }
    }

    // Returns the index under which the callback and its window are stored, used later as the window parameter
    public static String registerCallback(ValueCallback<Uri[]> callback, AppWindowBase window) {

        // The index is the list size before adding, so the callback and the window share a
        // position only while both lists grow together. For example, with two pending pairs the
        // new one is stored at 2 and "2" is returned.
        if(pendingUriArrayCallbacks==null) {
            pendingUriArrayCallbacks = new Vector<ValueCallback<Uri[]>>();
        }

        if(pendingWindows==null) {
            pendingWindows = new Vector<AppWindowBase>();
        }

        int i = pendingUriArrayCallbacks.size();

        pendingUriArrayCallbacks.add(callback);

        pendingWindows.add(window);

        Log.e("VALUES", "REGISTER21 ["+i+"] = "+callback);

        return String.valueOf(i);
    }

    @Override
    public String getCurrentDescription() {
        return getContext().getString(R.string.dialog_select_file);
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(230, 300, true);
    }

    @Override
    public void destroy() {


        // Without a prior selection the caller receives null, so it is not left waiting for a
        // result, and the requesting window gets focus back.
        if (uriCallback!=null) {
            if (!selected) {
                uriCallback.onReceiveValue(null);

                if (parentWindow!=null) {


                    try {
                        parentWindow.getWindow().focus();
                    } catch (Exception e) {}
                }

            }

            if (pendingUriCallbacks!=null) {
                pendingUriCallbacks.remove(uriCallback);

                if (pendingUriCallbacks.size()==0) {
                    pendingUriCallbacks = null;
                }
            }
        }

        if (uriArrayCallback!=null) {
            if (!selected) {
                uriArrayCallback.onReceiveValue(null);

                if (parentWindow!=null) {


                    try {
                        parentWindow.getWindow().focus();
                    } catch (Exception e) {}
                }
            }

            if (pendingUriArrayCallbacks!=null) {
                pendingUriArrayCallbacks.remove(uriArrayCallback);

                if (pendingUriArrayCallbacks.size()==0) {
                    pendingUriArrayCallbacks = null;
                }

            }
        }

        if (parentWindow!=null) {
            if (pendingWindows!=null) {
                pendingWindows.remove(parentWindow);

                if (pendingWindows.size()==0) {
                    pendingWindows = null;
                }
            }
        }
    }

    @Override
    public View getView() {

        // Starts at "/" and switches to external storage when its state is one of those listed.
        // This value is only used as the default for the saved path.
        String startPath = "/";

        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        rememberPath = prefs.getBoolean("UPLOAD_REMEMBER", true);

        switch (Environment.getExternalStorageState()) {
            case Environment.MEDIA_MOUNTED:
            case Environment.MEDIA_MOUNTED_READ_ONLY:
            case Environment.MEDIA_SHARED:
            case Environment.MEDIA_BAD_REMOVAL:
                startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                break;
            default:
                break;
        }

        String saved = prefs.getString("UPLOAD_PATH", startPath);

        try {
            // The param is the index returned by registerCallback. The inner try blocks let a
            // missing or null list skip one lookup without losing the other, but a parse failure
            // leaves both callbacks null, so picking a file then does nothing.
            int i = Integer.parseInt(getWindowSettings().param);

            try {
                uriCallback = pendingUriCallbacks.get(i);
            } catch (Exception e) {}

            try {
                uriArrayCallback = pendingUriArrayCallbacks.get(i);
            } catch (Exception e) {}

            parentWindow = pendingWindows.get(i);

            Log.e("VALUES", "VALUE ["+i+"] = "+uriCallback);
            Log.e("VALUES", "VALUE21 ["+i+"] = "+uriArrayCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fileBrowser = new FileBrowser(getContext(), new FileBrowserListener() {
            @Override
            public void onVideoFile(String path) {}
            @Override
            public void onImageFile(String path) {}
            @Override
            public void onDocumentFile(String path) {}
            @Override
            public void onAudioFile(String path) {}

            @Override
            public void onDirectoryChanged(String path) {

                // While remembering is on, each directory change, including the first listing, is
                // saved as UPLOAD_PATH.
                if (rememberPath) FileSharedPreferences.getInstance(getContext(), "General").edit().putString("UPLOAD_PATH", path).commit();
            }

            @Override
            public void onFileSelected(String path, boolean hasSelectableFiles) {

                // A selection only acts when a callback was found. selected is set before
                // closeWindow, so destroy will not send null afterwards.
                if (uriCallback != null) {

                    selected = true;

                    if (uriCallback != null) {
                        uriCallback.onReceiveValue(Uri.fromFile(new File(path)));
                    }

                    closeWindow();

                    try {
                        parentWindow.getWindow().focus();
                    } catch (Exception e) {}
                }

                if (uriArrayCallback != null) {

                    selected = true;

                    if (uriArrayCallback != null) {
                        uriArrayCallback.onReceiveValue(new Uri[]{Uri.fromFile(new File(path))});
                    }

                    closeWindow();

                    try {
                        parentWindow.getWindow().focus();
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onFolderLongClick(String path){

            }
        }, FileBrowser.NO_FILTER);

        // When remembering is off, the browser opens at "/" rather than at external storage.
        return fileBrowser.createView(rememberPath?saved:"/");
    }

}
