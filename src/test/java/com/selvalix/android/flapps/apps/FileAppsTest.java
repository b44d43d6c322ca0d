/*
 * Drives the file manager and the video, image and upload selectors through their on-screen rows.
 * Before each test, a fake external storage root is filled with one file of each handled kind, a
 * hidden file and a subfolder. names and tap read and click list rows by their displayed name. The
 * tests then check where each tapped file is sent, which windows close afterwards, and that the
 * folder shown last is stored and restored on the next open.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The file manager and the video and image selectors, all built on FileBrowser. */
@RunWith(RobolectricTestRunner.class)
public class FileAppsTest extends MiniAppTestBase {

    /**
     * Canonical external storage root that every expected path is built from.
     */
    private File root;

    @Before
    public void files() throws Exception {
        // External storage must report as mounted before its directory is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept in canonical form so paths built from it compare equal to the resolved paths the
        // browser reports.
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
        new File(root, "sub").mkdirs();
        // One file per handled type, one dot-named file that stays hidden until asked for, and a
        // subfolder with a text file and a file of no known type.
        for (String name : new String[] {"song.mp3", "clip.mp4", "photo.JPG", "setup.apk", ".hidden", "sub/inner.txt", "sub/data.bin"}) {
            new File(root, name).createNewFile();
        }
    }

    /**
     * Gets the displayed name of every row by asking the adapter for each view, so a listing of
     * ".." and "sub" reads "..;sub;" with a trailing separator.
     */
    private static String names(AppWindowBase window) {
        ListView list = (ListView) content(window).findViewById(R.id.app20_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app1_name)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Clicks the first row whose name matches exactly and runs pending main-thread work so the
     * click's effects are visible. Fails the test if no row has that name.
     */
    private static void tap(AppWindowBase window, String name) {
        ListView list = (ListView) content(window).findViewById(R.id.app20_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.app1_name)).getText().toString().equals(name)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void fileManagerBrowsesRemembersAndOpensFilesInTheirApps() {
        AppWindowBase files = open("file_browser", null);
        // Parent entry first, then folders, then files by name; the dot file is absent until the
        // context item shows hidden files.
        assertEquals("..;sub;clip.mp4;photo.JPG;setup.apk;song.mp3;", names(files));
        pick(files, app.getString(R.string.context_show_hidden));
        assertEquals("..;sub;.hidden;clip.mp4;photo.JPG;setup.apk;song.mp3;", names(files));

        tap(files, "sub");
        assertEquals(new File(root, "sub").getPath(), files.getCurrentDescription());
        // The folder entered is written to the General preferences as FILEMGR_PATH.
        assertEquals(new File(root, "sub").getPath(), FileSharedPreferences.getInstance(app, "General").getString("FILEMGR_PATH", null));
        tap(files, "inner.txt");
        // A text file opens a dialog first; its yes button leads to a store details page.
        shown(R.id.appd_yes).performClick();
        assertEquals("market://details?id=com.example.app.premium", shadowOf(app).getNextStartedActivity().getDataString());
        tap(files, "data.bin");
        // A file of no known type starts an activity that carries the path in its "file" extra,
        // and the window closes.
        assertEquals(new File(root, "sub/data.bin").getPath(), shadowOf(app).getNextStartedActivity().getStringExtra("file"));
        assertNull(openWindow("file_browser"));
        files = open("file_browser", null);
        // The reopened window starts in the stored subfolder, so ".." is needed to reach the media
        // files in the root.
        tap(files, "..");

        tap(files, "song.mp3");
        assertEquals(new File(root, "song.mp3").getPath(), sentTo("music_player").getStringExtra("APPDATA"));
        assertNull(openWindow("file_browser"));

        files = open("file_browser", null);
        tap(files, "photo.JPG");
        assertEquals(new File(root, "photo.JPG").getPath(), sentTo("image_viewer").getStringExtra("APPDATA"));

        tap(open("file_browser", null), "setup.apk");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // An APK is handed to the system installer as a file URI with the package-archive type.
        assertEquals("file://" + new File(root, "setup.apk").getPath(), install.getDataString());
    }

    @Test
    public void videoSelectorHandsTheVideoToThePlayer() {
        AppWindowBase selector = open("video_selector", null);
        tap(selector, "clip.mp4");
        assertEquals(new File(root, "clip.mp4").getPath(), sentTo("video_player").getStringExtra("APPDATA"));
        assertNull(openWindow("video_selector"));
    }

    @Test
    public void imageSelectorHandsTheImageToTheViewer() {
        AppWindowBase selector = open("image_selector", null);
        tap(selector, "photo.JPG");
        assertEquals(new File(root, "photo.JPG").getPath(), sentTo("image_viewer").getStringExtra("APPDATA"));
        assertNull(openWindow("image_selector"));
    }

    @Test
    public void pageFileInputIsAnsweredFromTheUploadWindow() {
        AppWindowBase browser = open("browser", "http://example.com/form");
        WebView web = (WebView) content(browser).findViewById(R.id.browser_webView);
        // One-slot array so the anonymous callback can store the result in a local that must be
        // effectively final.
        final Uri[][] picked = { null };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, null);
        // The page's file request goes out as an intent to upload_file; its APPDATA is delivered
        // back with send so the upload window opens with it.
        send("upload_file", sentTo("upload_file").getStringExtra("APPDATA"));
        tap(find("upload_file"), "song.mp3");
        // The page callback receives exactly one URI, the file URI of the tapped row.
        assertEquals(Uri.fromFile(new File(root, "song.mp3")), picked[0][0]);
        assertNull(openWindow("upload_file"));
    }
}
