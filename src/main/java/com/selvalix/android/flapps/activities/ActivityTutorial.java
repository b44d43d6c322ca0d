/*
 * Walks the user through a six-page tutorial pager or, when started with the boolean extra
 * "tutorialActivity.permissionOnly", through a single permissions page. onCreate reads that flag
 * before building the pager. The page-change listener and updateTutorialState both use it to
 * choose which of the prev, next and finish controls and the bottom panel are shown. On API 23 and
 * later the permissions page lives in the static TutorialPageFragment.permissionPage, and swiping
 * stays off until overlay and storage permission are both granted. Permission results and the
 * return from the overlay settings screen refresh that page and the controls, and a granted
 * overlay permission also sends three commands to FloatingService.
 */
package com.selvalix.android.flapps.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FaViewPager;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

public class ActivityTutorial extends FragmentActivity {

    /**
     * Request code passed to startActivityForResult when the overlay settings screen is opened;
     * onActivityResult reacts the same way whatever code comes back.
     */
    private static final int REQUEST_CODE_PERMISSION_SETTING = 17;

    private FaViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;

    /**
     * Set once in onCreate from the intent extra, before the adapter is attached; true limits the
     * pager to one page and hides the page counter.
     */
    private boolean permissionOnly = false;

    /**
     * Is 'Draw over other apps' permission granted
     */
    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the overlay permission is granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Is storage permission granted
     */
    public static boolean hasStoragePermission(Context context) {
        // Only WRITE_EXTERNAL_STORAGE is checked here, although the request button asks for read
        // and write together; below API 23 the result is always true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Are all necessary permissed granted
     */
    public static boolean hasAllPermissions(Context context) {
        // Below API 23 this short-circuits to true, which matches what each helper returns there;
        // otherwise both permissions must be granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (hasOverlayPermission(context) && hasStoragePermission(context));
    }

    /** True until LegacyMigration.migratePreferences has set its "migrate385" flag. */
    public static boolean needsPreferenceMigration(Context context) {
        // Reads the "General" preference file; a missing key counts as not yet migrated, so a
        // fresh install returns true.
        return !FileSharedPreferences.getInstance(context, "General").getBoolean("migrate385", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so any configuration change it makes is already in place
        // when the layout is inflated.
        AppSettings.getInstance().reapplyLanguage(this);

        setContentView(R.layout.main_tutorial);

        permissionOnly = getIntent().getBooleanExtra("tutorialActivity.permissionOnly", false);

        viewPager = (FaViewPager) findViewById(R.id.pager);
        pagerAdapter = new TutorialPagerAdapter(this, getSupportFragmentManager());
        // Each selection first resets to a default state (paging on, prev and next visible, finish
        // gone) and then applies the per-page exceptions below, so no button state from the
        // previous page survives.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                viewPager.setPagingEnabled(true);
                findViewById(R.id.tutorialPrev).setVisibility(View.VISIBLE);
                findViewById(R.id.tutorialNext).setVisibility(View.VISIBLE);
                findViewById(R.id.tutorialFinish).setVisibility(View.GONE);

                // Page 0: in the full tutorial prev is INVISIBLE so it keeps its space; in
                // permission-only mode the panel and all three buttons are hidden, and
                // updateTutorialState shows them again once both permissions are granted.
                if (i == 0) {
                    if (!permissionOnly) {
                        findViewById(R.id.tutorialPrev).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.tutorial_panel).setVisibility(View.GONE);
                        findViewById(R.id.tutorialPrev).setVisibility(View.GONE);
                        findViewById(R.id.tutorialNext).setVisibility(View.GONE);
                        findViewById(R.id.tutorialFinish).setVisibility(View.GONE);
                        updateTutorialState();
                    }
                }
                // Index 5 is the last of the six pages, so finish replaces next there; in
                // permission-only mode the pager has only index 0.
                if (!permissionOnly && i == 5) {
                    findViewById(R.id.tutorialNext).setVisibility(View.GONE);
                    findViewById(R.id.tutorialFinish).setVisibility(View.VISIBLE);
                }
                // Index 3 is the permissions page; updateTutorialState runs after the reset above
                // and turns paging off and hides next again while a permission is missing, so the
                // user can neither swipe on nor press next.
                if (i == 3) {
                    updateTutorialState();
                }

                TextView pag = (TextView) findViewById(R.id.tutorialProgress);
                // Shows a 1-based position over a fixed total, for example selecting index 2 gives
                // "3 / 6".
                pag.setText((i + 1) + " / 6");

                if (permissionOnly) {
                    pag.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }
        });
        // Attached after the listener and after permissionOnly is read, so getCount returns 1 or 6
        // from the start.
        viewPager.setAdapter(this.pagerAdapter);

