/*
 * Boots the app as the launcher would, under Robolectric with native graphics. It resolves the
 * launcher activity from the package manager and builds it, lets the main looper run, then creates
 * and starts each service the startup queued, except accessibility services. After a second idle
 * it prints the visible texts of the activity and of each floating overlay window and saves each
 * as a PNG under target. It also reports the next activity the app asked to start. It asserts
 * nothing, so it fails only if a step throws.
 */
package com.selvalix.android.flapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app under Robolectric as Android would: the Application from the manifest, the
 * launcher activity, and the services it starts. Prints the screen's texts and saves it as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Gives posted main-thread work one simulated second, so services started from delayed
        // callbacks are already queued when the loop below drains them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drains the shadow's queue of started services; each one is built with the intent it was
        // started with and gets a single start command with start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            // The Service check keeps other classes out of asSubclass, which would throw;
            // accessibility services are left out of this run.
            if (android.app.Service.class.isAssignableFrom(service) && !android.accessibilityservice.AccessibilityService.class.isAssignableFrom(service)) {
                Robolectric.buildService(service.asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        print(main.getWindow().getDecorView(), "  ");
        save(main.getWindow().getDecorView(), "target/start-screen.png");
        // Robolectric's window manager also lists the activity's window, views added twice and views
        // no longer attached.
        List<View> overlays = new ArrayList<>();
        // The LinkedHashSet drops duplicate entries but keeps the order in which the views were
        // added, so the overlay numbers in the file names follow that order.
        for (View view : new LinkedHashSet<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())) {
            if (view.isAttachedToWindow() && view != main.getWindow().getDecorView()) overlays.add(view);
        }
        System.out.println("== floating views over other apps: " + overlays.size());
        for (int i = 0; i < overlays.size(); i++) {
            print(overlays.get(i), "  ");
            save(overlays.get(i), "target/start-overlay-" + i + ".png");
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("== then starts " + next.getComponent().getShortClassName());
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, even children that are visible themselves; empty
        // TextViews print nothing, and the indent is passed on unchanged, so the output is flat.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static void save(View view, String path) throws Exception {
        // An overlay that was never laid out is measured against at most 480 by 800 and laid out
        // at its measured size, at least 1 by 1, because createBitmap throws on a zero width or
        // height.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()));
        }
        // Draws at the view's current size, so an already laid-out decor view keeps its real
        // dimensions; PNG is lossless and ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream throws otherwise.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
