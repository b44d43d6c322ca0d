/*
 * Starts a floating app by id: the APPID extra, or failing that this component's APPID meta-data,
 * is sent to FloatingService and the activity finishes. When the meta-data ACTTYPE is "SHORT" it
 * instead returns an INSTALL_SHORTCUT result that targets this same activity with the id as an
 * extra, so launching the shortcut later takes the extra path.
 */
package com.selvalix.android.flapps.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.FloatingService;

public class QLApp extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String appId = getIntent().getStringExtra("APPID");

            // Shortcuts built here or in QLAddShortcut carry the extra, so this branch runs only
            // for launches that arrive without it.
            if (appId == null) {

                ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                appId = bundle.getString("APPID");
                String acttype = bundle.getString("ACTTYPE");
                if (acttype.equals("SHORT")) {
                    AppItem app = AppList.findApp(this, appId);
                    if (app != null) {
                        Toast.makeText(getApplicationContext(), "Shortcut added.", Toast.LENGTH_SHORT).show();

                        Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(this, AppList.getAppIconRes(this, appId));
                        Intent it = new Intent(this, QLApp.class);
                        it.putExtra("APPID", appId);

                        Intent rIntent = new Intent();
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, app.getName());
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, res);

                        rIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                        setResult(Activity.RESULT_OK, rIntent);
                        finish();
                    }
                    return;
                }
            }

            // Reached with an id from the extra or from meta-data of a type other than SHORT; the
            // id is null if the meta-data has no APPID. Any exception, such as missing meta-data,
            // is dropped and the activity still finishes.
            Intent it = new Intent(this, FloatingService.class);
            it.putExtra("APPID", appId);
            startService(it);

        } catch (Exception ignore) {}

        finish(); // Quit Activity
    }

}
