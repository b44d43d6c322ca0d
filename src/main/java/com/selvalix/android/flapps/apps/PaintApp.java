/*
 * Provides a drawing surface in a floating window, backed by a DrawableView. getView builds a row
 * of colour swatches, a width bar and the undo and clear buttons, all acting on that view. It also
 * creates the FileChooserDialog, which handles the file menu items and calls back onReset, onLoad
 * and onSave. Saved data is the picture as PNG inside a zlib stream, and loading reverses that.
 * canvasView and fileManager exist only after getView, and the menu and file callbacks rely on
 * them.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.dialogs.FileChooserDialog;
import com.selvalix.tools.drawableview.DrawableView;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Floating paint window: draw with a chosen colour and width, undo and clear. Pictures are kept
 * as paints/<name>.fap, a zlib-deflated PNG, through the FileChooserDialog menu items.
 */
public class PaintApp extends AppWindowBase implements FileChooserDialog.FileIoListener {

    /**
     * Swatch colours in display order; the first swatch starts highlighted.
     */
    private static final int[] COLORS = { 0xFF000000, 0xFF9E9E9E, 0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835 };

    private DrawableView canvasView = null;
    private FileChooserDialog fileManager = null;

    @Override
    public void destroy() {
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        FileChooserDialog.addMenuItems(getContext(), menu, true, true, true);
        menu.buildItems(true);
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        fileManager.processContextMenu(item);
    }

    @Override
    public String getCurrentDescription() {
        // Null before getView creates the dialog; afterwards, the dialog's current file name.
        return fileManager == null ? null : fileManager.getFileName();
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_37_paint, null);
        canvasView = (DrawableView) view.findViewById(R.id.app37_canvas);
        fileManager = new FileChooserDialog(getContext(), this, "fap", "paints", true, R.drawable.ico_paint, null, this);

        // One swatch per colour; the chosen one is fully opaque.
        final LinearLayout colors = (LinearLayout) view.findViewById(R.id.app37_colors);
        int margin = (int) (3 * getContext().getResources().getDisplayMetrics().density);
        for (final int color : COLORS) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            // Only the first colour starts opaque, and every other swatch is dimmed to 0.35.
            swatch.setAlpha(color == COLORS[0] ? 1f : 0.35f);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    canvasView.setColor(color);
                    for (int i = 0; i < colors.getChildCount(); i++) {
                        // Compares each child with the clicked view, so exactly one swatch is
                        // opaque afterwards.
                        colors.getChildAt(i).setAlpha(colors.getChildAt(i) == v ? 1f : 0.35f);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(margin, margin, margin, margin);
            colors.addView(swatch, lp);
        }

        final float density = getContext().getResources().getDisplayMetrics().density;
        SeekBar width = (SeekBar) view.findViewById(R.id.app37_width);
        // Applies the bar's starting value at once, with progress taken as dp. Progress 0 is
        // raised to 1 so that a stroke never has zero width; progress 4 at density 2 gives 8 px.
        canvasView.setStrokeWidth(Math.max(1, width.getProgress()) * density);
        width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                canvasView.setStrokeWidth(Math.max(1, progress) * density);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        view.findViewById(R.id.app37_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasView.undo();
            }
        });
        view.findViewById(R.id.app37_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canvasView.clear();
            }
        });
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(250, 300, true);
    }

    @Override
    public void onReset() {
        // A reset from the dialog empties the canvas, including its undo history as far as clear()
        // drops it.
        canvasView.clear();
        ActiveWindowsApp.refresh(false);
    }

    @Override
    public void onLoad(InputStream in) throws IOException {
        // Old paints moved by LegacyMigration are deflated the same way.
        byte[] png = IOUtils.toByteArray(new InflaterInputStream(in));
        // The whole stream is inflated into memory before decoding. decodeByteArray returns null
        // for data that is not an image, and that is reported as an IOException.
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (picture == null) {
            throw new IOException("Not a picture");
        }
        canvasView.setPicture(picture);
        ActiveWindowsApp.refresh(false);
    }

    @Override
    public void onSave(OutputStream out) throws IOException {
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        // PNG is lossless, so compress ignores the quality of 100.
        canvasView.getPicture().compress(Bitmap.CompressFormat.PNG, 100, deflater);
        // The dialog closes the file; finish() only ends the zlib stream.
        deflater.finish();
        ActiveWindowsApp.refresh(false);
    }
}
