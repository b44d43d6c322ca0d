/*
 * Keeps each finger stroke as a Path paired by index with the Paint built when the stroke began,
 * and paints them over a white fill and an optional background bitmap. A touch down starts a
 * stroke and each move extends the last one. undo drops the newest pair, and setPicture and clear
 * drop all of them. getPicture renders the same onDraw into a new bitmap.
 */
package com.selvalix.tools.drawableview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A white canvas drawn on with a finger. Each stroke keeps the colour and width chosen when it
 * began; the last stroke can be undone. A loaded picture lies under the strokes.
 */
public class DrawableView extends View {

    /**
     * paths and paints always have the same length and share indexes; every add and remove touches
     * both lists, and onDraw relies on this.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private Bitmap background = null;
    private int color = Color.BLACK;
    private float strokeWidth = 8;
    private View.OnTouchListener alternativeOnTouch = null;

    public DrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener that sees every touch before the view draws with it, without taking it over
     * (the floating window brings itself to the front with it); null removes it.
     */
    public void setAlternativeOnTouch(View.OnTouchListener listener) {
        alternativeOnTouch = listener;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Width of the next strokes, in pixels. */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        setPicture(null);
    }

    /** Replaces everything with the given picture (null for a blank canvas). */
    public void setPicture(Bitmap picture) {
        paths.clear();
        paints.clear();
        background = picture;
        invalidate();
    }

    /** The whole drawing, the size of the view or of a larger loaded picture. */
    public Bitmap getPicture() {
        // Each side is at least 1 pixel, because createBitmap rejects zero; for example, a 300x200
        // view with a 400x100 background gives a 400x200 bitmap.
        int width = Math.max(Math.max(getWidth(), 1), background == null ? 1 : background.getWidth());
        int height = Math.max(Math.max(getHeight(), 1), background == null ? 1 : background.getHeight());
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Reuses onDraw so the returned picture matches the screen, white fill included.
        onDraw(new Canvas(picture));
        return picture;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (background != null) {
            canvas.drawBitmap(background, 0, 0, null);
        }
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (alternativeOnTouch != null) {
            // The listener's return value is ignored, so the view still draws with every touch.
            alternativeOnTouch.onTouch(this, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke gets its own Paint, which fixes the current colour and width, so
                // later setColor or setStrokeWidth calls leave earlier strokes unchanged.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                // A tap alone leaves a dot.
                path.moveTo(event.getX(), event.getY());
                path.lineTo(event.getX(), event.getY());
                paths.add(path);
                paints.add(paint);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move before any down has no stroke to extend and only triggers a redraw.
                if (!paths.isEmpty()) {
                    Path last = paths.get(paths.size() - 1);
                    // The batched samples gathered since the last event are added first, so a fast
                    // move keeps its in-between points instead of jumping straight to the newest
                    // one.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        last.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    last.lineTo(event.getX(), event.getY());
                }
                break;
            default:
                // Up, cancel and every other action leave the strokes alone and skip the redraw,
                // but still claim the event.
                return true;
        }
        invalidate();
        return true;
    }
}
