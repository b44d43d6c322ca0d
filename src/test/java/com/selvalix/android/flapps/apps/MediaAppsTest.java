/*
 * Exercises the media and device mini-apps under Robolectric: music player, video player, image
 * viewer, camera, recorder, barcode reader and flashlight. Each is opened by name with an optional
 * file path, driven through its views and menu items, and checked through fields read by
 * reflection, stored "General" preferences and the intents it starts. devices() runs before every
 * test and sets up two cameras and the camera and microphone permissions. The helpers build inputs
 * and fire the callbacks a real display or camera would: a surface appearing, a first draw, a
 * preview frame holding a QR code. DeviceRecorder is a MediaRecorder shadow installed for one test
 * only.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.activities.QLShareURL;
import com.selvalix.android.flapps.apps.support.VideoView2;
import com.selvalix.android.flapps.apps.support.VlcPlayer;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The media and device windows, opened through FloatingService as a tap on their icon does. */
@RunWith(RobolectricTestRunner.class)
public class MediaAppsTest extends MiniAppTestBase {

    @Before
    public void devices() {
        // Runs before each test. Camera ids follow the order of registration, 0 back and 1 front,
        // and the camera test's switch to id 1 depends on this.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    static File file(File dir, String name, byte[] data) throws Exception {
        // FileUtils creates any missing parent folders, so callers can pass a folder that does not
        // exist yet.
        File f = new File(dir, name);
        FileUtils.writeByteArrayToFile(f, data);
        return f;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the renderer does once the window's TextureView is on screen. */
    static void surfaceReady(TextureView view) {
        // Robolectric never creates a surface on its own, so the listener is invoked directly with
        // a 320x240 texture, followed by idle().
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        idle();
    }

    /** The content of the QR code dialog on screen. */
    View qrDialog() {
        // The dialog is reached through the root view of its copy button.
        return shown(R.id.appd_qrcode_copy).getRootView();
    }

    @Test
    public void musicPlayerPlaysTheGivenFileAndTakesFilesStreamsAndVolume() throws Exception {
        File dir = new File(app.getFilesDir(), "Music");
        File song = file(dir, "song.mp3", new byte[] {1, 2, 3});
        // two.ogg sits in the same folder but is not passed on open, so it appears only when added
        // through the chooser.
        file(dir, "two.ogg", new byte[] {4});

        AppWindowBase w = open("music_player", song.getAbsolutePath());
        // mp is the window's player, read by reflection; opening with a path starts playback
        // immediately.
        VlcPlayer mp = ReflectionHelpers.getField(w, "mp");
        assertTrue(mp.isPlaying());
        ListView list = (ListView) content(w).findViewById(R.id.app33_filelist);
        // Opening with a path gives a playlist of exactly that file, and playlists/current.m3u8
        // records its path.
        assertEquals(1, list.getAdapter().getCount());
        File current = StorageFiles.getOrCreateAppFile(app, "playlists", "current.m3u8");
        assertTrue(FileUtils.readFileToString(current, StandardCharsets.UTF_8).contains(song.getAbsolutePath()));

        // The play button toggles: the first tap pauses and the second resumes.
        content(w).findViewById(R.id.app33_play).performClick();
        assertFalse(mp.isPlaying());
        content(w).findViewById(R.id.app33_play).performClick();
        assertTrue(mp.isPlaying());

        // add files: the chooser window lists the folder, a tap on a track adds it
        FileSharedPreferences.getInstance(app, "General").edit().putString("MUSIC_PATH", dir.getAbsolutePath()).commit();
        // The chooser lists the folder because MUSIC_PATH was set just before.
        pick(w, app.getString(R.string.app_musicplayer_menu_addfiles));
        AppWindowBase chooser = find("music_selector");
        ListView files = (ListView) content(chooser).findViewById(R.id.app20_list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Each row is built through the adapter and clicked through its own listener; only the
            // row whose name starts with "two" is added.
            View row = files.getAdapter().getView(i, null, files);
            if (text(row, R.id.app1_name).startsWith("two")) row.performClick();
        }
        idle();
        // A pick closes the chooser window and the playlist grows from 1 to 2 entries.
        assertNull(openWindow("music_selector"));
        assertEquals(2, list.getAdapter().getCount());

        // add stream: name and URL
        pick(w, app.getString(R.string.app_musicplayer_menu_addstream));
        ((EditText) shown(R.id.appd_text1)).setText("Radio");
        ((EditText) shown(R.id.appd_text2)).setText("http://radio.example/live");
        // OK adds the stream as the third entry. current.m3u8 stores it as an #EXTINF line with
        // duration 0 and the name, followed by the URL on the next line.
        shown(R.id.appd_ok).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(FileUtils.readFileToString(current, StandardCharsets.UTF_8).contains("#EXTINF:0,Radio\nhttp://radio.example/live"));

        // next and previous step through the list (song, two, then the unsorted stream)
        idle();
        // From song.mp3, next moves to two.ogg, and prev then returns to song.mp3; currentPath is
        // read by reflection.
        content(w).findViewById(R.id.app33_next).performClick();
        assertEquals(new File(dir, "two.ogg").getAbsolutePath(), ReflectionHelpers.getField(w, "currentPath"));
        idle();
        content(w).findViewById(R.id.app33_prev).performClick();
        assertEquals(song.getAbsolutePath(), ReflectionHelpers.getField(w, "currentPath"));

        // volume: a drag sets it, its end stores it
        SeekBar volume = (SeekBar) content(w).findViewById(R.id.app33_volume);
        // setProgress alone does not report fromUser true, so the listener is called as a drag
        // would. Only onStopTrackingTouch stores MUSIC_VOLUME, and the default of 100 proves that
        // 40 was written.
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(40, FileSharedPreferences.getInstance(app, "General").getInt("MUSIC_VOLUME", 100));
    }

    @Test
    public void videoPlayerPlaysPausesOnTapAndShowsTheTime() throws Exception {
        File clip = file(app.getFilesDir(), "clip.mp4", new byte[] {0, 0, 0, 24});
        AppWindowBase w = open("video_player", clip.getAbsolutePath());
        // The content's first three children are the video view, a tap overlay and the playback
        // controls.
        VideoView2 video = (VideoView2) ((ViewGroup) content(w)).getChildAt(0);
        View overlay = ((ViewGroup) content(w)).getChildAt(1);
        View controls = ((ViewGroup) content(w)).getChildAt(2);
        surfaceReady(video);
        assertTrue(video.isPlaying());

        // the renderer reports the video's size: the window takes its shape, and the menu item
        // gives it back after the user resized the window
        FloatWindow fw = w.getWindow();
        // The window height follows the video's shape. For window width W, a 400x200 video gives a
        // height `wide`, and a square video gives wide + W/2. For example, with W = 400 the square
        // video is 200 pixels taller, so the height is a fixed part plus W × video height / video
        // width.
        video.onNewLayout(null, 400, 200, 400, 200, 1, 1);
        int wide = fw.windowHeight;
        video.onNewLayout(null, 200, 200, 200, 200, 1, 1);
        assertEquals(fw.windowWidth / 2, fw.windowHeight - wide);
        // Squashes the window to 50 pixels high. The menu item then restores the height that the
        // square video needs, wide + W/2.
        fw.setSize(fw.windowWidth, 50, false);
        pick(w, app.getString(R.string.app_videoplayer_resize_to_aspect_ratio));
        assertEquals(wide + fw.windowWidth / 2, fw.windowHeight);

        // A tap on the overlay pauses and shows the controls. With no playback time reported, both
        // position and duration read 0:00:00.
        overlay.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals("0:00:00 / 0:00:00", text(controls, R.id.textPosition));
        SeekBar volume = (SeekBar) controls.findViewById(R.id.seekVolume);
        // With no stored VIDEO_VOLUME, the volume bar starts at 100.
        assertEquals(100, volume.getProgress());
        volume.setProgress(30);
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The drag sets the player's volume directly, and the end of the drag stores it under
        // VIDEO_VOLUME.
        assertEquals(30, ReflectionHelpers.<MediaPlayer>getField(video, "mediaPlayer").getVolume());
        assertEquals(30, FileSharedPreferences.getInstance(app, "General").getInt("VIDEO_VOLUME", 100));
        // A second tap resumes playback and hides the controls again.
        overlay.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, controls.getVisibility());

        Thread.sleep(600);
        idle();
        // The description starts with the file name followed by a time of 0:00:00 to 0:00:09,
        // after a real-time wait and an idle.
        assertTrue(w.getCurrentDescription(), w.getCurrentDescription().startsWith("clip.mp4 (0:00:0"));

        pick(w, app.getString(R.string.app_videoplayer_select_file));
        assertNotNull(sentTo("video_selector"));
        // Choosing another file sends an intent to video_selector and closes the player window.
        assertNull(openWindow("video_player"));
    }

