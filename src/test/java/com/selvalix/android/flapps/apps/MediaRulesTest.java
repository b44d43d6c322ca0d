/*
 * Tests the music player and barcode scanner windows by driving their menus, list adapters and
 * reflected fields, and by checking the playlist files they write. Each player test seeds
 * current.m3u8 in the app's playlists folder and opens the window through the base class's open().
 * It then acts through pick(), shown() and idle() and compares file text or the fields
 * currentPath, mp and scanLocked. A track end is simulated by calling the player's libVLC event
 * listener directly, and camera frames by invoking the shadow camera's preview callback. JUnit
 * runs the base class's @Before first, so the camera grant adds to the storage and phone grants
 * made there.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.support.VlcPlayer;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The rules the media windows rest on: playlist files, the save-as name check, a track end, the frame scan. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest extends MiniAppTestBase {

    /**
     * Registers camera 0 with default info and grants the camera permission, so the scanner window
     * has a camera to open.
     */
    @Before
    public void camera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /**
     * Resolves a file in the same playlists folder the player reads and writes. Callers pass the
     * full name with its .m3u8 extension, except the blank-name test, which uses playlist("x")
     * only to reach the folder.
     */
    private File playlist(String name) {
        return StorageFiles.getOrCreateAppFile(app, "playlists", name);
    }

    /**
     * Goes through the whole save-as flow: the menu row, the name typed into the dialog's text
     * field, then OK. The idle afterwards runs posted work. When a name is refused, the dialog
     * stays on screen, and the bad-name test relies on that.
     */
    private void saveAs(AppWindowBase player, String name) {
        pick(player, app.getString(R.string.app_musicplayer_menu_save_as_plist));
        ((EditText) shown(R.id.appd_text)).setText(name);
        shown(R.id.appd_ok).performClick();
        idle();
    }

    /**
     * The row count of the track list adapter, which is the number of tracks in the loaded
     * playlist.
     */
    private static int tracks(AppWindowBase player) {
        return ((ListView) content(player).findViewById(R.id.app33_filelist)).getAdapter().getCount();
    }

    /**
     * Builds the row straight from the adapter with no convertView. Clicks then reach the row's
     * own listeners without a layout pass.
     */
    private static View song(AppWindowBase player, int position) {
        ListView list = (ListView) content(player).findViewById(R.id.app33_filelist);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void playlistSavedAsLoadsBackAfterNew() throws Exception {
        // The seed has a header, an #EXTINF-titled stream URL and a plain path, separated by blank
        // lines. Two tracks result, so the header, the blank lines and the #EXTINF line are not
        // counted as tracks.
        FileUtils.writeStringToFile(playlist("current.m3u8"),
                "#EXTM3U\n\n#EXTINF:0,Radio\nhttp://radio.example/live\n\n/sdcard/Music/a.mp3\n", StandardCharsets.UTF_8);
        AppWindowBase player = open("music_player", null);
        assertEquals(2, tracks(player));

        saveAs(player, "mix");
        String saved = FileUtils.readFileToString(playlist("mix.m3u8"), StandardCharsets.UTF_8);
        // The saved text is the input plus one more newline. The header is followed by a blank
        // line, and each track is written as its optional #EXTINF line, its path and then a blank
        // line.
        assertEquals("#EXTM3U\n\n#EXTINF:0,Radio\nhttp://radio.example/live\n\n/sdcard/Music/a.mp3\n\n", saved);

        // New empties the list and also rewrites current.m3u8, so the old path is gone from it.
        pick(player, app.getString(R.string.app_musicplayer_menu_new_plist));
        assertEquals(0, tracks(player));
        assertFalse(FileUtils.readFileToString(playlist("current.m3u8"), StandardCharsets.UTF_8).contains("a.mp3"));

        // the load list leaves out current.m3u8 and shows the saved playlist by name
        pick(player, app.getString(R.string.app_musicplayer_menu_load_plist));
        ListView files = (ListView) shown(R.id.appd_list);
        assertEquals(1, files.getAdapter().getCount());
        View row = files.getAdapter().getView(0, null, files);
        // The row shows the playlist name without its .m3u8 extension.
        assertEquals("mix", ((TextView) row.findViewById(R.id.app1_name2)).getText().toString());
        // Tapping the row loads its two tracks and makes current.m3u8 an exact copy of mix.m3u8.
        row.performClick();
        idle();
        assertEquals(2, tracks(player));
        assertEquals(saved, FileUtils.readFileToString(playlist("current.m3u8"), StandardCharsets.UTF_8));

        // save writes the loaded playlist, less a deleted track, back under its own name
        song(player, 0).findViewById(R.id.app1_delete).performClick();
        pick(player, app.getString(R.string.app_musicplayer_menu_save_plist));
        assertEquals("#EXTM3U\n\n/sdcard/Music/a.mp3\n\n", FileUtils.readFileToString(playlist("mix.m3u8"), StandardCharsets.UTF_8));
    }

    @Test
    public void aTrackEndPlaysTheNextOrWithRepeatOneTheSameAndShuffledPrevGoesBackThroughHistory() throws Exception {
        // Three one-byte files under filesDir/Music; ('a' + i) yields a.mp3, b.mp3 and c.mp3. They
        // are listed one per line with no #EXTM3U header, which the player still reads.
        File dir = new File(app.getFilesDir(), "Music");
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            paths[i] = MediaAppsTest.file(dir, (char) ('a' + i) + ".mp3", new byte[] {1}).getAbsolutePath();
        }
        FileUtils.writeStringToFile(playlist("current.m3u8"), String.join("\n", paths), StandardCharsets.UTF_8);
        AppWindowBase player = open("music_player", null);
        // Playing row 0 and then firing one track end moves currentPath to the second file.
        song(player, 0).performClick();
        idle();
        trackEnds(player);
        assertEquals(paths[1], ReflectionHelpers.getField(player, "currentPath"));

        // This menu item turns on repeat-one: the next track end replays paths[1], and the player
        // is still playing afterwards.
        pick(player, app.getString(R.string.app_musicplayer_menu_repeat));
        trackEnds(player);
        assertEquals(paths[1], ReflectionHelpers.getField(player, "currentPath"));
        assertTrue(ReflectionHelpers.<VlcPlayer>getField(player, "mp").isPlaying());

        // Turning on random leaves repeat-one on, and both flags are persisted in the "General"
        // preferences.
        pick(player, app.getString(R.string.app_musicplayer_menu_random));
        assertTrue(FileSharedPreferences.getInstance(app, "General").getBoolean("MUSIC_SET_REPEATONE", false));
        assertTrue(FileSharedPreferences.getInstance(app, "General").getBoolean("MUSIC_SET_PLAYRANDOM", false));
        // With shuffle on, row 0 and then row 2 are played. Prev goes back to row 0, not to row 1
        // as list order would give, so prev follows the play history.
        song(player, 0).performClick();
        idle();
        song(player, 2).performClick();
        idle();
        content(player).findViewById(R.id.app33_prev).performClick();
        assertEquals(paths[0], ReflectionHelpers.getField(player, "currentPath"));
    }

    @Test
    public void anAddedTrackKeepsTheOnesOfTheSameNameFromOtherFolders() throws Exception {
        // The list already holds /sdcard/Music/a.mp3. A different a.mp3 from filesDir/Other still
        // becomes a second row, so duplicates are judged by full path, not by file name.
        FileUtils.writeStringToFile(playlist("current.m3u8"), "/sdcard/Music/a.mp3\n", StandardCharsets.UTF_8);
        File other = MediaAppsTest.file(new File(app.getFilesDir(), "Other"), "a.mp3", new byte[] {1});
        assertEquals(2, tracks(open("music_player", other.getAbsolutePath())));
    }

    /** What libVLC tells the player when the track has played to its end. */
    private static void trackEnds(AppWindowBase player) {
        // The listener is read out of the VlcPlayer stored in the window's mp field. No real
        // playback runs, so the event is handed to it directly.
        MediaPlayer.EventListener vlc = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mp"), "eventListener");
        // The Event is built through a reflected constructor call with type code 265. The idle
        // then runs whatever the player posts to the main thread in response.
        vlc.onEvent(ReflectionHelpers.callConstructor(MediaPlayer.Event.class, ReflectionHelpers.ClassParameter.from(int.class, 265)));
        idle();
    }

    @Test
    public void saveAsRefusesNamesWithForbiddenCharactersOrBlank() {
        AppWindowBase player = open("music_player", null);
        // Two refused inputs: "a/b" contains a forbidden slash, and "  " is blank after trimming
        // spaces.
        for (String bad : new String[] {"a/b", "  "}) {
            saveAs(player, bad);
            // On refusal, the dialog's text field is overwritten with the error string that lists
            // the forbidden characters, and the dialog stays open.
            assertEquals(app.getString(R.string.common_error_filename, ". : ; / \\ < > | ? * % \" ' @ & ~ !"),
                    ((TextView) shown(R.id.appd_ok).getRootView().findViewById(R.id.appd_text)).getText().toString());
            // OK is pressed once more on the error text, and Cancel then closes the dialog before
            // the next name is tried.
            shown(R.id.appd_ok).performClick();
            shown(R.id.appd_cancel).performClick();
            idle();
        }
        // Neither refused name left a file behind: the playlists folder is still empty.
        assertEquals(0, playlist("x").getParentFile().list().length);
        // A space inside a name is accepted, and the .m3u8 extension is appended.
        saveAs(player, "good name");
        assertTrue(playlist("good name.m3u8").exists());
    }

    @Test
    public void scannerKeepsScanningFramesWithoutACodeAndIgnoresFramesWhileTheResultShows() throws Exception {
        AppWindowBase w = open("barcode-reader", null);
        TextureView surface = (TextureView) content(w).findViewById(R.id.camera_surface);
        // Reporting the surface as available at 320×240 makes the window open the camera and start
        // the preview. The preview size is then read back so the frames match what the scanner
        // expects.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 320, 240);
        idle();
        Camera camera = ReflectionHelpers.getField(w, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A zeroed buffer sized for a YUV 4:2:0 frame, width*height*3/2. At 320×240 that is 115200
        // bytes, and it contains no code.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        idle();
        // When a frame holds no code, the preview keeps running and scanLocked stays false, so the
        // next frame is still scanned.
        assertTrue(shadowOf(camera).isPreviewing());
        assertFalse(ReflectionHelpers.<Boolean>getField(w, "scanLocked"));

        // A frame carrying "first" stops the preview and shows the result dialog.
        shadowOf(camera).invokePreviewCallback(MediaAppsTest.frameWith("first", camera));
        idle();
        assertFalse(shadowOf(camera).isPreviewing());
        // A frame with "second" arrives while the result is shown and is ignored, so the dialog
        // text stays "first".
        shadowOf(camera).invokePreviewCallback(MediaAppsTest.frameWith("second", camera));
        idle();
        assertEquals("first", ((TextView) shown(R.id.appd_qrcode_copy).getRootView().findViewById(R.id.appd_text)).getText().toString());
    }
}
