package com.selvalix.android.flapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvalix.android.flapps.activities.ApplicationFloatingApps;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @Test
    public void appStartsFromItsManifestWithItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationFloatingApps);
        assertEquals("com.valejo.floatwindows.free", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("Floating Apps", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