    /** Draws the window as the screen does; the image view decodes its picture when first drawn. */
    static void draw(AppWindowBase w) {
        // Renders the root view into a bitmap of its own size. The scale view starts decoding on
        // its first draw, so idle() runs both before and after the draw.
        idle();
        View root = content(w).getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewerStepsThroughTheFolderAndShares() throws Exception {
        File dir = new File(app.getFilesDir(), "Pictures");
        dir.mkdirs();
        // Creates a.png 1x4, b.png 2x4 and c.jpg 3x4; the width equals i, so the decoded source
        // width shows which file is on screen.
        for (int i = 1; i <= 3; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i < 3 ? (char) ('a' + i - 1) + ".png" : "c.jpg"))) {
                Bitmap.createBitmap(i, 4, Bitmap.Config.ARGB_8888).compress(i < 3 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        // Runs AsyncTask work inline on the calling thread, so the decode finishes within draw().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the view decodes in the background
        // b.png is the second of three files in name order, hence "2 / 3".
        AppWindowBase w = open("image_viewer", new File(dir, "b.png").getAbsolutePath());
        SubsamplingScaleImageView image = content(w).findViewById(R.id.imageView);
        draw(w);
        assertTrue(image.isReady());
        assertEquals(2, image.getSWidth());
        assertEquals(4, image.getSHeight());
        assertEquals("2 / 3", text(content(w), R.id.app19_show));
        // Next shows c.jpg, whose source width is 3, and the description becomes its file name.
        content(w).findViewById(R.id.app19_next).performClick();
        draw(w);
        assertTrue(image.isReady());
        assertEquals(3, image.getSWidth());
        assertEquals("3 / 3", text(content(w), R.id.app19_show));
        assertEquals("c.jpg", w.getCurrentDescription());
        // Two steps back from the third image reach the first.
        content(w).findViewById(R.id.app19_prev).performClick();
        content(w).findViewById(R.id.app19_prev).performClick();
        assertEquals("1 / 3", text(content(w), R.id.app19_show));

        pick(w, app.getString(R.string.app_imageviewer_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share starts a chooser that wraps an ACTION_SEND intent whose stream is a file Uri of
        // a.png, the image on screen.
        assertEquals(Uri.fromFile(new File(dir, "a.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cameraTakesPhotosRecordsVideosAndCyclesTheFlash() throws Exception {
        // Registers a 720p profile for camera 0 with 1280x720 video; it is the only profile
        // registered, so the quality list below starts with it.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_720P, 2, 1, 30, 1000000, 1280, 720, 3, 96000, 44100, 1));
        AppWindowBase w = open("camera", null);
        View root = content(w);
        // The camera opens once the surface is ready, and preview starts on it.
        surfaceReady((TextureView) root.findViewById(R.id.camera_surface));
        Camera camera = ReflectionHelpers.getField(w, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // The facing button opens camera 1 and releases the previous one; a second tap switches
        // back, so the field is read again for the new Camera instance.
        root.findViewById(R.id.camera_facing).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        root.findViewById(R.id.camera_facing).performClick();
        camera = ReflectionHelpers.getField(w, "camera");

        // photo: the camera hands over the JPEG bytes, they are saved as photos/Photo_<ms>.jpg
        root.findViewById(R.id.camera_action).performClick();
        // The JPEG callback registered with the camera is read by reflection and called with two
        // bytes, standing in for the hardware delivering a picture.
        Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
        jpeg.onPictureTaken(new byte[] {(byte) 0xFF, (byte) 0xD8}, camera);
        // The photos folder is found through a placeholder file name; it must hold exactly one
        // file named Photo_<digits>.jpg.
        File[] photos = StorageFiles.getOrCreateAppFile(app, "photos", "x").getParentFile().listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().matches("Photo_\\d+\\.jpg"));

        // video: mode button, then record and stop
        root.findViewById(R.id.camera_mode).performClick();
        // In video mode the action button starts a MediaRecorder that writes to
        // videos/Video_<digits>.mp4.
        root.findViewById(R.id.camera_action).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(w, "mediaRecorder");
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertTrue(shadowOf(recorder).getOutputPath().matches(".*/videos/Video_\\d+\\.mp4"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.camera_time).getVisibility());
        // A second tap stops the recording and releases the recorder.
        root.findViewById(R.id.camera_action).performClick();
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        // flash menu: auto -> on, stored
        pick(w, app.getString(R.string.app_camera_flash_auto));
        // Picking the flash item moves the mode from auto, stored as 0 by default, to 1.
        assertEquals(1, FileSharedPreferences.getInstance(app, "General").getInt("CAMERA_FLASH_MODE", 0));
        // video quality menu lists the supported profile and stores the pick
        pick(w, app.getString(R.string.app_camera_video_quality));
        ListView qualities = (ListView) shown(R.id.appd_list);
        // The quality dialog's first row is clicked through its own listener; the choice is stored
        // under a key that includes camera id 0.
        qualities.getAdapter().getView(0, null, qualities).performClick();
        idle();
        assertEquals(CamcorderProfile.QUALITY_720P, FileSharedPreferences.getInstance(app, "General").getInt("CAMERA_0_VIDEO_FORMAT", -1));
        // photo quality menu lists the camera's picture sizes and stores the pick
        pick(w, app.getString(R.string.app_camera_photo_quality));
        qualities = (ListView) shown(R.id.appd_list);
        qualities.getAdapter().getView(0, null, qualities).performClick();
        idle();
        Camera.Size size = camera.getParameters().getSupportedPictureSizes().get(0);
        // The photo size is stored as "<width>x<height>" of the camera's first supported picture
        // size.
        assertEquals(size.width + "x" + size.height, FileSharedPreferences.getInstance(app, "General").getString("CAMERA_0_PHOTO_FORMAT", null));
    }

    @Test
    public void recorderSavesToRecordingsAndOffersToOpenTheFile() throws Exception {
        AppWindowBase w = open("recorder", null);
        ((EditText) content(w).findViewById(R.id.app45_filename)).setText("memo");
        // Starting a recording locks the file name field, and the recordings folder gets a
        // .nomedia file.
        content(w).findViewById(R.id.app45_record).performClick();
        assertFalse(content(w).findViewById(R.id.app45_filename).isEnabled());
        File target = StorageFiles.getOrCreateAppFile(app, "recordings", "memo.3gp");
        assertTrue(new File(target.getParentFile(), ".nomedia").exists());

        content(w).findViewById(R.id.app45_record).performClick();
        idle();
        assertEquals(app.getString(R.string.app_recorder_saved, target.getAbsolutePath()), text(shown(R.id.appd_yes).getRootView(), R.id.appd_text));
        shown(R.id.appd_yes).performClick();
        idle();
        Intent open = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals(Uri.fromFile(target), open.getData());
    }

    /** A device's recorder: the call source is refused, and a stop before any audio came in fails. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * The most recent recorder to reach prepare(), so the test can check the state of a
         * recorder that the window owns.
         */
        static DeviceRecorder last;
        private long started;

        @Implementation
        protected void prepare() {
            last = this;
            // Refuses the VOICE_CALL source the way some devices do; any other source prepares
            // normally.
            if (getAudioSource() == MediaRecorder.AudioSource.VOICE_CALL) throw new IllegalStateException("call source refused");
            super.prepare();
        }

        @Implementation
        protected void start() {
            // SystemClock is the shadowed clock, which does not move unless the looper is
            // advanced, so a stop with no time passed since start sees the same value.
            started = SystemClock.uptimeMillis();
            super.start();
        }

        @Implementation
        protected void stop() {
            // Throws when stop comes at the same uptime as start, meaning no audio has arrived.
            if (SystemClock.uptimeMillis() == started) throw new RuntimeException("no audio yet");
            super.stop();
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void recorderLetsTheMicrophoneGoWhenStartOrStopFailsAndWhenClosed() {
        // RECORDER_SOURCE 1 makes prepare() fail, as the expected error_prepare message below
        // shows.
        FileSharedPreferences.getInstance(app, "General").edit().putInt("RECORDER_SOURCE", 1).commit();
        AppWindowBase w = open("recorder", null);
        content(w).findViewById(R.id.app45_record).performClick();
        idle();
        assertEquals(app.getString(R.string.app_recorder_error_prepare), text(shown(R.id.appd_ok).getRootView(), R.id.appd_text));
        // After the failed prepare the recorder must already be released, and the file name field
        // editable again.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        assertTrue(content(w).findViewById(R.id.app45_filename).isEnabled());
        w.closeWindow();

        FileSharedPreferences.getInstance(app, "General").edit().putInt("RECORDER_SOURCE", 0).commit();
        w = open("recorder", null);
        content(w).findViewById(R.id.app45_record).performClick();
        // Start and stop with no clock advance between them, so stop() throws; the window must
        // release the recorder and show the error dialog.
        content(w).findViewById(R.id.app45_record).performClick();
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        assertTrue(text(shown(R.id.appd_yes).getRootView(), R.id.appd_text).startsWith("Recording stopped by an error."));
        assertTrue(content(w).findViewById(R.id.app45_filename).isEnabled());

        content(w).findViewById(R.id.app45_record).performClick();
        // One second passes after the start, so closing the window is what must release the
        // recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        w.closeWindow();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
    }

    @Test
    public void barcodeReaderShowsTheDecodedTextCopiesItAndResumes() throws Exception {
        AppWindowBase w = open("barcode-reader", null);
        surfaceReady((TextureView) content(w).findViewById(R.id.camera_surface));
        Camera camera = ReflectionHelpers.getField(w, "camera");
        // Delivers one preview frame containing the encoded text to the preview callback.
        shadowOf(camera).invokePreviewCallback(frameWith("https://example.org/qr", camera));
        idle();

        View dlg = qrDialog();
        assertEquals("https://example.org/qr", text(dlg, R.id.appd_text));
        // Preview stays stopped while the result dialog is shown.
        assertFalse(shadowOf(camera).isPreviewing());
        dlg.findViewById(R.id.appd_qrcode_copy).performClick();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.org/qr", cm.getText().toString());

        dlg.findViewById(R.id.appd_qrcode_cancel).performClick();
        // Preview restarts within 300 ms of Cancel, and the scanner window stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(camera).isPreviewing());
        assertNotNull(openWindow("barcode-reader"));

        // a second code, opened: shared as a URL and the scanner closes
        shadowOf(camera).invokePreviewCallback(frameWith("example.net", camera));
        idle();
        qrDialog().findViewById(R.id.appd_qrcode_open).performClick();
        idle();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(QLShareURL.class.getName(), share.getComponent().getClassName());
        assertEquals("http://example.net", share.getStringExtra("URL"));
        assertNull(openWindow("barcode-reader"));
    }

    /** An NV21 preview frame of the camera's preview size whose luminance holds a QR code. */
    static byte[] frameWith(String text, Camera camera) throws Exception {
        // Builds the frame in NV21 layout: a luminance plane of width × height bytes followed by
        // half as many chroma bytes, width × height × 3 / 2 in total. For example, a 640x480
        // preview gives 307200 + 153600 = 460800 bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square the size of the preview height and fills the left part of each row.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Set modules become 0 (dark) and all other pixels, including columns beyond the
                // code, 255 (light); the chroma bytes stay 0.
                nv21[y * size.width + x] = (byte) (x < m.getWidth() && m.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void flashlightLightsAtOpenAndTogglesOnTap() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AppWindowBase w = open("flashlight", null);
        // The camera is held in a static field of FlashlightApp, read by reflection; opening the
        // window turns on the torch.
        Camera camera = ReflectionHelpers.getStaticField(FlashlightApp.class, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(app.getString(R.string.app_flashlight_desc_on), w.getCurrentDescription());

        // The power button toggles between off and torch, and the description follows the state.
        content(w).findViewById(R.id.app11_powerButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(app.getString(R.string.app_flashlight_desc_off), w.getCurrentDescription());
        content(w).findViewById(R.id.app11_powerButton).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void flashlightWithoutAFlashIsDisabled() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        AppWindowBase w = open("flashlight", null);
        // Without the flash feature, the power button is disabled.
        assertFalse(content(w).findViewById(R.id.app11_powerButton).isEnabled());
    }
}
