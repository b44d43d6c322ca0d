/*
 * Runs a floating-window barcode and QR scanner. getView inflates the layout, and once the
 * TextureView's surface exists it creates a zbar scanner and opens camera 0 into that texture.
 * openCamera releases any previous camera, then picks a preview size and display orientation and
 * installs a preview callback. That callback decodes frames and, on a hit, stops the preview and
 * shows a dialog until the user answers. The camera, texture, scanner, cameraId and scanLocked
 * fields are shared by the UI listeners, the context menu, the window callback and destroy, and an
 * autofocus loop keeps running on the shared Handler until releaseCamera removes it.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.dialogs.QrCodeDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class QrScannerApp extends AppWindowBase {

    static {
        // The native iconv library is loaded once, when the class is initialised, so it is present
        // before any scanning code runs.
        System.loadLibrary( "iconv" );
    }

    /**
     * Camera index in the range 0 to getNumberOfCameras()-1; it is changed by openCamera and by
     * the facing button.
     */
    private int cameraId = 0;
    /**
     * Null until the first successful open, and reset to null only when release() succeeds.
     */
    private Camera camera = null;
    /**
     * Kept so that the facing button and the context menu can reopen a camera onto the same
     * texture; it is null until onSurfaceTextureAvailable runs.
     */
    private SurfaceTexture surfaceTexture = null;
    private FrameLayout rootView = null;
    private ImageScanner scanner = null;
    private Handler handler = new Handler();
    /**
     * True while a result dialog is open; the preview callback drops every frame while it is set.
     */
    private boolean scanLocked = false;

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Each completed focus pass, successful or not, schedules the next one 999 ms later,
            // so focusing repeats until releaseCamera removes the runnable.
            handler.postDelayed(autoFocusRunnable, 999);
        }
    };

    private Runnable autoFocusRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                FaLog.info( "Autofocus!" );
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                // If autoFocus throws, for example because camera is null or not previewing, the
                // loop retries in 500 ms instead of stopping.
                handler.postDelayed(autoFocusRunnable, 500);
            }
        }
    };

    @Override
    public void processContextMenu(MenuItem2 item) {

        super.processContextMenu(item);

        // Item type 15 reopens the camera, using the item's extra as the camera id.
        if(item.getType()==15){
            openCamera(item.getExtra(), surfaceTexture);
        }

    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public void destroy() {

        // Only the camera is released here; the texture and scanner fields are left as they are.
        releaseCamera();

    }

    private void showCameraError(){

        // Before getView has inflated the layout there is no overlay to show.
        if( rootView == null ){
            return;
        }

        // Posted to the view's queue so the visibility change runs on the UI thread.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById( R.id.camera_error ).setVisibility( View.VISIBLE );
            }
        });

    }

    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // Stored in a field because showCameraError, openCamera and updateFacingIcon all look up
        // children through it.
        rootView = (FrameLayout)inflater.inflate( R.layout.app_53_layout, null );

        TextureView view = (TextureView)rootView.findViewById( R.id.camera_surface );
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                surfaceTexture = surface;
                // A new scanner is built each time the surface becomes available; a density of 1
                // on both axes makes zbar scan every pixel row and column.
                scanner = new ImageScanner();

                scanner.setConfig(0, Config.X_DENSITY, 1);
                scanner.setConfig(0, Config.Y_DENSITY, 1);

                // The first open always uses camera 0, whatever cameraId held before.
                openCamera(0, surface);

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the texture itself; the camera
                // is not released here either.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        updateFacingIcon();

        View panel = rootView.findViewById( R.id.camera_panel );
        final ImageView facingButton = (ImageView)rootView.findViewById( R.id.camera_facing );
        final ImageView torchButton = (ImageView)rootView.findViewById( R.id.camera_torch );

        // With fewer than two cameras there is nothing to switch to, so the panel is hidden.
        if( Camera.getNumberOfCameras()<2 ){
            panel.setVisibility( View.INVISIBLE );
        }

        facingButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id wraps around; with two cameras it goes 0, 1, 0.
                cameraId++;
                if(cameraId>=Camera.getNumberOfCameras()){
                    cameraId = 0;
                }

                openCamera(cameraId, surfaceTexture);
                updateFacingIcon();

            }
        });

        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If camera is null or getFlashMode returns null, the exception is swallowed and
                // neither the torch nor the icon tint changes.
                try {
                    Camera.Parameters params = camera.getParameters();
                    if(params.getFlashMode().equals("torch")){
                        params.setFlashMode("off");
                        torchButton.clearColorFilter();
                    } else {
                        params.setFlashMode("torch");
                        torchButton.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                    }
                    camera.setParameters(params);

                } catch(Exception e){
                }

            }
        });

        return rootView;
    }

    private void updateFacingIcon(){
        // Errors are swallowed as well as exceptions, so an invalid cameraId leaves the icon
        // unchanged.
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( cameraId, info );
            ImageView facing = (ImageView)rootView.findViewById( R.id.camera_facing );
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                facing.setImageResource( R.drawable.ic_camera_rear_white_24dp );
            } else {
                facing.setImageResource( R.drawable.ic_camera_front_white_24dp );
            }
        }catch (Exception | Error e){
        }
    }

    private void releaseCamera(){
        // Each step has its own try block, so a failing step, or a null camera, does not skip the
        // later ones; the torch is turned off first so it does not stay lit after release.
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode("off");
            camera.setParameters(params);
        } catch(Exception e){
        }

        try {
            handler.removeCallbacks( autoFocusRunnable );
        } catch (Exception e){
        }

        try {
            camera.cancelAutoFocus();
        } catch (Exception e){
        }

        try {
            camera.stopPreview();
        } catch (Exception e){
        }

        try {
            camera.setPreviewCallback(null);
        } catch (Exception e){
        }

        try {
            camera.release();
            camera = null;
        } catch (Exception e){
        }
    }

    private void openCamera( final int id, final SurfaceTexture surface ){

        try {

            // The previous instance must be released before Camera.open can succeed on the same
            // device.
            releaseCamera();

            // cameraId is set before opening, so the window callback uses the requested id even if
            // the open fails.
            cameraId = id;

            camera = Camera.open( id );

            Camera.Parameters params = camera.getParameters();

            /*
             * Making sure torch is off.
             */
            try {
                // getFlashMode may return null on a camera without flash; the resulting exception
                // is swallowed and setup continues.
                if(params.getFlashMode().equals("torch")){
                    params.setFlashMode("off");
                    camera.setParameters(params);
                }
            } catch(Exception e){
            }

            boolean isTorch = false;

            // The torch button is shown only when the supported flash modes include torch.
            if (params.getSupportedFlashModes() != null) {
                for (final String flashMode : params.getSupportedFlashModes()) {
                    if (flashMode.equals("torch")) {
                        isTorch = true;
                    }
                }
            }

            if( isTorch ){
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById( R.id.camera_torch ).setVisibility( View.VISIBLE );
                    }
                });
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        rootView.findViewById( R.id.camera_torch ).setVisibility( View.INVISIBLE );
                    }
                });
            }

            // The loop tracks the largest longer side up to 1024 and, separately, up to 1800. For
            // example, with 640x480, 1280x720 and 1920x1080 the values are 640, 1280 and 1920, so
            // max is 640 and maxbest is 1280. Since 640 is below 800, 1280x720 is chosen. If no
            // size fits either limit, the camera's default preview size is kept.
            int max = 0;
            int maxbest = 0;
            Camera.Size maxsize = null;
            Camera.Size maxsizebest = null;
            for( Camera.Size size : params.getSupportedPreviewSizes() ){
                int s = Math.max(size.width, size.height);
                FaLog.info( "SIZE: {}x{} ({})", size.width, size.height, s );
                if( s > max && s<=1024 ){
                    max = s;
                    maxsize = size;
                }
                if( s > maxbest && s<=1800){
                    maxbest = s;
                    maxsizebest = size;
                }
            }

            // take the biggest size up to 1024, unless it is below 800; then take the biggest up to 1800
            if( max < 800 && maxsizebest!=null ){
                maxsize = maxsizebest;
            }

            if(maxsize!=null) {
                FaLog.info("SETTING: {} x {}", maxsize.width, maxsize.height);
                params.setPreviewSize(maxsize.width, maxsize.height);
            }

            camera.setParameters( params );

            // Orientation is applied after the parameters are set and before the preview starts.
            applyDisplayOrientation( id, camera );

            camera.setPreviewTexture( surface );
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    try {

                        if( scanLocked ) {
                            return;
                        }

                        // The size is read back from the camera, so the image dimensions match the
                        // frame actually delivered. "Y800" is 8-bit greyscale, so zbar reads the
                        // first width*height bytes, which is the luminance plane of the default
                        // NV21 preview format.
                        Camera.Size size = QrScannerApp.this.camera.getParameters().getPreviewSize();
                        Image img = new Image(size.width, size.height, "Y800");
                        img.setData(data);

                        // scanImage returns 0 when no symbol was found in the frame.
                        if (scanner.scanImage(img) == 0) {
                            return;
                        }

                        String code = null;
                        // Only the first decoded symbol is used; any others are ignored.
                        for (Symbol sym : scanner.getResults()) {
                            code = sym.getData();
                            break;
                        }

                        if( code!=null ){

                            // The torch state is remembered before the torch is switched off, so
                            // it can be restored if scanning resumes.
                            boolean wasOn = false;
                            try {
                                Camera.Parameters params = QrScannerApp.this.camera.getParameters();
                                wasOn = params.getFlashMode().equals("torch");
                                params.setFlashMode("off");
                                QrScannerApp.this.camera.setParameters(params);
                            } catch (Exception e) {
                                FaLog.info( "Cannot change flash mode.", e );
                            }

                            // Stopping the preview halts frame delivery while the dialog is open.
                            QrScannerApp.this.camera.stopPreview();

                            final boolean torchOn = wasOn;

                            QrCodeDialog dialog = new QrCodeDialog(getContext(), QrScannerApp.this);
                            dialog.setMessage(getContext().getString(R.string.app_barcode));
                            dialog.setUrl(code);
                            dialog.setCallback(new ResultListener() {
                                @Override
                                public void onResult(Object object) {
                                    // A "close" result closes the window; any other result clears
                                    // the lock and, after 250 ms, restarts the preview and
                                    // relights the torch if it was on.
                                    if ("close".equals(object)) {
                                        closeWindow();
                                    } else {
                                        scanLocked = false;
                                        rootView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                QrScannerApp.this.camera.startPreview();
                                                if( torchOn ) {
                                                    try {
                                                        Camera.Parameters params = QrScannerApp.this.camera.getParameters();
                                                        params.setFlashMode("torch");
                                                        QrScannerApp.this.camera.setParameters(params);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }, 250);
                                    }
                                }
                            });
                            dialog.showDialog();
                            scanLocked = true;

                        }

                    } catch (Exception | Error e){
                        FaLog.info( "Cannot read QR code." );
                    }
                }
            });

            camera.startPreview();
            // The autofocus loop starts 500 ms after the preview starts.
            handler.postDelayed(autoFocusRunnable, 500);

        } catch (Exception e){
            // Any failure in the open sequence, including Camera.open throwing, shows the error
            // overlay instead of the preview.
            showCameraError();
        }

    }

    /**
     * Rotates the preview to match the display. For example, a back camera with sensor orientation
     * 90 on a display rotated 90 gives (90-90+360)%360 = 0. A front camera with orientation 270 at
     * rotation 0 gives (360-270)%360 = 90.
     */
    private void applyDisplayOrientation( int id, Camera camera ){

        try {

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( id, info );

            int rotatation = ((WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            int degrees = 0;
            // An unknown rotation value leaves degrees at 0.
            switch (rotatation) {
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

            int orientation = 0;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                orientation = (360 - (degrees + info.orientation) % 360) % 360;
            } else {
                orientation = (info.orientation - degrees + 360) % 360;
            }

            camera.setDisplayOrientation( orientation );

        } catch (Exception | Error e){
        }

    }

    @Override
    public void windowRegistered(final FloatWindow window) {

        // Each time the window runs this callback, it resizes itself to the computed pixel rect
        // and reapplies the preview orientation if a camera is open.
        window.setCallback( new Runnable() {
            @Override
            public void run() {
                Rect rect = computeWindowRect( getContext(), false );
                getWindow().setSize(rect.width(), rect.height(), false);
                if( camera!=null ){
                    try {
                        applyDisplayOrientation( cameraId, camera );
                    } catch (Exception | Error e){
                    }
                }
            }
        });

    }

    /**
     * Starts from half the screen width and 60% of its height, then derives one side from the
     * other. Portrait 1080x1920 px gives width 540 and height 810 (540*1.5). Landscape 1920x1080
     * px gives height 648 and width 790 (648*1.22 truncated). With asDp set, both are first
     * divided by the density.
     */
    public static Rect computeWindowRect( Context context, boolean asDp){
        Rect rect = new Rect();
        // width
        int width = 0;
        int height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        width = (int) (metrics.widthPixels * 0.5 / (asDp?metrics.density:1.0f));
        height = (int) (metrics.heightPixels * 0.6 / (asDp?metrics.density:1.0f));
        if(metrics.widthPixels < metrics.heightPixels) {
            height = (int) (width * 1.5);
        } else {
            width = (int) (height * 1.22);
        }
        rect.set(0, 0, width, height);
        return rect;
    }

    @Override
    public WindowDefaults getSettings(){
        // The defaults are sized in dp, while windowRegistered resizes in pixels, and the window
        // starts pinned.
        Rect rect = computeWindowRect( getContext(), true );
        WindowDefaults defaults = new WindowDefaults(rect.width(), rect.height(), false);
        defaults.setPinned(true);
        return defaults;
    }

}
