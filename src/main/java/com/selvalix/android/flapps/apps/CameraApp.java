/*
 * Runs a camera inside a floating window on the deprecated android.hardware.Camera API, taking
 * JPEG photos and recording MP4 video into the app's storage folders. getView builds the layout
 * and sets the preferences store; the camera opens only once the TextureView reports its surface,
 * and openCamera then releases any previous camera, sets focus, flash, picture size and
 * orientation, and starts the preview. The buttons switch cameras, toggle photo and video mode,
 * and take a photo or start and stop a recording. Flash mode and per-camera video and photo sizes
 * persist in the "General" preferences, which getView must load before the menu or the camera code
 * reads them.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.dialogs.AppListDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CameraApp extends AppWindowBase {

    /**
     * Index passed to Camera.open and getCameraInfo; the facing button cycles it from 0 to
     * getNumberOfCameras() - 1, and openCamera overwrites it with the id it opens.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Null until openCamera succeeds, and set back to null only when releaseCamera's release call
     * completes.
     */
    private Camera camera = null;
    /**
     * Kept so the facing button can reopen a different camera onto the same preview surface.
     */
    private SurfaceTexture previewTexture = null;
    /**
     * Video mode flag; updateControls forces it back to false when the current camera has no
     * supported camcorder profile.
     */
    private boolean videoMode = false;
    /**
     * True from early in startRecording until stopRecording; while set, camera switching, mode
     * toggling and touch focus are ignored.
     */
    private boolean recording = false;
    private FrameLayout rootLayout = null;
    private MediaRecorder mediaRecorder = null;
    /**
     * Wall-clock start of the current recording in milliseconds, used for the elapsed-time label;
     * reset to 0 on stop.
     */
    private long recordStartTime = 0;
    /**
     * Background timer that refreshes the elapsed-time label every 500 ms while recording.
     */
    private Timer recordTimer = null;
    /**
     * Loaded in getView; every method that reads settings depends on getView having run first.
     */
    private FileSharedPreferences prefs = null;
    /**
     * Profiles in ascending resolution with their display labels, used to build the quality dialog
     * and to count supported profiles.
     */
    private List<Pair<Integer, String>> videoFormats = new ArrayList<>();
    /**
     * Default-choice order for resolveVideoFormat: 720p first, then 480p, 1080p and 2160p, then
     * the small formats.
     */
    private List<Integer> videoProfileIds = new ArrayList<>();

    private MenuItem2 videoQualityItem = null;
    private MenuItem2 photoQualityItem = null;
    private MenuItem2 flashItem = null;


    /**
     * Created on the constructing thread's looper, so the posted focus retries run there.
     */
    private Handler handler = new Handler();
    /**
     * Empty callback; the outcome of an autofocus pass is ignored.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    /**
     * Retries autofocus every 500 ms for as long as the call throws; focusOnTouch and
     * releaseCamera remove any pending retry.
     */
    private Runnable autoFocusRetry = new Runnable() {
        @Override
        public void run() {
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                handler.postDelayed(autoFocusRetry, 500);
            }
        }
    };
    /* right amount of degrees to rotate display */
    private int displayOrientation = 0;
    /**
     * Rotation in degrees for saved output: passed to MediaRecorder.setOrientationHint and to
     * Camera.Parameters.setRotation for JPEGs.
     */
    private int orientationHint = 0;

    /**
     * Fills the two fixed profile tables; nothing touches the camera or preferences here.
     */
    public CameraApp() {
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_QCIF, "QCIF (176 x 144)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_QVGA, "QVGA (320 x 240)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_CIF, "CIF (352 x 288)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_480P, "480p (720 x 480)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_720P, "720p (1280 x 720)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_1080P, "1080p (1920 x 1080)"));
        videoFormats.add(new Pair<>(CamcorderProfile.QUALITY_2160P, "2160p (3840 x 2160)"));

        videoProfileIds.add(CamcorderProfile.QUALITY_720P);
        videoProfileIds.add(CamcorderProfile.QUALITY_480P);
        videoProfileIds.add(CamcorderProfile.QUALITY_1080P);
        videoProfileIds.add(CamcorderProfile.QUALITY_2160P);
        videoProfileIds.add(CamcorderProfile.QUALITY_CIF);
        videoProfileIds.add(CamcorderProfile.QUALITY_QVGA);
        videoProfileIds.add(CamcorderProfile.QUALITY_QCIF);

    }

    /**
     * Stops any recording before releasing, because the recorder holds the unlocked camera and
     * stopRecording reconnects it first.
     */
    @Override
    public void destroy() {
        stopRecording();
        releaseCamera();
    }

    /**
     * Builds three menu items that share type 6 and differ only in their extra value (0 video
     * quality, 1 photo quality, 2 flash), which processContextMenu uses to dispatch; the flash
     * label reflects the stored mode.
     */
    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        videoQualityItem = new MenuItem2(6, getContext().getString(R.string.app_camera_video_quality)).setExtra(0);
        photoQualityItem = new MenuItem2(6, getContext().getString(R.string.app_camera_photo_quality)).setExtra(1);
        flashItem = new MenuItem2(6, getFlashModeLabel()).setExtra(2);
        menu.addItem(videoQualityItem);
        menu.addItem(photoQualityItem);
        menu.addItem(flashItem);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 selectedItem) {

        super.processContextMenu(selectedItem);

        // Each extra value is tested with its own if, so the base class handling above always runs
        // first.
        if (selectedItem.getExtra() == 0) {
            showVideoQualityMenu();
        }
        if (selectedItem.getExtra() == 1) {
            showPhotoQualityMenu();
        }
        if (selectedItem.getExtra() == 2) {
            // Flash mode cycles 0 auto, 1 on, 2 off and then back to 0; for example, a stored 2
            // becomes 3 and wraps to 0.
            int mode = prefs.getInt("CAMERA_FLASH_MODE", 0);
            mode++;
            if (mode == 3) {
                mode = 0;
            }
            prefs.edit().putInt("CAMERA_FLASH_MODE", mode).commit();
            flashItem.setLabel(getFlashModeLabel());
            // Updates the label and pushes the new mode to the open camera right away instead of
            // waiting for the next shot.
            applyFlashMode();
        }

    }

    /**
     * Maps the stored flash mode to a label; any value other than 0 or 1 reads as off, matching
     * applyFlashMode's default.
     */
    private String getFlashModeLabel() {

        switch (prefs.getInt("CAMERA_FLASH_MODE", 0)) {
            case 0:
                return getContext().getString(R.string.app_camera_flash_auto);
            case 1:
                return getContext().getString(R.string.app_camera_flash_on);
            case 2:
            default:
                return getContext().getString(R.string.app_camera_flash_off);
        }

    }

    /**
     * Disables a quality item when the current camera offers nothing to choose; the last step of
     * openCamera calls it, so it uses the items getContextMenu created.
     */
    private void refreshMenuItems() {

        if (countSupportedProfiles(cameraId) == 0) {
            videoQualityItem.setDisabled(true);
        } else {
            videoQualityItem.setDisabled(false);
        }

        // Reads the open camera's parameters, so this needs a camera from openCamera.
        if (countPictureSizes() == 0) {
            photoQualityItem.setDisabled(true);
        } else {
            photoQualityItem.setDisabled(false);
        }



    }

    /**
     * Inflates the camera layout and wires its listeners; the camera is not opened here but when
     * the texture surface becomes available.
     */
    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        prefs = FileSharedPreferences.getInstance(getContext(), "General");

        rootLayout = (FrameLayout) inflater.inflate(R.layout.app_52_layout, null);

        final TextureView preview = (TextureView) rootLayout.findViewById(R.id.camera_surface);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                              @Override
                                              public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                                                  previewTexture = surfaceTexture;
                                                  // The first open always uses camera 0, whatever
                                                  // cameraId held before.
                                                  openCamera(0, surfaceTexture);
                                              }

                                              @Override
                                              public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

                                              }

                                              @Override
                                              public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                                  // Returning false tells TextureView not to release
                                                  // the SurfaceTexture itself.
                                                  return false;
                                              }

                                              @Override
                                              public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                                              }
                                          }

        );
        // Starts focusing only on a finger-down with an open camera, calls show2 on every touch,
        // and returns false so the event is not consumed.
        preview.setOnTouchListener(new View.OnTouchListener() {
                                       @Override
                                       public boolean onTouch(View view, MotionEvent motionEvent) {

                                           if (camera != null) {
                                               if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                                   focusOnTouch(motionEvent);
                                               }
                                           }
                                           getWindow().show2();
                                           return false;
                                       }
                                   }

        );

        // Runs before any camera is open; it reads only static camera info and layout views.
        updateControls();

        final ImageView facing = (ImageView) rootLayout.findViewById(R.id.camera_facing);
        final ImageView mode = (ImageView) rootLayout.findViewById(R.id.camera_mode);
        final ImageView action = (ImageView) rootLayout.findViewById(R.id.camera_action);
        // With fewer than two cameras there is nothing to switch to, so the facing button is
        // hidden.
        if (Camera.getNumberOfCameras() < 2) {
            facing.setVisibility(View.INVISIBLE);
        }
        facing.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          // Ignored during recording; otherwise the id advances
                                          // and wraps, so with two cameras it goes 0, 1, 0, and
                                          // the new camera reopens on the saved surface.
                                          if (!recording) {
                                              cameraId++;
                                              if (cameraId >= Camera.getNumberOfCameras()) {
                                                  cameraId = 0;
                                              }
                                              openCamera(cameraId, previewTexture);
                                              updateControls();
                                          }
                                      }
                                  }

        );
        // Mode toggling is blocked during recording so the recording controls stay consistent.
        mode.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (!recording) {
                                            videoMode = !videoMode;
                                            updateControls();
                                        }
                                    }
                                }

        );
        // In video mode the same button starts or stops recording and refreshes the icons; in
        // photo mode it takes a picture.
        action.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View view) {
                                          if (videoMode) {
                                              if (recording) {
                                                  stopRecording();
                                              } else {
                                                  startRecording();
                                              }
                                              updateControls();
                                          } else {
                                              takePhoto();
                                          }
                                      }
                                  }

        );

        return rootLayout;
    }

    /**
     * Called from the timer thread, so the label update is posted to the UI thread. Elapsed
     * milliseconds are cut to whole seconds and shown as zero-padded minutes and seconds: 75,500
     * ms gives 75 s and "01:15". Minutes are not wrapped into hours, so 3,700 s shows "61:40".
     */
    private void updateRecordTimer() {

        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView time = (TextView) rootLayout.findViewById(R.id.camera_time);
                    time.setVisibility(View.VISIBLE);
                    long start = System.currentTimeMillis();
                    start -= recordStartTime;
                    start = start / 1000;
                    String seconds = String.valueOf(start % 60);
                    String minutes = String.valueOf(start / 60);
                    if (seconds.length() < 2) {
                        seconds = "0" + seconds;
                    }
                    if (minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    time.setText(minutes + ":" + seconds);
                } catch (Exception | Error e) {
                }
            }
        });

    }

    /**
     * Sets icons and visibility from the camera's facing, the mode and the recording state; the
     * mode button shows the icon of the mode you would switch to. Any failure, such as a missing
     * view, is swallowed.
     */
    private void updateControls() {

        try {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            ImageView facing = (ImageView) rootLayout.findViewById(R.id.camera_facing);
            ImageView mode = (ImageView) rootLayout.findViewById(R.id.camera_mode);
            ImageView action = (ImageView) rootLayout.findViewById(R.id.camera_action);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                facing.setImageResource(R.drawable.ic_camera_rear_white_24dp);
            } else {
                facing.setImageResource(R.drawable.ic_camera_front_white_24dp);
            }

            // A camera without any camcorder profile cannot record, so the mode button is hidden
            // and photo mode is forced.
            if (countSupportedProfiles(cameraId) == 0) {
                mode.setVisibility(View.INVISIBLE);
                videoMode = false;
            } else {
                mode.setVisibility(View.VISIBLE);
            }

            // The time label is hidden first and shown again only in the recording branch below.
            rootLayout.findViewById(R.id.camera_time).setVisibility(View.GONE);

            if (videoMode) {
                mode.setImageResource(R.drawable.ic_camera_alt_white_48dp);
                if (recording) {
                    rootLayout.findViewById(R.id.camera_time).setVisibility(View.VISIBLE);
                    action.setImageResource(R.drawable.ic_stop_white_48dp);
                    mode.setVisibility(View.INVISIBLE);
                    facing.setVisibility(View.INVISIBLE);
                } else {
                    action.setImageResource(R.drawable.ic_fiber_manual_record_white_48dp);
                    mode.setVisibility(View.VISIBLE);
                    facing.setVisibility(View.VISIBLE);
                }
            } else {
                mode.setImageResource(R.drawable.ic_videocam_white_24dp);
                action.setImageResource(R.drawable.ic_camera_alt_white_48dp);
            }

        } catch (Exception | Error e) {
        }

    }

    /**
     * Logs the message and each stack frame, then shows the error overlay, posted so it runs on
     * the UI thread even when called from elsewhere.
     */
    private void logError(Throwable e) {

        StackTraceElement[] elems = e.getStackTrace();

        FaLog.info("{}", e.getMessage());
        for (StackTraceElement el : elems) {
            FaLog.info("{} [{}:{}]", el.getFileName(), el.getMethodName(), el.getLineNumber());
        }

        if (rootLayout != null) {
            rootLayout.post(new Runnable() {
                @Override
                public void run() {
                    rootLayout.findViewById(R.id.camera_error).setVisibility(View.VISIBLE);
                }
            });
        }

    }


    /**
     * Order matters here: set the video focus mode, unlock the camera so MediaRecorder can take
     * it, start the elapsed-time display, then configure the recorder with camera, sources,
     * orientation, profile and output file before prepare and start. Any failure past the focus
     * step goes to logError.
     */
    private void startRecording() {
        try {

            try {
                Camera.Parameters params = camera.getParameters();
                List<String> modes = params.getSupportedFocusModes();
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
                camera.setParameters(params);
            } catch (Exception e) {
            }

            // Camera.unlock must come before MediaRecorder.setCamera; stopRecording calls
            // reconnect to take the camera back.
            camera.unlock();

            recording = true;
            recordStartTime = System.currentTimeMillis();
            // An immediate update shows 00:00 at once; the timer then refreshes every 500 ms,
            // starting 500 ms later.
            updateRecordTimer();

            recordTimer = new Timer();
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateRecordTimer();
                }
            }, 500, 500);


            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            try {
                // Sources must be set before setProfile, which sets the output format and encoders
                // from the profile.
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            } catch (Exception e) {
            }
            try {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            } catch (Exception e) {
            }

            try {
                FaLog.info("VIDEO ORIENTATION: {} / {}", orientationHint, displayOrientation);
                mediaRecorder.setOrientationHint(orientationHint);
            } catch (Exception e) {
                FaLog.info("Problem settings video orientation.", e);
            }

            // Uses the stored or default profile for this camera.
            CamcorderProfile profile = CamcorderProfile.get(cameraId, resolveVideoFormat(cameraId));
            mediaRecorder.setProfile(profile);

            // Each recording gets a new file named with the current millisecond timestamp under
            // the app's "videos" folder.
            File folder = StorageFiles.getOrCreateAppFile(getContext(), "videos", "Video_" + System.currentTimeMillis() + ".mp4");
            mediaRecorder.setOutputFile(folder.getAbsolutePath());
            // A recorder error stops the recording the same way the stop button does.
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int i, int i1) {
                    stopRecording();
                }
            });
            mediaRecorder.prepare();
            mediaRecorder.start();

        } catch (Exception e) {
            logError(e);
        }

    }

    /**
     * Can be called when idle: a missing timer's failure is swallowed and the rest is skipped
     * unless recording is set. Each step has its own try so one failure does not block the others,
     * and the flags reset at the end.
     */
    private void stopRecording() {
        try {
            recordTimer.cancel();
        } catch (Exception | Error e) {
        }
        if (recording) {
            try {
                camera.reconnect();
            } catch (Exception | Error e) {
            }
            try {
                mediaRecorder.stop();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            try {
                mediaRecorder.release();
            } catch (Exception | Error e) {
            }
            recording = false;
            recordStartTime = 0;
        }
    }

    /**
     * Lists only the profiles the current camera supports, in ascending resolution; each entry's
     * id is the profile constant as a string, and the entry matching the current format gets a
     * different third argument than the others.
     */
    private void showVideoQualityMenu() {

        List<AppListDialog.AppEntry> apps = new ArrayList<>();

        int format = resolveVideoFormat(cameraId);

        for (Pair<Integer, String> profile : videoFormats) {
            if (CamcorderProfile.hasProfile(cameraId, profile.first)) {
                AppListDialog.AppEntry ae = new AppListDialog.AppEntry(String.valueOf(profile.first), profile.second, profile.first == format ? Menu.NONE - 10 : Menu.NONE - 11);
                apps.add(ae);
            }
        }

        AppListDialog ld = new AppListDialog(getContext(), this, apps);
        ld.setMessage(getContext().getString(R.string.app_camera_video_quality));
        ld.setCallback(new ResultListener() {
            @Override
            public void onResult(Object value) {
                if (value != null) {
                    try {
                        String sel = (String) value;
                        // Stored per camera as "CAMERA_<id>_VIDEO_FORMAT", so each camera keeps
                        // its own choice; resolveVideoFormat reads it on the next recording.
                        prefs.edit().putInt("CAMERA_" + cameraId + "_VIDEO_FORMAT", Integer.parseInt(sel)).commit();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        });
        ld.showDialog();

    }

    /**
     * Returns the stored profile, or else the first profile in videoProfileIds that the camera
     * supports; for example, a camera with 480p and 1080p but no 720p gets 480p. With no stored
     * value and no supported profile it returns -1.
     */
    private int resolveVideoFormat(int cameraId) {

        int format = prefs.getInt("CAMERA_" + cameraId + "_VIDEO_FORMAT", -1);
        if (format == -1) {
            for (Integer profileId : videoProfileIds) {
                // Checks the field rather than the parameter; every shown caller passes the field,
                // so both agree.
                if (CamcorderProfile.hasProfile(this.cameraId, profileId)) {
                    return profileId;
                }
            }
        }
        return format;

    }

    /**
     * Counts how many of the listed profiles the camera supports; any exception counts as none.
     */
    private int countSupportedProfiles(int cameraId) {

        try {
            int counter = 0;
            Iterator<Pair<Integer, String>> it = videoFormats.iterator();
            while (it.hasNext()) {
                Pair<Integer, String> p = it.next();
                if (CamcorderProfile.hasProfile(cameraId, p.first)) {
                    counter++;
                }
            }
            return counter;
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Applies flash and picture size before each shot, since preferences may have changed since
     * the camera was opened. Raw and postview callbacks are null, so only the JPEG callback
     * receives data.
     */
    private void takePhoto() {
        try {

            applyFlashMode();
            choosePictureSize();
            camera.takePicture(new Camera.ShutterCallback() {
                                   @Override
                                   public void onShutter() {

                                       // The blink overlay flashes for 150 ms and the control
                                       // panel hides for 1500 ms; the preview is restarted then
                                       // because the camera stops it after takePicture.
                                       rootLayout.findViewById(R.id.camera_blink).setVisibility(View.VISIBLE);
                                       rootLayout.findViewById(R.id.camera_panel).setVisibility(View.INVISIBLE);
                                       rootLayout.postDelayed(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      rootLayout.findViewById(R.id.camera_blink).setVisibility(View.INVISIBLE);
                                                                  }
                                                              },
                                               150);
                                       rootLayout.postDelayed(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      try {
                                                                          rootLayout.findViewById(R.id.camera_panel).setVisibility(View.VISIBLE);
                                                                          camera.startPreview();
                                                                      } catch (Exception e) {
                                                                      }
                                                                  }
                                                              },
                                               1500);
                                   }
                               },
                    null,
                    null,
                    new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] bytes, Camera camera) {
                            try {
                                // Each photo gets a new timestamp-named file under the app's
                                // "photos" folder; a write failure shows the same toast as a
                                // capture failure.
                                File folder = StorageFiles.getOrCreateAppFile(getContext(), "photos", "Photo_" + System.currentTimeMillis() + ".jpg");
                                FileUtils.writeByteArrayToFile(folder, bytes);
                            } catch (Exception | Error e) {
                                Toast.makeText(getContext(), R.string.app_camera_cannot_take_photo, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        } catch (Exception | Error e) {
            Toast.makeText(getContext(), R.string.app_camera_cannot_take_photo, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Needs an open camera; refreshMenuItems uses the count to enable the photo quality item.
     */
    private int countPictureSizes() {
        return camera.getParameters().getSupportedPictureSizes().size();
    }

    /**
     * Create a Rect based on a center point and the width/height of the touch area
     */
    private Rect buildFocusRect(float x, float y, float coefficient) {
        // Camera focus and metering areas use a fixed -1000..1000 space on each axis, whatever the
        // view size. The touch point is mapped into that space, undoing the preview's display
        // rotation and the front camera's mirroring, and given a half-size of 300 * coefficient.
        // For example, unrotated with a 1000 px wide root and x = 750, left = 0.75 * 2000 - 1000
        // = 500, giving a horizontal span of 200..800. At x = 950 the centre is 900 and the right
        // edge is clamped to 1000.
        int focusAreaSize = (int) (300 * coefficient);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Matrix matrix = new Matrix();
        matrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(rootLayout.getWidth() / 2000f, rootLayout.getHeight() / 2000f);
        matrix.postTranslate(rootLayout.getWidth() / 2f, rootLayout.getHeight() / 2f);
        // The matrix is built camera-to-view (mirror, rotate, scale the 2000-unit span to the
        // root's size, move the origin to the centre) and inverted in place, so mapPoints takes
        // touch pixels back to camera units.
        matrix.invert(matrix);
        float[] pts = {x, y};
        matrix.mapPoints(pts);
        int left = (int) pts[0];
        int top = (int) pts[1];
        return new Rect(Math.max(left - focusAreaSize, -1000), Math.max(top - focusAreaSize, -1000), Math.min(left + focusAreaSize, 1000), Math.min(top + focusAreaSize, 1000));
    }

    /**
     * Only acts when not recording and the camera supports focus areas. It cancels any pending
     * retry and running autofocus, builds identical focus and metering rectangles around the
     * touch, switches to macro focus if offered, applies the areas and starts one autofocus pass,
     * then flashes an indicator at the touch point for 300 ms.
     */
    private void focusOnTouch(MotionEvent event) {
        if (!recording) {
            Camera.Parameters params = camera.getParameters();
            if (params.getMaxNumFocusAreas() > 0) {

                try {
                    handler.removeCallbacks(autoFocusRetry);
                } catch (Exception e) {
                }

                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                }

                try {
                    Rect focusRect = buildFocusRect(event.getX(), event.getY(), 1.f);
                    Rect meteringRect = buildFocusRect(event.getX(), event.getY(), 1.f);

                    List<Camera.Area> focusList = new ArrayList<>();
                    List<Camera.Area> meteringList = new ArrayList<>();
                    focusList.add(new Camera.Area(focusRect, 1000));
                    meteringList.add(new Camera.Area(meteringRect, 1000));

                    // Macro mode is applied in its own setParameters call before the areas are
                    // added and applied again below.
                    if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                        camera.setParameters(params);
                    }

                    params.setFocusAreas(focusList);
                    // Metering areas are set only when the camera supports at least one.
                    if (params.getMaxNumMeteringAreas() > 0) {
                        params.setMeteringAreas(meteringList);
                    }
                    FaLog.info("FOCUSING TO: {}", focusRect);
                } catch (Exception ae) {
                }

                try {
                    // Parameters are applied here even if building the areas failed, so the focus
                    // mode change still takes effect.
                    camera.setParameters(params);
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                } catch (Exception e) {
                }

                // Centres the indicator on the touch by offsetting half its size, shown at half
                // opacity.
                final View fArea = rootLayout.findViewById(R.id.camera_farea);
                fArea.setTranslationX(event.getX() - fArea.getWidth() / 2);
                fArea.setTranslationY(event.getY() - fArea.getHeight() / 2);
                fArea.setAlpha(0.5f);
                fArea.setVisibility(View.VISIBLE);

                fArea.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fArea.setVisibility(View.INVISIBLE);
                    }
                }, 300);

            }
        }
    }

    /**
     * Maps the stored mode to a flash mode and sets it only if the camera lists it; a camera with
     * no flash returns a null list and its mode stays unchanged. Failures, such as no open camera,
     * are swallowed.
     */
    private void applyFlashMode() {
        try {

            String mode = null;
            switch (prefs.getInt("CAMERA_FLASH_MODE", 0)) {
                case 0:
                    mode = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
                case 1:
                    mode = Camera.Parameters.FLASH_MODE_ON;
                    break;
                default:
                    mode = Camera.Parameters.FLASH_MODE_OFF;
                    break;
            }

            // torch, off, auto, on, red-eye,

            Camera.Parameters cameraParams = camera.getParameters();
            List<String> modes = cameraParams.getSupportedFlashModes();
            if (mode != null) {
                if (modes != null && modes.contains(mode)) {
                    cameraParams.setFlashMode(mode);
                }
            }
            camera.setParameters(cameraParams);

        } catch (Exception e) {
        }
    }

    /**
     * Lists the camera's picture sizes by their position in a copied list; the dialog returns that
     * position, and the callback reads the same copy to store "WxH" under
     * "CAMERA_<id>_PHOTO_FORMAT". For example, 4000 x 3000 is stored as "4000x3000"; the current
     * size is marked by comparing that spaceless form.
     */
    private void showPhotoQualityMenu() {

        final List<Camera.Size> sizes = new ArrayList<>();
        List<AppListDialog.AppEntry> apps = new ArrayList<>();

        String currentFormat = getPhotoFormat();

        sizes.addAll(camera.getParameters().getSupportedPictureSizes());
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            AppListDialog.AppEntry ae = new AppListDialog.AppEntry(String.valueOf(i), size.width + " x " + size.height, (  (size.width + "x" + size.height).equals(currentFormat) ? Menu.NONE - 10 : Menu.NONE - 11) );
            apps.add(ae);
        }

        AppListDialog ld = new AppListDialog(getContext(), this, apps);
        ld.setMessage(getContext().getString(R.string.app_camera_photo_quality));
        ld.setCallback(new ResultListener() {
            @Override
            public void onResult(Object value) {
                if (value != null) {
                    try {
                        int sel = Integer.parseInt( (String) value);

                        prefs.edit().putString("CAMERA_" + cameraId + "_PHOTO_FORMAT", sizes.get(sel).width + "x" + sizes.get(sel).height).commit();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        });
        ld.showDialog();

    }

    /**
     * Finds the stored size and the largest size in one pass and applies the stored one if the
     * camera has it, else the largest. "Largest" means strictly greater in both width and height
     * than the best so far, so order matters: for 1920x1080 then 1600x1200, 1920x1080 is kept,
     * since 1600 is narrower.
     */
    private void choosePictureSize() {

        try {

            int maxHeight = 0;
            int maxWidth = 0;
            Camera.Size maxPhotoSize = null;
            Camera.Size selectedSize = null;
            String format = getPhotoFormat();

            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> sizes = cameraParams.getSupportedPictureSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if ((maxWidth < size.width) && (maxHeight < size.height)) {
                        maxHeight = size.height;
                        maxWidth = size.width;
                        maxPhotoSize = size;
                    }
                    if (format != null && format.equals(size.width + "x" + size.height)) {
                        selectedSize = size;
                    }
                }
            }
            // A stored format this camera does not offer falls back to the largest size.
            if (selectedSize != null) {
                cameraParams.setPictureSize(selectedSize.width, selectedSize.height);
                camera.setParameters(cameraParams);
            } else {
                if (maxPhotoSize != null) {
                    cameraParams.setPictureSize(maxPhotoSize.width, maxPhotoSize.height);
                    camera.setParameters(cameraParams);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Returns this camera's stored "WxH", or else the largest size by the same both-dimensions
     * rule, or null when the camera lists no sizes. When nothing is stored, choosePictureSize thus
     * matches the same size it would fall back to anyway.
     */
    private String getPhotoFormat() {
        String format = null;

        // Check if user has selected the format of photo.
        try {
            format = prefs.getString("CAMERA_" + cameraId + "_PHOTO_FORMAT", null);
        } catch (Exception e) {
        }

        // If not, choose the best.
        if (format == null) {
            int maxHeight = 0;
            int maxWidth = 0;
            List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if ((maxWidth < size.width) && (maxHeight < size.height)) {
                        maxHeight = size.height;
                        maxWidth = size.width;
                    }
                }
            }
            if (maxWidth != 0) {
                format = maxWidth + "x" + maxHeight;
            }
        }
        return format;
    }


    /**
     * Each step has its own try so a failure cannot skip later steps; with no camera every step
     * throws and is ignored. The flash is switched off before the camera is handed back.
     */
    private void releaseCamera() {
        try {
            Camera.Parameters cameraParams = camera.getParameters();
            cameraParams.setFlashMode("off");
            camera.setParameters(cameraParams);
        } catch (Exception e) {
        }
        try {
            handler.removeCallbacks(autoFocusRetry);
        } catch (Exception e) {

        }
        try {
            camera.cancelAutoFocus();
        } catch (Exception e) {

        }
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            camera.setPreviewCallback(null);
        } catch (Exception e) {
        }
        try {
            camera.release();
            camera = null;
        } catch (Exception e) {

        }
    }

    /**
     * Releases the current camera first, since Camera.open fails while the camera is already held.
     * It then clears focus and metering areas, prefers continuous picture focus, applies flash and
     * picture size, sets orientation, attaches the preview surface and starts the preview. Any
     * uncaught failure shows the error overlay.
     */
    private void openCamera(int previewId, SurfaceTexture previewSurface) {

        try {
            releaseCamera();

            cameraId = previewId;
            camera = Camera.open(previewId);

            try {
                Camera.Parameters cameraParams = camera.getParameters();
                if (cameraParams.getMaxNumFocusAreas() > 0) {
                    cameraParams.setFocusAreas(null);
                }
                if (cameraParams.getMaxNumMeteringAreas() > 0) {
                    cameraParams.setMeteringAreas(null);
                }
                camera.setParameters(cameraParams);
            } catch (Exception e) {
            }

            try {
                Camera.Parameters cameraParams = camera.getParameters();
                List<String> modes = cameraParams.getSupportedFocusModes();
                if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                camera.setParameters(cameraParams);
            } catch (Exception e) {
            }

            applyFlashMode();
            choosePictureSize();

            // Orientation is set before the preview starts; it also sets the fields that touch
            // focus and recording use later.
            applyCameraOrientation(previewId, camera);

            camera.setPreviewTexture(previewSurface);
            camera.startPreview();

            refreshMenuItems();


        } catch (Exception e) {

            logError(e);


        }

    }

    /**
     * Derives the preview rotation and the saved-output rotation from the sensor orientation and
     * the display rotation. For a back camera at sensor 90 with the display at 90, both are (90 -
     * 90 + 360) % 360 = 0. For a front camera at sensor 270 with display 0, the preview uses (360
     * - 270) % 360 = 90 and the output uses 270.
     */
    private void applyCameraOrientation(int previewId, Camera camera) {
        try {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(previewId, info);

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int result;
            int resultHint;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
                resultHint = (info.orientation + degrees + 360) % 360;
            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
                resultHint = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);

            Camera.Parameters params = camera.getParameters();
            // setRotation controls the rotation recorded for JPEG output; the same value is kept
            // for the recorder's orientation hint.
            params.setRotation(resultHint);
            camera.setParameters(params);

            displayOrientation = result;
            orientationHint = resultHint;

        } catch (Exception | Error e) {
        }
    }

    /**
     * The callback set here resizes the window to half the screen in pixels and, if a camera is
     * open, recomputes its orientation, so a rotated display gets a correct preview.
     */
    @Override
    public void windowRegistered(final FloatWindow window) {
        window.setCallback(new Runnable() {
            @Override
            public void run() {
                Rect r = computeScreenRect(getContext(), false);
                getWindow().setSize(r.width(), r.height(), true);
                if (camera != null) {
                    try {
                        applyCameraOrientation(cameraId, camera);
                    } catch (Exception | Error e) {
                    }
                }
            }
        });
    }

    /**
     * Returns half the display size, in pixels or, with noRatio, divided by density into dp. For
     * 1080x1920 at density 2.625 that is 540x960 pixels, or 205x365 with noRatio, since the casts
     * truncate.
     */
    public static Rect computeScreenRect(Context context, boolean noRatio) {
        Rect rect = new Rect();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        int width = (int) (((double)metrics.widthPixels * 0.5) /  (noRatio ? metrics.density : 1));
        int height = (int) (((double)metrics.heightPixels * 0.5)/ (noRatio ? metrics.density : 1));

        rect.set(0, 0, width, height);

        return rect;
    }

    /**
     * The default window uses the half-screen size in dp with 20 added to the height.
     */
    @Override
    public WindowDefaults getSettings() {

        Rect r = computeScreenRect(getContext(), true);

        return new WindowDefaults(r.width(), r.height() + 20, false);

    }

}