        // Applies the page-0 state directly, because page 0 is already current when the adapter is
        // set and the listener only runs on later page changes.
        if (!permissionOnly) {
            findViewById(R.id.tutorialPrev).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tutorial_panel).setVisibility(View.GONE);
            findViewById(R.id.tutorialPrev).setVisibility(View.GONE);
            findViewById(R.id.tutorialNext).setVisibility(View.GONE);
            findViewById(R.id.tutorialFinish).setVisibility(View.GONE);
            updateTutorialState();
        }

        findViewById(R.id.tutorialNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last page next closes the activity, just like the finish button.
                if (viewPager.getCurrentItem() == 5) {
                    finish();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        findViewById(R.id.tutorialPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard stops the pager from being sent to index -1 when prev is pressed on
                // the first page.
                if (viewPager.getCurrentItem() > 0) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            }
        });

        findViewById(R.id.tutorialFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Marks the tutorial as seen in the "General" preferences each time the activity is
        // created, in either mode.
        FileSharedPreferences.getInstance(this, "General").edit().putBoolean("TUTORIAL", true).commit();

        // The counter gets its first text here for the same reason as the page-0 setup above; the
        // listener only updates it on page changes.
        TextView pag = (TextView) findViewById(R.id.tutorialProgress);
        pag.setText( "1 / 6");
        if (permissionOnly) {
            pag.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one page left; on page 0 it does nothing, and because super is never called,
        // Back never closes the activity.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Makes no change below API 23. With both permissions granted it turns paging on and, in
     * permission-only mode, shows the panel with finish as the only usable button (prev INVISIBLE
     * keeps its space); in the full tutorial it only restores next. With either permission missing
     * it turns paging off and hides next, or the whole panel in permission-only mode.
     */
    private void updateTutorialState() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (hasOverlayPermission(this) && hasStoragePermission(this)) {
                viewPager.setPagingEnabled(true);
                if (permissionOnly) {
                    findViewById(R.id.tutorial_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.tutorialPrev).setVisibility(View.INVISIBLE);
                    findViewById(R.id.tutorialNext).setVisibility(View.GONE);
                    findViewById(R.id.tutorialFinish).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.tutorialNext).setVisibility(View.VISIBLE);
                }
            } else {
                viewPager.setPagingEnabled(false);
                if (permissionOnly) {
                    findViewById(R.id.tutorial_panel).setVisibility(View.GONE);
                    findViewById(R.id.tutorialPrev).setVisibility(View.GONE);
                    findViewById(R.id.tutorialNext).setVisibility(View.GONE);
                    findViewById(R.id.tutorialFinish).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.tutorialNext).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are ignored; both the page and the controls are
        // recomputed from the current permission checks, so a denial is handled the same way as a
        // grant.
        TutorialPageFragment.updatePermissionViews(this);
        updateTutorialState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FaLog.info("ON-ACTIVITY-RESULT: " + requestCode);
        // The re-check runs 500 ms later, posted to the pager so it executes on the UI thread; it
        // runs whatever request code arrived.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                TutorialPageFragment.updatePermissionViews(ActivityTutorial.this);
                updateTutorialState();

                // Runs only when overlay permission is granted on API 23 or later. The one intent
                // is started three times with APPID overwritten before each call, so the service
                // receives enable_qlaunch, refresh_fmenu_noshow and enable_fmenu_quiet in that
                // order.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(ActivityTutorial.this)) {
                    Intent i = new Intent(ActivityTutorial.this, FloatingService.class);
                    i.putExtra("APPID", "enable_qlaunch");
                    startService(i);
                    i.putExtra("APPID", "refresh_fmenu_noshow");
                    startService(i);
                    i.putExtra("APPID", "enable_fmenu_quiet");
                    startService(i);
                }
            }
        }, 500);
    }

    /**
     * Builds one tutorial page from the index in its arguments; any permissions layout it inflates
     * is also stored in the static permissionPage, so activity callbacks can refresh it.
     */
    public static class TutorialPageFragment extends Fragment {

        /**
         * Shared by every instance and by the static updatePermissionViews; holds the most
         * recently inflated permissions layout, or null until one has been inflated.
         */
        public static ViewGroup permissionPage = null;
        private int pageIndex = 0;
        private ActivityTutorial tutorialActivity = null;

        public TutorialPageFragment() {
            tutorialActivity = (ActivityTutorial)getActivity();
        }


        /**
         * onCreateView takes the page index only from these arguments, not from the field set
         * here.
         */
        public void setup(ActivityTutorial activity, int pageIndex) {
            this.pageIndex = pageIndex;
            this.tutorialActivity = activity;
            // Kept in the arguments too, because a restored page is rebuilt without setup.
            Bundle arguments = new Bundle();
            arguments.putInt("pageIndex", pageIndex);
            setArguments(arguments);
        }


        /**
         * Refreshes the permission page in place: each granted permission gets a tick and a hidden
         * button, each missing one a cross and a visible button, and the ok or not-ok text follows
         * both together. Does nothing below API 23 or before any permission page exists. The click
         * listeners are replaced on every call and capture the activity passed in.
         */
        public static void updatePermissionViews(final ActivityTutorial tutorial) {
            if (permissionPage == null || Build.VERSION.SDK_INT < 23) {
                return;
            }

            ImageView iconStorage = (ImageView) permissionPage.findViewById(R.id.tutorial_check_1);
            ImageView iconOverlay = (ImageView) permissionPage.findViewById(R.id.tutorial_check_2);
            Button butAllowStorage = (Button) permissionPage.findViewById(R.id.tutorial_button_1);
            Button butAllowOverlay = (Button) permissionPage.findViewById(R.id.tutorial_button_2);
            TextView iconFinishOk = (TextView) permissionPage.findViewById(R.id.tutorial_ok);
            TextView iconFinishNOk = (TextView) permissionPage.findViewById(R.id.tutorial_not_ok);

            // Both icons get the same fixed tint; SRC_IN keeps each drawable's shape and replaces
            // its colour, so the tick and cross images set below are recoloured as well.
            iconStorage.setColorFilter(0xFFC5EFF7, android.graphics.PorterDuff.Mode.SRC_IN);
            iconOverlay.setColorFilter(0xFFC5EFF7, android.graphics.PorterDuff.Mode.SRC_IN);

            // Overlay
            if (hasOverlayPermission(tutorial)) {
                iconOverlay.setImageResource(R.drawable.gic_action_tick_blue);
                butAllowOverlay.setVisibility(View.GONE);
            } else {
                iconOverlay.setImageResource(R.drawable.gic_action_cancel_blue);
                butAllowOverlay.setVisibility(View.VISIBLE);
            }

            // Storage
            if (hasStoragePermission(tutorial)) {
                iconStorage.setImageResource(R.drawable.gic_action_tick_blue);
                butAllowStorage.setVisibility(View.GONE);
            } else {
                iconStorage.setImageResource(R.drawable.gic_action_cancel_blue);
                butAllowStorage.setVisibility(View.VISIBLE);
            }

            // Finish
            if (hasOverlayPermission(tutorial) && hasStoragePermission(tutorial)) {
                iconFinishOk.setVisibility(View.VISIBLE);
                iconFinishNOk.setVisibility(View.GONE);
            } else {
                iconFinishOk.setVisibility(View.GONE);
                iconFinishNOk.setVisibility(View.VISIBLE);
            }


            // Storage permission setting
            butAllowStorage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The result comes back to the activity's onRequestPermissionsResult, which
                    // ignores code 111 and refreshes the page.
                    android.support.v4.app.ActivityCompat.requestPermissions(tutorial, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 111);
                }
            });

            // Overlay permission setting
            butAllowOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the system overlay settings for this package; returning from that
                    // screen lands in onActivityResult, which refreshes the page after a delay.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + tutorial.getPackageName()));
                    // If starting the settings screen throws, for example because no activity
                    // handles the intent, a dialog asks the user to enable the permission by hand.
                    try {
                        tutorial.startActivityForResult(intent, ActivityTutorial.REQUEST_CODE_PERMISSION_SETTING);
                    } catch (Exception ex) {
                        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(tutorial, R.style.MyDialog);
                        dialog.setTitle("Internal Android Error!");
                        dialog.setMessage("Internal Android error occured. Configuration screen 'Draw Over Other Apps' cannot be opened. Please open it manually and enable 'Draw Over Other Apps' for Floating Apps.");
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Activity and index are read again here because a fragment restored by the framework
            // was created without setup.
            tutorialActivity = (ActivityTutorial)getActivity();
            pageIndex = getArguments().getInt("pageIndex");

            ViewGroup view = null;

            // Page 1
            if (pageIndex == 0) {

                // Permissions
                if (tutorialActivity.permissionOnly) {
                    // In permission-only mode below API 23 nothing is inflated, so view stays null
                    // and the page has no content.
                    if (Build.VERSION.SDK_INT >= 23) {
                        view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_perms, container, false);
                        // Stored before updatePermissionViews is called, since that method returns
                        // early while permissionPage is null.
                        permissionPage = view;
                        updatePermissionViews((ActivityTutorial)getActivity());
                    }

                } else {
                    view = (ViewGroup) inflater.inflate(R.layout.main_tutorial_page_1, container, false);
                }
            }

            // Page 2
            if (pageIndex == 1) {
                view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_2, container, false);
            }

            // Page 3
            if (pageIndex == 2) {
                // Index 2 uses the page_6 layout; the layout names do not follow page order.
                view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_6, container, false);
            }

            // Page 4 - Permissions
            if (pageIndex == 3) {
                // Below API 23 no runtime grant is needed, so an ordinary information layout is
                // shown in place of the permission checks.
                if (Build.VERSION.SDK_INT < 23) {
                    view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_3, container, false);
                } else {
                    view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_perms, container, false);
                    permissionPage = view;
                    updatePermissionViews((ActivityTutorial)getActivity());
                }
            }

            // Page 5
            if (pageIndex == 4) {
                view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_4, container, false);
            }

            // Page 6 - Links
            if (pageIndex == 5) {
                view = (ViewGroup)inflater.inflate(R.layout.main_tutorial_page_5, container, false);
                // The tutorialFull element is always hidden on this page.
                view.findViewById(R.id.tutorialFull).setVisibility(View.GONE);

                view.findViewById(R.id.butBuy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A store intent with no app to handle it throws, and the error is
                        // reported in a dialog instead.
                        try {
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.valejo.floatwindows.premium"));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyDialog);
                            alert.setTitle(R.string.common_error);
                            alert.setMessage(R.string.error_play_store_not_found);
                            alert.setCancelable(true);
                            alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            alert.show();
                        }
                    }
                });

                view.findViewById(R.id.butFacebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Wrapped in a chooser titled with common_openvia, so the user picks the
                        // app that opens the link each time.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://m.facebook.com/groups/100000000000000"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.common_openvia)));
                    }
                });

                view.findViewById(R.id.butTwitter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://t.me/example_channel"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.common_openvia)));
                    }
                });

                view.findViewById(R.id.butWeb).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.product.example"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.common_openvia)));
                    }
                });

            }

            return view;
        }

    }


    /**
     * A non-static inner class, so getCount can read the activity's permissionOnly field directly.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter {

        private ActivityTutorial tutorial = null;

        public TutorialPagerAdapter(ActivityTutorial tutorial, FragmentManager fm) {
            super(fm);
            this.tutorial = tutorial;
        }

        /**
         * FragmentPagerAdapter calls this only when the fragment manager holds no fragment for the
         * position; restored fragments skip it and rely on their saved arguments.
         */
        @Override
        public Fragment getItem(int i) {
            TutorialPageFragment pageFragment = new TutorialPageFragment();
            pageFragment.setup(this.tutorial, i);
            return pageFragment;
        }

        @Override
        public int getCount() {
            // One page (index 0, the permissions page) in permission-only mode, otherwise six,
            // which matches the fixed "/ 6" counter and the index 5 checks.
            return permissionOnly ? 1 : 6;
        }

    }

}
