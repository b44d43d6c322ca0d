/*
 * Turns the camera flash into a torch from a small floating window with one power button. A single
 * Camera is held in a static field shared by all windows; the window that opens it sets ownsCamera
 * and is the only one whose destroy switches it off and releases it. getView opens the camera and
 * tries to light the torch at once, after which the button toggles between torch and off. Any
 * camera failure dims and disables the button and sets flashFailed, which getCurrentDescription
 * reports ahead of the on/off state.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

public class FlashlightApp extends AppWindowBase {

    /**
     * Static so that a second window sees the camera is taken; while it is non-null, getView
     * builds no layout and returns null.
     */
    private static Camera camera = null;

    private boolean flashOn = false;
    /**
     * Set only in the window that opened the camera; destroy checks it to decide who switches off
     * and releases.
     */
    private boolean ownsCamera = false;
    /**
     * Once set it is never cleared, so the description stays at unavailable for this window.
     */
    private boolean flashFailed = false;

    @Override
    public String getCurrentDescription() {
        if (flashFailed) {
            return getContext().getString(R.string.app_flashlight_desc_unavailable);
        } else if (flashOn) {
            return getContext().getString(R.string.app_flashlight_desc_on);
        } else {
            return getContext().getString(R.string.app_flashlight_desc_off);
        }
    }

    @Override
    public View getView() {
        View ret = null;
        // The whole setup is skipped when another window holds the camera, leaving ret null.
        if (camera == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rootView = inflater.inflate(R.layout.app_12_flashlight_view, null);
            ret = rootView;
            final LinearLayout powerButton = (LinearLayout) rootView.findViewById(R.id.app11_powerButton);
            final ImageView icon = (ImageView) rootView.findViewById(R.id.app11_icon);
            try {
                // If opening throws, the outer catch disables the button and marks the flash as
                // failed.
                camera = Camera.open();
                ownsCamera = true;

                // Without flash hardware the button is disabled, but the torch attempt below still
                // runs and any error from it lands in the inner catch.
                if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    powerButton.setAlpha(0.3f);
                    powerButton.setEnabled(false);
                }

                // One TypedValue is reused, so each color is copied out before the next
                // resolveAttribute overwrites it.
                TypedValue tv = new TypedValue();
                Resources.Theme theme = FloatingService.getThemedContext(getContext()).getTheme();
                theme.resolveAttribute(R.attr.appTextGreen, tv, true);
                int colorGreen = tv.data;
                theme.resolveAttribute(R.attr.appTextRed, tv, true);
                int colorRed = tv.data;
                try {

                    SurfaceView lDummySurfaceView = (SurfaceView) rootView.findViewById(R.id.app11_surface);
                    SurfaceHolder lSurfaceHolder = lDummySurfaceView.getHolder();

                    lSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                        public void surfaceCreated(SurfaceHolder pHolder) {
                        }

                        public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {
                        }

                        public void surfaceDestroyed(SurfaceHolder pHolder) {
                        }
                    });

                    // The torch is lit by attaching the layout's surface as preview display,
                    // setting TORCH mode and starting the preview; the empty callback only
                    // satisfies addCallback.
                    camera.setPreviewDisplay(lSurfaceHolder);
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(p);
                    camera.startPreview();
                    // The green icon marks the lit state, and flashOn is set only after every
                    // camera call above succeeded.
                    icon.setColorFilter(colorGreen, PorterDuff.Mode.SRC_IN);
                    flashOn = true;

                    ActiveWindowsApp.refresh(true);

                } catch (Exception e) {
                    // A failure here leaves the camera open and owned, so destroy still switches
                    // it off and releases it.
                    e.printStackTrace();
                    powerButton.setAlpha(0.3f);
                    powerButton.setEnabled(false);
                    flashFailed = true;
                    ActiveWindowsApp.refresh(true);
                }

                // The listener is attached even after a failed first attempt, though the button is
                // disabled by then.
                powerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Going from off to on repeats the full start sequence, preview
                            // display included, because the off branch stops the preview.
                            if (!flashOn) {
                                SurfaceView lDummySurfaceView = (SurfaceView) rootView.findViewById(R.id.app11_surface);
                                SurfaceHolder lSurfaceHolder = lDummySurfaceView.getHolder();

                                lSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
                                    public void surfaceCreated(SurfaceHolder pHolder) {
                                    }

                                    public void surfaceChanged(SurfaceHolder pHolder, int pFormat, int pWidth, int pHeight) {
                                    }

                                    public void surfaceDestroyed(SurfaceHolder pHolder) {
                                    }
                                });
                                camera.setPreviewDisplay(lSurfaceHolder);

                                Camera.Parameters p = camera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(p);
                                camera.startPreview();
                                icon.setColorFilter(colorGreen, PorterDuff.Mode.SRC_IN);
                            } else {
                                Camera.Parameters p = camera.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(p);
                                camera.stopPreview();
                                icon.setColorFilter(colorRed, PorterDuff.Mode.SRC_IN);
                            }
                            // Reached only when the branch above finished without throwing, so
                            // flashOn follows the last successful change.
                            flashOn = !flashOn;
                            ActiveWindowsApp.refresh(true);
                        } catch (Exception e) {
                            // On failure flashOn keeps its old value and the button stays disabled
                            // for the rest of this window's life.
                            e.printStackTrace();
                            powerButton.setAlpha(0.3f);
                            powerButton.setEnabled(false);
                            flashFailed = true;
                            ActiveWindowsApp.refresh(true);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                powerButton.setAlpha(0.3f);
                powerButton.setEnabled(false);
                flashFailed = true;
                ActiveWindowsApp.refresh(true);
            }
        }
        // Null when the camera was already held by another window.
        return ret;
    }

    @Override
    public void destroy() {
        // Two separate try blocks so release still runs if switching off fails. Only the window
        // that opened the shared camera releases it.
        if (!ownsCamera) {
            return;
        }
        // Cleared before the camera calls so that a repeated destroy returns at once.
        ownsCamera = false;
        try {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            camera.release();
            // Set to null only after release succeeds, which lets a later window open the camera
            // again; if release throws, the static field keeps the old instance and getView in any
            // window returns null.
            camera = null;
        } catch (Exception e) {
        }
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(170, 80, false);
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu ret = new WindowMenu(getContext(), this);
        // The menu gets no items of its own.
        ret.buildItems(false);
        return ret;
    }
}
