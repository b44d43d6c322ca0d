/*
 * Builds launcher-style icons by drawing a colour-filtered copy of the ico_custom resource and
 * then a square image into its lower middle. fetchFavicon downloads a site's favicon on a
 * background thread, composes it over a background tinted with main_primary and writes the result
 * as myapps/<id>.png. loadCustomIcon later reads that same file, cuts the favicon area back out
 * and redraws it over a background tinted with a caller-chosen colour. Both methods share the file
 * naming and the 25/36/75/86 percent placement, so changing one side's rectangle or path breaks
 * the other.
 */
package com.selvalix.android.flapps.activities.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class FaviconLoader {

    /**
     * Loads custom icon.
     *
     * @param context context
     * @param color color will be used for icon's background
     * @param id custom icon ID
     * @return drawable, NULL when the icon file doesn't exist, the default icon at error
     */
    public static BitmapDrawable loadCustomIcon(Context context, int color, String id) {
        try {
            // The file name is built only from id; whether the file exists is the only thing that
            // decides between composing an icon and returning null.
            File icon = StorageFiles.getOrCreateFilesSubFile(context, "myapps", id + ".png");
            if (icon.exists()) {
                Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_custom);
                // A blank ARGB_8888 bitmap the size of the background is the drawing target; the
                // background goes onto it through the colour filter.
                Bitmap customBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(customBitmap);
                // The matrix zeroes every input colour channel and uses only the offset column, so
                // each pixel gets a constant colour derived from color, while the last row passes
                // alpha through unchanged and keeps the background's shape.
                float [] matrix = new float[] {
                        0,0,0,0, (color & 0xff0000) / 65535, // R
                        0,0,0,0, (color & 0xff00) / 255, // G
                        0,0,0,0, color & 0xff, // B
                        0,0,0,1, 0};
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                Paint paint = new Paint();
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(bg, 0, 0, paint);

                Bitmap bitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());

                // The saved PNG already holds a full composed icon, so this crop takes back the
                // favicon area at 25-75 percent across and 36-86 percent down, all scaled from the
                // width; at width 200 that is 50,72 to 150,172.
                float left = (bitmap.getWidth() / 100.f) * 25;
                float top = (bitmap.getWidth() / 100.f) * 36;
                float right = (bitmap.getWidth() / 100.f) * 75;
                float bottom = (bitmap.getWidth() / 100.f) * 86;
                // The same percentages on the new bitmap give the target square, so the favicon
                // lands in the same spot whatever size either bitmap has.
                float left2 = (customBitmap.getWidth() / 100.f) * 25;
                float top2 = (customBitmap.getWidth() / 100.f) * 36;
                float right2 = (customBitmap.getWidth() / 100.f) * 75;
                float bottom2 = (customBitmap.getWidth() / 100.f) * 86;

                canvas.drawBitmap(bitmap, new Rect((int)left, (int)top, (int)right, (int)bottom), new Rect((int)left2, (int)top2, (int)right2, (int)bottom2), new Paint());
                // Only the inputs are recycled; customBitmap lives on inside the returned
                // drawable.
                bg.recycle();
                bitmap.recycle();

                return new BitmapDrawable(context.getResources(), customBitmap);
            }
        } catch (Exception | Error e) {
            // Exception or Error, including out-of-memory while decoding, falls back to the plain
            // untinted ico_custom image.
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_custom));
        }
        // Reached only when no saved icon exists for this id.
        return null;
    }

    /**
     * Loads site's favicon. Simple and easy.
     *
     * @param context       context
     * @param id            id
     * @param url           URL address
     * @param callback      callback
     */
    public static void fetchFavicon(final Context context, final String id, final String url, final Callback callback) {
        // The download and drawing run on a new thread, so Callback.onComplete is called on that
        // thread and not on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole site URL is encoded into the service's domain_url query parameter.
                    URL infoUrl = new URL("https://www.google.com/s2/favicons?domain_url=" + URLEncoder.encode(url, "UTF-8"));
                    URLConnection connection = infoUrl.openConnection();
                    InputStream is = connection.getInputStream();

                    // The full response is read into memory in 4096-byte chunks until read returns
                    // -1.
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int result = is.read(chunk);
                    while (result != -1) {
                        buf.write(chunk, 0, result);
                        result = is.read(chunk);
                    }
                    is.close();

                    int color = context.getResources().getColor(R.color.main_primary);

                    // tints the background icon with the primary color
                    float [] colorMatrix = new float[] {
                        0,0,0,0, (color & 0xff0000) / 65535, // R
                        0,0,0,0, (color & 0xff00) / 255, // G
                        0,0,0,0, color & 0xff,  // B
                        0,0,0,1, 0};
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

                    Bitmap bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_custom);
                    Bitmap customBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(customBitmap);
                    Paint paint = new Paint();
                    paint.setColorFilter(filter);
                    canvas.drawBitmap(bg, 0, 0, paint);
                    // The bg variable is reused below for the decoded favicon.
                    bg.recycle();

                    // If the response does not decode as an image, decodeStream gives null and the
                    // resulting exception is swallowed here, so the file is still saved with only
                    // the tinted background.
                    try{
                        bg = BitmapFactory.decodeStream(new ByteArrayInputStream(buf.toByteArray()));
                        float pad = customBitmap.getWidth() / 2 / bg.getWidth();


                        // The target square is 50 percent of the width wide; for a 96 px icon it
                        // runs from 24,34 to 72,82 after truncation, and the favicon is scaled to
                        // fit it.
                        float left = (customBitmap.getWidth() / 100.f) * 25;
                        float top = (customBitmap.getWidth() / 100.f) * 36;
                        float right = (customBitmap.getWidth() / 100.f) * 75;
                        float bottom = (customBitmap.getWidth() / 100.f) * 86;

                        Rect rect = new Rect((int)left, (int)top, (int)right, (int)bottom);
                        canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), rect, new Paint());
                        bg.recycle();
                    }catch (Exception ignored){}

                    // This is the exact path loadCustomIcon reads, which is how a fetched favicon
                    // becomes a custom icon.
                    File saveFile = StorageFiles.getOrCreateFilesSubFile(context, "myapps", id + ".png");
                    customBitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(saveFile));

                    // The callback runs only after compress has been reached without an exception;
                    // any earlier failure only prints a stack trace.
                    if (callback != null) {
                        callback.onComplete();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called from the download thread, so implementations must post any UI work themselves.
     */
    public interface Callback {

        /**
         * Called when favicon is downloaded and installed to icon.
         */
        void onComplete();
    }
}
