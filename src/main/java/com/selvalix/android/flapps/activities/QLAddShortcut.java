/*
 * Launcher entry point that either answers a create-shortcut request or starts a floating app.
 * With an APPID extra it passes that id straight to FloatingService. Without one it reads APPID
 * and ACTTYPE from its own manifest meta-data: "SHORT" returns an INSTALL_SHORTCUT result that
 * points to QLApp, and any other type passes the meta-data id to FloatingService. Any exception is
 * swallowed and the activity finishes.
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
import com.valejo.floatwindows.free.R;

public class QLAddShortcut extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A non-null extra skips all meta-data handling and goes straight to the service call
            // below.
            String appId = getIntent().getStringExtra("APPID");
            if (appId == null) {
                // This component's manifest meta-data; a null bundle or a missing ACTTYPE throws a
                // NullPointerException here or just below, which ends in the catch, so the
                // activity simply finishes.
                ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                appId = bundle.getString("APPID");
                String acttype = bundle.getString("ACTTYPE");
                if (acttype.equals("SHORT")) {
                    // A listed app gets its own icon and name; the shortcut's target intent opens
                    // QLApp with the same APPID as an extra.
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
                    } else if (appId.equals("fmenu")) {
                        Toast.makeText(getApplicationContext(), "Shortcut added.", Toast.LENGTH_SHORT).show();

                        Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(this, R.drawable.dico_allapps);
                        Intent it = new Intent(this, QLApp.class);
                        it.putExtra("APPID", appId);

                        Intent rIntent = new Intent();
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, it);
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_floating_menu));
                        rIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, res);

                        rIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                        setResult(Activity.RESULT_OK, rIntent);
                        finish();
                    }
                    return;
                }
            }

            Intent it = new Intent(this, FloatingService.class);
            it.putExtra("APPID", appId);
            startService(it);

        } catch (Exception ex) {}

        finish(); // Quit Activity
    }

}
