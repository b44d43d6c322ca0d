/*
 * Main screen of the app: a navigation drawer whose items swap fragments into the content
 * container, open links or store pages, or start other activities. onCreate records the static
 * instance, runs file migration, shows a progress bar and posts initUi 10 ms later. initUi seeds
 * preference defaults, starts the accessibility and floating services, sets up the drawer for
 * phone or tablet and shows the first fragment. It then sets startupDone, which lets later
 * onResume calls rerun the tutorial, permission and vendor-prompt checks. Each resume also shows
 * any pending push dialog stored in the "Cloud" preferences, and all getSharedPreferences lookups
 * on this activity go through PrefsResolver.
 */
package com.selvalix.android.flapps.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.selvalix.android.flapps.FakeHeader;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.backup.DeviceId;
import com.selvalix.android.flapps.backup.StorageInfo;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.VendorPromptDetector;
import com.selvalix.android.flapps.migration.LegacyMigration;
import com.selvalix.tools.prefs.PrefsResolver;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

public class ActivityMain extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned in onCreate before anything else runs; showDemoDialog reads its strings through
     * this field, so they come from the most recently created instance.
     */
    public static ActivityMain instance = null;
    public static Context appContext = null;
    public static View placeholderView = null;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Read from R.bool.is_tablet in initUi; it decides whether the drawer is held with lock mode 2
     * and no scrim, or slides over the content and is closed after each navigation choice.
     */
    private boolean isTablet = false;
    /**
     * Stays false until initUi has finished. onResume runs before the posted initUi, so this flag
     * keeps that first resume from starting the tutorial check; initUi runs the check itself.
     */
    private boolean startupDone = false;
    /**
     * One-shot flags for this activity instance: the permission tutorial and the vendor prompt
     * check each run at most once until the activity is recreated.
     */
    private boolean showFirstRunHelper = true;
    private boolean showPermissionTutorial = true;

    /**
     * Builds the fragment through its no-argument constructor and replaces the content container,
     * using the same enter/exit animators for push and pop. It adds one back stack entry per call.
     * Any exception, such as a class that is not a Fragment or has no public no-argument
     * constructor, is swallowed and leaves the screen unchanged.
     */
    public void showFragmentAnimated(Class<?> class_) {
        try {
            AppSettings.getInstance().reapplyLanguage(this);
            Fragment fragment = (Fragment) class_.newInstance();
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter, R.animator.exit);
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack((String) null);
            fragmentTransaction.commit();
            return;
        }
        catch (Exception e) {}
    }

    /**
     * Same as showFragmentAnimated but without animation. It is used for the first AppsFragment,
     * which becomes the bottom back stack entry that onBackPressed never pops.
     */
    public void showFragment(Class<?> class_) {
        try {
            AppSettings.getInstance().reapplyLanguage(this);
            Fragment fragment = (Fragment) class_.newInstance();
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack((String) null);
            fragmentTransaction.commit();
            return;
        }
        catch (Exception e) {}
    }

    /**
     * Always shows a chooser titled with common_openvia. Unlike openUrl it has no try block, so an
     * exception from startActivity reaches the caller.
     */
    public void openUrlChooser(String string) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse((String) string));
        intent.setFlags(268435456);
        this.startActivity(Intent.createChooser((Intent) intent, (CharSequence) this.getResources().getString(R.string.common_openvia)));
    }

    /**
     * Starts the view intent directly. If no app can handle the link, the exception is swallowed
     * and nothing visible happens.
     */
    public void openUrl(String string) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse((String) string));
            intent.setFlags(268435456);
            this.startActivity(intent);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Closes the drawer only on phones, because on tablets it stays locked open. Every branch
     * reports the item as handled, including unknown IDs, which do nothing else.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        if (!this.isTablet) {
            this.drawerLayout.closeDrawers();
        }
        switch (menuItem.getItemId()) {
            default: {
                return true;
            }
            case R.id.menu_apps: {
                this.showFragmentAnimated(AppsFragment.class);
                return true;
            }
            case R.id.menu_myapps: {
                this.showFragmentAnimated(MyAppsFragment.class);
                return true;
            }
            case R.id.menu_settings: {
                this.showFragmentAnimated(SettingsFragment.class);
                return true;
            }
            // Opens the store page directly. If starting it throws, for example when no app
            // handles market links, an error dialog with a single dismissing OK button is shown
            // instead.
            case R.id.menu_buy: {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse((String) "market://details?id=com.example.premium"));
                    intent.setFlags(268435456);
                    this.startActivity(intent);
                    return true;
                }
                catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context)this, R.style.MyDialog);
                    builder.setTitle(R.string.common_error);
                    builder.setMessage(R.string.error_play_store_not_found);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                }
            }
            case R.id.menu_backup: {
                this.showFragmentAnimated(BackupFragment.class);
                return true;
            }
            case R.id.menu_help: {
                this.showFragmentAnimated(HelpFragment.class);
                return true;
            }
            // The three community links go through openUrlChooser, so the user always picks the
            // app that opens them.
            case R.id.menu_facebook: {
                this.openUrlChooser("https://m.facebook.com/groups/example-group");
                return true;
            }
            case R.id.menu_twitter: {
                this.openUrlChooser("https://t.me/example_channel");
                return true;
            }
            case R.id.menu_gplus: {
                this.openUrlChooser("https://chat.whatsapp.com/EXAMPLE_INVITE");
                return true;
            }
            // Feedback uses openUrl, so a missing browser fails silently here, unlike the chooser
            // links above.
            case R.id.menu_feedback: {
                this.openUrl("https://feedback.example/");
                return true;
            }
            case R.id.menu_donate: {
                this.showFragmentAnimated(DonateFragment.class);
                return true;
            }
            case R.id.menu_translate: {
                this.showFragmentAnimated(TranslateFragment.class);
                return true;
            }
            // The dialog's OK button opens a web page from inside the click handler; that
            // startActivity call is not guarded.
            case R.id.menu_tester: {
                AlertDialog.Builder builder = new AlertDialog.Builder((Context)this, R.style.MyDialog);
                builder.setTitle(R.string.tester_title);
                builder.setMessage(R.string.tester_text);
                builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse((String)"https://plus.google.com/communities/example-community"));
                        intent.setFlags(268435456);
                        ActivityMain.this.startActivity(intent);
                    }
                });
                builder.show();
                return true;
            }
            // Same flow as menu_buy: a direct store intent, with the error dialog as fallback.
            case R.id.menu_rate: {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse((String) "market://details?id=com.example.premium"));
                    intent.setFlags(268435456);
                    this.startActivity(intent);
                    return true;
                }
                catch (Exception e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context)this, R.style.MyDialog);
                    builder.setTitle(R.string.common_error);
                    builder.setMessage(R.string.error_play_store_not_found);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialogInterface, int n) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                }
            }
            case R.id.menu_news: {
                // The dialog object is only constructed and is not kept.
                new WhatsNewDialog(this);
                return true;
            }
            // This case has no body, so control leaves the switch and reaches the tutorial start
            // below. Every other case returns, so only this ID gets there.
            case R.id.menu_tutorial: 
        }
        // Started without the permissionOnly extra, unlike the launches in showTutorialOrWelcome.
        this.startActivity(new Intent((Context)this, ActivityTutorial.class));
        return true;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // Loads and initialises AsyncTask on the UI thread. Any Throwable is ignored so
            // startup continues.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable e) {
            // empty catch block
        }
        instance = this;
        // Runs before migration and before initUi reads the "General" and "Accessibility"
        // preferences.
        FileSharedPreferences.clearInstances();

        // Migration failures are reported silently through ACRA and startup continues with
        // whatever files exist.
        try {
            LegacyMigration.migrateFiles(this);
        }
        catch (Exception | Error e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        AppSettings.getInstance().reapplyLanguage(this);
        this.setContentView(R.layout.main);
        // The progress bar stays visible until initUi hides it at its end.
        this.findViewById(R.id.start_pb).setVisibility(View.VISIBLE);
        // Posting initUi lets onCreate return, so onStart and onResume run before initUi. This is
        // why onResume checks startupDone and the onStart runnable checks drawerLayout and
        // navigationView for null.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                ActivityMain.this.initUi();
            }
        }, 10);
    }

    /**
     * Returns the installer package name, or "---" if the lookup throws. If the platform returns
     * null, null is returned and the report shows "Installer: null".
     */
    private static String getInstallerPackageName2(Context context) {
        String string = "---";
        try {
            String string2 = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            string = string2;
        }
        catch (Exception e) {
            // empty catch block
        }
        return string;
    }

    public void initUi() {
        FileSharedPreferences sharedPreferences = FileSharedPreferences.getInstance(this, "General");
        // Writes each of the four flags back with its current value, defaulting to true. A missing
        // key is therefore stored as true, while an existing false stays false. All four are saved
        // in one commit.
        sharedPreferences.edit().putBoolean("FLOATM_special_close", sharedPreferences.getBoolean("FLOATM_special_close", true)).putBoolean("FLOATM_allapps2", sharedPreferences.getBoolean("FLOATM_allapps2", true)).putBoolean("FLOATM_browser", sharedPreferences.getBoolean("FLOATM_browser", true)).putBoolean("FLOATM_calculator", sharedPreferences.getBoolean("FLOATM_calculator", true)).commit();
        // CONNECTED is reset to false on every startup, just before the accessibility service is
        // started.
        FileSharedPreferences.getInstance(this, "Accessibility").edit().putBoolean("CONNECTED", false).commit();
        this.startService(new Intent((Context)this, ServiceAccessibility.class));
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setElevation(15.0f);
        this.isTablet = this.getResources().getBoolean(R.bool.is_tablet);
        // Both layouts show the home button; only its icon differs between phone and tablet.
        if (!this.isTablet) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.ai_main_bw);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.navigationView = (NavigationView) this.findViewById(R.id.navigation_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        // Tablet: lock mode 2 with a fully transparent scrim. Phone: lock mode 0 with a #99000000
        // scrim, where alpha 0x99 = 153/255 ≈ 60% black.
        if (this.isTablet) {
            this.drawerLayout.setDrawerLockMode(2);
            this.drawerLayout.setScrimColor(0);
        } else {
            this.drawerLayout.setDrawerLockMode(0);
            this.drawerLayout.setScrimColor(Color.parseColor((String)"#99000000"));
            // Posted to the drawer's own queue so that unlocking and closing happen after the view
            // is laid out, and the phone UI starts with the drawer shut.
            this.drawerLayout.post(new Runnable(){

                @Override
                public void run() {
                    ActivityMain.this.drawerLayout.setDrawerLockMode(0);
                    ActivityMain.this.drawerLayout.closeDrawers();
                }
            });
        }
        try {
            // Expects a header at index 0 containing have_a_problem. If either is missing, the
            // exception is printed and the rest of initUi still runs.
            this.navigationView.getHeaderView(0).findViewById(R.id.have_a_problem).setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    // Builds a plain-text device report for the support mail. If any step throws,
                    // the text gathered so far is still sent.
                    StringBuilder stringBuilder = new StringBuilder();
                    try {
                        stringBuilder.append("Information about device:\n");
                        stringBuilder.append("  Id: " + new DeviceId(ActivityMain.this).getDeviceId() + "\n");
                        try {
                            PackageManager packageManager = ActivityMain.this.getPackageManager();
                            // Reports the installed versionName, or "N/A" when the package lookup
                            // fails.
                            stringBuilder.append("  Version: " + packageManager.getPackageInfo((String)ActivityMain.this.getPackageName(), (int)0).versionName + "\n");
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            stringBuilder.append("  Version: N/A\n");
                        }
                        StringBuilder stringBuilder2 = new StringBuilder();
                        // On API 21 and above, all SUPPORTED_ABIS are joined with ", ", e.g.
                        // {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a, armeabi-v7a". Older
                        // releases use CPU_ABI and then CPU_ABI2, each only when it is non-null.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (Build.SUPPORTED_ABIS != null) {
                                String[] arrstring2;
                                int n = (arrstring2 = Build.SUPPORTED_ABIS).length;
                                for (int i = 0; i < n; i++) {
                                    String string = arrstring2[i];
                                    if (stringBuilder2.length() > 0) {
                                        stringBuilder2.append(", ");
                                    }
                                    stringBuilder2.append(string);
                                }
                            }
                        } else {
                            if (Build.CPU_ABI != null) {
                                stringBuilder2.append(Build.CPU_ABI);
                            }
                            if (Build.CPU_ABI2 != null) {
                                stringBuilder2.append(", ");
                                stringBuilder2.append(Build.CPU_ABI2);
                            }
                        }
                        DisplayMetrics displayMetrics = ActivityMain.this.getResources().getDisplayMetrics();
                        int n = displayMetrics.widthPixels;
                        int n2 = displayMetrics.heightPixels;
                        float f = displayMetrics.xdpi;
                        float f2 = displayMetrics.ydpi;
                        stringBuilder.append("  Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n");
                        stringBuilder.append("  Manufacturer: " + Build.MANUFACTURER + "\n");
                        stringBuilder.append("  Model: " + Build.MODEL + "\n");
                        stringBuilder.append("  Brand: " + Build.BRAND + "\n");
                        stringBuilder.append("  Product: " + Build.PRODUCT + "\n");
                        stringBuilder.append("  Device: " + Build.DEVICE + "\n");
                        // Formats as width x height followed by the x and y dpi, e.g. "1080x1920
                        // (420.0, 420.0)".
                        stringBuilder.append("  Display: " + (n + "x" + n2 + " (" + f + ", " + f2 + ")") + "\n");
                        stringBuilder.append("  Hardware: " + Build.HARDWARE + "\n");
                        stringBuilder.append("  RAM: " + StorageInfo.getTotalMemory(ActivityMain.this) + "\n");
                        stringBuilder.append("  Internal storage: " + StorageInfo.getAvailableStorage() + " / " + StorageInfo.getTotalStorage() + "\n");
                        stringBuilder.append("  External storage: " + StorageInfo.getAvailableStorage() + " / " + StorageInfo.getTotalStorage() + "\n");
                        stringBuilder.append("  ABIS: " + stringBuilder2.toString() + "\n");
                        stringBuilder.append("  Locale: " + Locale.getDefault().toString() + "\n");
                        stringBuilder.append("  Internal: gpFree-4.0.1\n");
                        stringBuilder.append("  Package: " + ActivityMain.this.getPackageName() + "\n");
                        stringBuilder.append("  Installer: " + ActivityMain.getInstallerPackageName2(ActivityMain.this) + "\n");
                        stringBuilder.append("  Timestamp: " + System.currentTimeMillis());
                    }
                    catch (Exception e) {
                        // empty catch block
                    }
                    // Opens a chooser for an email-type share with a fixed recipient and subject.
                    // The body is a request to describe the steps, four newlines, then the report.
                    ShareCompat.IntentBuilder.from(ActivityMain.this).setType("message/rfc822").addEmailTo("support@mail.example").setSubject("Floating Apps - problem").setText((CharSequence)("(To help us identify the problem, please describe step-by-step what you did and what happened. Thanks!)\n\n\n\n" + stringBuilder.toString())).setChooserTitle(R.string.common_sendvia).startChooser();
                }

            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Adds AppsFragment only when the back stack is empty, so a recreated activity whose
        // fragments were restored keeps its current screen.
        if (this.getFragmentManager().getBackStackEntryCount() == 0) {
            this.showFragment(AppsFragment.class);
        }
        this.findViewById(R.id.start_pb).setVisibility(View.GONE);
        Intent intent = new Intent((Context)this, FloatingService.class);
        intent.putExtra("APPID", "start");
        // FloatingService is started with APPID "start" on every initUi.
        this.startService(intent);
        // startupDone is set before the check because the first onResume has already run and
        // skipped it.
        this.startupDone = true;
        this.showTutorialOrWelcome();
    }

    /**
     * Pops only when more than one entry exists. Example: Apps then Settings gives a count of 2,
     * so Back returns to Apps; at a count of 1 Back finishes the activity instead of leaving the
     * content empty.
     */
    public void onBackPressed() {
        if (this.getFragmentManager().getBackStackEntryCount() > 1) {
            this.getFragmentManager().popBackStack();
            return;
        }
        this.finish();
    }

    /**
     * Only the single ID in the case below is handled here; every other item goes to the
     * superclass. On phones that item unlocks and opens the drawer; tablets already show it.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case 16908332:
        }
        if (!this.isTablet) {
            this.drawerLayout.setDrawerLockMode(0);
            this.drawerLayout.openDrawer(8388611);
        }
        return true;
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onStop();
        super.onDestroy();
    }


    protected void onResume() {
        super.onResume();

        // Preference migration runs on each resume for which ActivityTutorial reports it is
        // needed, before the language is reapplied.
        if (ActivityTutorial.needsPreferenceMigration(this)) {
            LegacyMigration.migratePreferences(this);
        }

        AppSettings.getInstance().reapplyLanguage(this);
        // The push dialog is checked on every resume, including the first one before initUi.
        this.showPushDialog();
        if (this.startupDone) {
            this.showTutorialOrWelcome();
        }
    }

    /**
     * Picks one action per call, in priority order. While TUTORIAL is false it starts the full
     * tutorial and logs a first_run event; logger errors are ignored. Nothing here sets TUTORIAL,
     * so each call while it is false starts the full tutorial again. Otherwise, if permissions are
     * missing and the flag is unused, it starts the permission-only tutorial once. Otherwise it
     * runs the vendor prompt check once. Example: permissions still missing on a second resume
     * fall through to the vendor check, because showPermissionTutorial is already false.
     */
    private void showTutorialOrWelcome() {
        FileSharedPreferences sharedPreferences = FileSharedPreferences.getInstance(this, "General");
        if (!sharedPreferences.getBoolean("TUTORIAL", false)) {
            Intent intent = new Intent((Context)this, ActivityTutorial.class);
            intent.putExtra("tutorialActivity.permissionOnly", false);
            this.startActivity(intent);
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger((Context)this);
                logger.logEvent("first_run", 1.0);
            }
            catch (Throwable e) {
                // empty catch block
            }
        } else if (!ActivityTutorial.hasAllPermissions(this) && this.showPermissionTutorial) {
            this.showPermissionTutorial = false;
            Intent intent = new Intent((Context)this, ActivityTutorial.class);
            intent.putExtra("tutorialActivity.permissionOnly", true);
            this.startActivity(intent);
        } else if (this.showFirstRunHelper) {
            this.showFirstRunHelper = false;
            VendorPromptDetector vendorPromptDetector = new VendorPromptDetector(this);
            vendorPromptDetector.checkVendorPrompts();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Requests a collection each time the activity pauses; failures are ignored.
            System.gc();
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Shows a server-pushed dialog stored in the "Cloud" preferences, then clears its show flag so
     * it appears only once.
     */
    private void showPushDialog() {
        SharedPreferences sharedPreferences = FileSharedPreferences.getInstance(this, "Cloud");
        try {
            Map<String, ?> map = sharedPreferences.getAll();
            // For each pushHideId_ key, cancels the notification whose ID is the stored Integer
            // and removes the key. Non-Integer values are removed without cancelling anything. An
            // exception stops the loop for the remaining keys and is ignored.
            for (String string : map.keySet()) {
                if (!string.startsWith("pushHideId_")) continue;
                Object object = map.get((Object)string);
                if (object instanceof Integer) {
                    ((NotificationManager) this.getSystemService("notification")).cancel(((Integer) object).intValue());
                }
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(string);
                editor.commit();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        // Missing title or message fall back to fixed placeholder text. The Close button is always
        // present.
        if (sharedPreferences.getBoolean("pushDialogShow", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context)this);
            builder.setTitle(sharedPreferences.getString("pushDialogTitle", "Missing title"));
            builder.setMessage(sharedPreferences.getString("pushDialogSubtitleLong", "Missing message"));
            sharedPreferences.getString("pushDialogId", "Unknown");
            builder.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialogInterface, int n) {
                    dialogInterface.dismiss();
                }
            });
            final String url = sharedPreferences.getString("pushDialogUrl", "-");
            final String pushDialogButton = sharedPreferences.getString("pushDialogButton", "-");
            // "-" is the default for both keys, so the action button appears only when the URL and
            // the label are both stored. A URL without a label gives a Close-only dialog.
            if (!url.equals("-") && !pushDialogButton.equals("-")) {
                builder.setPositiveButton(pushDialogButton, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int n) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse((String) url));
                        intent.addFlags(268435456);
                        ActivityMain.this.startActivity(intent);
                    }
                });
            }
            builder.show();
            // The flag is cleared right after show, so the dialog is not repeated on the next
            // resume even if the user never tapped a button.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("pushDialogShow", false);
            editor.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppSettings.getInstance().reapplyLanguage(this);
        // Runs 100 ms after each start. On the first start, initUi (posted at 10 ms) has already
        // added AppsFragment, so the count is nonzero and nothing happens. On later starts it
        // restores AppsFragment only if the back stack has been emptied.
        new Handler().postDelayed(new Runnable(){

            @Override
            public void run() {
                if (ActivityMain.this.getFragmentManager() == null || ActivityMain.this.drawerLayout == null || ActivityMain.this.navigationView == null) return;
                if (ActivityMain.this.getFragmentManager().getBackStackEntryCount() != 0) return;
                ActivityMain.this.showFragment(AppsFragment.class);
            }
        }, 100);
    }

    /**
     * bl selects the message. When bl is true, either button also finishes the activity after
     * dismissing the dialog. The buy button opens the store through a chooser without a try block.
     */
    public void showDemoDialog(final boolean bl, final FakeHeader fakeHeader) {
        AlertDialog.Builder builder = new AlertDialog.Builder((Context)this, R.style.MyDialog);
        builder.setTitle(ActivityMain.instance.getString(R.string.main_demo_title));
        if (bl) {
            builder.setMessage(ActivityMain.instance.getString(R.string.main_demo_from_intent));
        } else {
            builder.setMessage(new StringBuffer().append((Object)ActivityMain.instance.getString(R.string.main_demo_from_app)).toString());
        }
        builder.setPositiveButton(ActivityMain.instance.getString(R.string.common_buynow), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse((String)"market://details?id=com.example.premium"));
                intent.setFlags(268435456);
                ActivityMain.this.startActivity(Intent.createChooser((Intent)intent, (CharSequence)ActivityMain.this.getResources().getString(R.string.common_openvia)));
                dialogInterface.dismiss();
                if (bl) {
                    ActivityMain.this.finish();
                }
            }
        });
        builder.setNegativeButton(ActivityMain.instance.getString(R.string.common_close), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int n) {
                dialogInterface.dismiss();
                if (bl) {
                    ActivityMain.this.finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Request code 8820 goes only to DonateFragment and skips the superclass call. 7701, 7702 and
     * 7703 are passed to BackupFragment and then to the superclass. Any other code goes only to
     * the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FaLog.info("OnActivityResult: {}", requestCode);
        if (requestCode == 8820) {
            DonateFragment.handlePurchaseResult(this,requestCode,resultCode,data);
        } else {
            if (requestCode == 7702 || requestCode == 7701 || requestCode == 7703) {
                BackupFragment.deliverActivityResult(requestCode,resultCode,data);
            }
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    /**
     * Every preference lookup that uses this activity as its Context passes through PrefsResolver.
     * A spec marked as system preferences goes to the platform with the resolved name and mode;
     * any other spec returns its own preferences object.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        PrefsResolver.PrefsSpec spec = PrefsResolver.resolve(this, name, mode);
        if (spec.isSystemPreferences()) {
            return super.getSharedPreferences(spec.getName(), spec.getMode());
        }
        return spec.getPreferences();
    }
}
