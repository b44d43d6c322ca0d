/*
 * Checks every layout under src/main/res/layout against the eight window themes, and every
 * attribute declared in attrs.xml against each theme, reading both from the working directory.
 * Failures are gathered into a list and asserted once as an empty joined string, so one run
 * reports every broken layout or attribute. THEMES and BACKGROUNDS are matched by index, with each
 * normal theme and its _Big variant side by side.
 */
package com.selvalix.android.flapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every layout inflates under each of the eight floating-window themes (a missing view class or
 * an attribute the theme lacks fails it), and each theme defines every attribute of attrs.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    private static final int[] THEMES = {R.style.AppLight, R.style.AppLight_Big, R.style.AppBlue, R.style.AppBlue_Big,
            R.style.AppDark, R.style.AppDark_Big, R.style.AppBlack, R.style.AppBlack_Big};
    /**
     * Expected appContent data for each theme, by THEMES index; each normal and _Big pair shares
     * one value.
     */
    private static final int[] BACKGROUNDS = {0xFFF5F5F5, 0xFFF5F5F5, 0xFF016CB2, 0xFF016CB2,
            0xFF525252, 0xFF525252, 0xFF151515, 0xFF151515};

    private static Context themed(int style) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
    }

    @Test
    public void everyLayoutInflatesUnderEveryWindowTheme() throws Exception {
        List<String> failures = new ArrayList<>();
        // The project's own layouts (R also holds the libraries' ones).
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            for (int style : THEMES) {
                Context ctx = themed(style);
                try {
                    // The layout id comes by reflection from the file name, for example foo.xml
                    // gives R.layout.foo; a file without a matching field is recorded as a
                    // NoSuchFieldException.
                    int id = R.layout.class.getField(name).getInt(null);
                    // A FrameLayout parent with attach set to false lets the layout params resolve
                    // without adding the view.
                    assertTrue(LayoutInflater.from(ctx).inflate(id, new FrameLayout(ctx), false) != null);
                } catch (Throwable e) {
                    while (e.getCause() != null) e = e.getCause();
                    failures.add(name + " / " + ctx.getResources().getResourceEntryName(style) + ": " + e);
                }
            }
        }
        assertEquals("", String.join("\n", failures));
    }

    @Test
    public void everyWindowThemeDefinesEveryAttr() throws Exception {
        String attrs = new String(Files.readAllBytes(new File("src/main/res/values/attrs.xml").toPath()), "UTF-8");
        // Only attributes written with name before format and with a single-word format match; any
        // others go unchecked.
        Matcher m = Pattern.compile("<attr name=\"(\\w+)\" format=\"(\\w+)\"").matcher(attrs);
        List<String> failures = new ArrayList<>();
        for (int i = 0; i < THEMES.length; i++) {
            Context ctx = themed(THEMES[i]);
            String theme = ctx.getResources().getResourceEntryName(THEMES[i]);
            TypedValue tv = new TypedValue();
            // The matcher is reused, so it restarts from the top for each theme.
            m.reset();
            while (m.find()) {
                int attr = ctx.getResources().getIdentifier(m.group(1), "attr", ctx.getPackageName());
                boolean ok = ctx.getTheme().resolveAttribute(attr, tv, true);
                // Colours are read as raw data, so they must be plain colour values.
                if (m.group(2).equals("color")) ok &= tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT;
                if (m.group(2).equals("dimension")) ok &= tv.type == TypedValue.TYPE_DIMENSION;
                // The "ok &&" keeps getDrawable from being called with the id of an attribute that
                // did not resolve.
                if (m.group(2).equals("reference")) ok &= ok && ctx.getDrawable(tv.resourceId) != null;
                if (!ok) failures.add(theme + ": " + m.group(1));
            }
            ctx.getTheme().resolveAttribute(R.attr.appContent, tv, true);
            // tv.data holds the resolved value, compared with the theme's BACKGROUNDS entry; the
            // theme name is the failure message.
            assertEquals(theme, BACKGROUNDS[i], tv.data);
        }
        assertEquals("", String.join("\n", failures));
        // The _Big variants are taller per row than their normal themes.
        for (int i = 0; i < THEMES.length; i += 2) {
            TypedValue normal = new TypedValue(), big = new TypedValue();
            themed(THEMES[i]).getTheme().resolveAttribute(R.attr.fsApp1RowHeight, normal, true);
            themed(THEMES[i + 1]).getTheme().resolveAttribute(R.attr.fsApp1RowHeight, big, true);
            // Both dimensions are converted to pixels with the same display metrics, so values
            // given in different units still compare correctly.
            assertTrue(big.getDimension(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics())
                    > normal.getDimension(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics()));
        }
    }
}
