/*
 * Builds a changelog dialog for the main activity, shows it, and records that it was shown. The
 * constructor does all the work. It scales padding to the screen density and fills a process-wide
 * list of changelog entries once. It renders each entry into the inflated layout's list container
 * as either a bold version header or a tinted row, and wires three link buttons and a close
 * button. After showing the dialog, it writes the installed version code to the "General"
 * preferences under "VERSION". Because the entry list is static and built only on first
 * construction, later dialogs reuse the same entry objects.
 */
package com.selvalix.android.flapps.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.app.AlertDialog;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.VendorPromptDetector;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;

public class WhatsNewDialog {

    /**
     * Stays null until create() near the end of the constructor. The link-button listeners read it
     * only on click, which can happen only once the dialog is showing, so it is set by then.
     */
    private Dialog dialog = null;

    /**
     * These initial values are replaced by pixel counts in the constructor before any entry is
     * drawn. The constructor multiplies its own literal 16 and 8 by density and does not read
     * these fields, so editing them here changes nothing on screen.
     */
    private int horizontalPadding = 16; // default padding in dp
    private int verticalPadding = 8;    // default padding in dp
    /**
     * Pixel height of the spacer view added after every entry, header or row alike. The
     * constructor keeps it at least 1.
     */
    private int dividerHeight = 1;


    /**
     * One changelog line, rendered by addToLayout. As a non-static inner class it reads the
     * padding and divider fields of the WhatsNewDialog instance that created it. Since the entries
     * sit in a static list built once, every later dialog draws with the sizes computed by the
     * first instance.
     */
    private class ChangelogEntry {

        /**
         * The default tint is always overwritten by the constructor argument. A value of exactly 0
         * switches addToLayout to header rendering.
         */
        private int color = 0xFFF5FFF5;
        private String text = null;

        public ChangelogEntry(int color, String text) {
            this.color = color;
            this.text = text;
        }


        // a color of 0 marks a version header, any other color is the row background
        public void addToLayout(LinearLayout parent, boolean first) {

            // Only an exact 0 counts as a header. A color such as 0x00FFFFFF is non-zero and is
            // drawn as an ordinary row with a transparent background.
            if (color == 0) {
                TextView tv = new TextView(parent.getContext());
                // Text is parsed as HTML, so the <b> tags in the entry strings render as bold
                // spans rather than literal markup.
                tv.setText(Html.fromHtml(text));
                tv.setTextColor(0xFF212121);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // Headers after the first get three times the normal top padding to separate them
                // from the previous version's rows. With density 2.0, verticalPadding is 16 px,
                // giving 16 px above the first header and 48 px above later ones.
                tv.setPadding(horizontalPadding, first ? verticalPadding : verticalPadding * 3, horizontalPadding, verticalPadding);
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                parent.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // No background is set on this view, so it only reserves dividerHeight pixels, and
                // whatever lies behind it in the parent shows through as the gap between entries.
                View divider = new View(parent.getContext());
                parent.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
            } else {

                // Unlike a header, a row ignores first and uses the plain vertical padding on both
                // top and bottom.
                TextView tv = new TextView(parent.getContext());
                tv.setText(Html.fromHtml(text));
                tv.setBackgroundColor(color);
                tv.setTextColor(0xFF212121);
                tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                // Full width with wrapped height, so long change descriptions wrap onto several
                // lines inside their tinted background.
                parent.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                View divider = new View(parent.getContext());
                parent.addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);

            }
        }

    }

    /**
     * Shared by all instances and filled once, on the first constructor call. Nothing here clears
     * it, so the list and its entries persist for as long as the class stays loaded.
     */
    private static LinkedList<ChangelogEntry> entries = null;

    /**
     * Appends in call order, which is also the display order. It requires entries to be non-null,
     * which the constructor ensures before calling addDefaultEntries.
     */
    private void addEntry(int color, String text) {
        entries.add(new ChangelogEntry(color, text));
    }

    /**
     * Does all setup and shows the dialog immediately. The activity is captured by the listeners
     * so they can open links and run the vendor prompt check after closing.
     */
    public WhatsNewDialog(final ActivityMain activity) {

        AppSettings settings = AppSettings.getInstance();
        // Runs before any string resource is read below, including the title and the close button
        // text.
        settings.reapplyLanguage(activity);

        // Converts dp to whole pixels by truncation. With density 2.75, 16 dp becomes (int) 44.0 =
        // 44 px and 8 dp becomes 22 px.
        horizontalPadding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        verticalPadding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        // Truncates density and sets a floor of 1. Density 2.75 gives 2 px, while density 0.75
        // truncates to 0 and is raised to 1 so the spacer never collapses.
        dividerHeight = Math.max(1, (int) (activity.getResources().getDisplayMetrics().density));

        // This check makes the list build only once. Without it, every new dialog would call
        // addDefaultEntries again and append a second copy of every entry to the shared list.
        if (entries == null) {
            entries = new LinkedList<>();

            addDefaultEntries();
        }

        // Title, view and buttons are all set on the builder before create(), because the dialog
        // is built from the builder's state at that point.
        AlertDialog.Builder alb = new AlertDialog.Builder(activity, R.style.MyDialog);
        alb.setTitle(activity.getString(R.string.news_title));
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the builder places this view inside the dialog itself.
        View mainLayout = inflater.inflate(R.layout.main_dialog_whatsnew, null);
        alb.setView(mainLayout);

        // Each link button dismisses the dialog before handing its URL to the activity's chooser
        // method. These buttons do not run the vendor prompt check, which only the close button
        // triggers.
        mainLayout.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.openUrlChooser("https://community.example/facebook");
            }
        });
        mainLayout.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.openUrlChooser("https://community.example/telegram");
            }
        });
        mainLayout.findViewById(R.id.google_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.openUrlChooser("https://community.example/whatsapp");
            }
        });


        // The cast requires the view with this id in the inflated layout to be a LinearLayout; any
        // other type fails here with a ClassCastException.
        LinearLayout list = (LinearLayout)mainLayout.findViewById(R.id.list);

        // Only the first entry drawn gets true. In the default list that is the Version 4.0
        // header, which therefore keeps normal top padding.
        boolean first = true;
        // Iterates the shared static list, so entries appear in exactly the order
        // addDefaultEntries added them.
        for (ChangelogEntry entry : entries) {
            entry.addToLayout(list, first);
            first = false;
        }


        // The close button is the only path that runs the vendor prompt check. Leaving the dialog
        // through a link button skips it.
        alb.setPositiveButton(activity.getString(R.string.common_close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here dialog is the listener's DialogInterface parameter, which shadows the field
                // of the same name. It is the dialog whose button was pressed.
                dialog.dismiss();
                new VendorPromptDetector(activity).checkVendorPrompts();
            }});

        // The field must be assigned before show() so the link listeners have a dialog to dismiss.
        dialog = alb.create();
        dialog.show();


        // Stays 0 if the package lookup fails, and in that case 0 is stored as the shown version.
        int versionCode = 0;
        try {
            versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed. The constructor carries on and still writes the version
            // value.
            e.printStackTrace();
        }

        // Written right after showing, so the version is recorded as soon as the dialog appears,
        // whether or not the user presses close.
        SharedPreferences.Editor editor = FileSharedPreferences.getInstance(activity, "General").edit();
        editor.putInt("VERSION", versionCode);
        editor.commit();

    }

    /**
     * Fills the shared list in display order, newest version first. Each version starts with a
     * 0-color header followed by its rows. Within a version, rows are grouped by one of three
     * background tints. addToLayout treats every non-zero color alike, so the tint changes only
     * the row background.
     */
    private void addDefaultEntries() {

        // 0x00000000 equals 0, so this entry and every later one with the same color is drawn as a
        // header.
        addEntry(0x00000000,    "Version 4.0");
        addEntry(0xFFFFF5F5,    "<b>Notes are now available in FREE version!</b>");
        addEntry(0xFFFFF5F5,    "<b>New APP: Camera");
        addEntry(0xFFFFF5F5,    "<b>New APP: Barcode Reader");
        addEntry(0xFFFFF5F5,    "<b>New APP: Dice & Coin");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Added support for Android O and its limits imposed by Google.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Improved speed and decreased memory consumption.");
        addEntry(0xFFF5FFF5,    "<b>Wifi Manager:</b> Fixed Android memory leak.");
        addEntry(0xFFF5F5FF,    "<b>General:</b> Minor fixes and improvements.");

        // Header text is shown as written; nothing parses a version number out of it, so ranges
        // and suffixes like this one need no special handling.
        addEntry(0x00000000,    "Version 3.8.5-1 - 3.8.5-6");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Stability and speed improvements.");

        addEntry(0x00000000,    "Version 3.8.5 (60+ improvements!)");
        addEntry(0xFFFFF5F5,    "<b>General:</b> Added Backup / Restore / Synchronize feature allowing to synchronize more devices or transfer data & settings between them.");
        addEntry(0xFFFFF5F5,    "<b>General:</b> No bottom bar! The resize icon is now a part of the window.");
        addEntry(0xFFFFF5F5,    "<b>General:</b> You can now configure behavior of back button for each of apps!");
        addEntry(0xFFFFF5F5,    "<b>General:</b> Improved permission management on Android 6+.");
        addEntry(0xFFFFF5F5,    "<b>General:</b> Vastly improved window and dialog system, z-ordering, rotations, etc.");
        addEntry(0xFFFFF5F5,    "<b>General:</b> The whole project was modernized to support newest Android features.");
        addEntry(0xFFFFF5F5,    "<b>General:</b> Improved translations & fixed bug with selecting Ukrainian and Indonesian language.");
        addEntry(0xFFFFF5F5,    "<b>Notes:</b> Notes are now stored on SD card as normal text files.");
        addEntry(0xFFFFF5F5,    "<b>Music Player:</b> Playlists are now stored on SD card in M3U format.");
        addEntry(0xFFF5FFF5,    "<b>Bookmarks:</b> Bookmarks are now stored on SD card with format that can be imported by Chrome and other browsers.");
        addEntry(0xFFF5FFF5,    "<b>Paint:</b> Paint files are now stored on SD card and can be easily transferred or backed up.");
        addEntry(0xFFF5FFF5,    "<b>Document Viewer:</b> Improved support for sharing texts and text files.");
        addEntry(0xFFF5FFF5,    "<b>Youtube:</b> Videos can be opened in normal Youtube app from the floating window.");
        addEntry(0xFFF5FFF5,    "<b>Browser:</b> Alerts, prompts, confirms, selects and upload dialogs reworked to new dialog system.");
        addEntry(0xFFF5FFF5,    "<b>Browser:</b> History shows date & time and allows to delete single items.");
        addEntry(0xFFF5FFF5,    "<b>Search Wikipedia:</b> History shows date & time and allows to delete single items.");
        addEntry(0xFFF5FFF5,    "<b>Search Google:</b> History shows date & time and allows to delete single items.");
        addEntry(0xFFF5FFF5,    "<b>Recorder:</b> Added prevention from indexing by adding .nomedia file.");
        addEntry(0xFFF5FFF5,    "<b>Actions:</b> Added 'Show active windows' option.");
        addEntry(0xFFF5FFF5,    "<b>My Apps:</b> Added background color for widget-based apps.");
        addEntry(0xFFF5FFF5,    "<b>My Apps:</b> Completely rewritten storage mechanism allowing backup / restore feature.");
        addEntry(0xFFF5FFF5,    "<b>My Apps:</b> Added option 'Close automatically after click' for widget apps.");
        addEntry(0xFFF5FFF5,    "<b>My Apps:</b> Fixed custom icon colors and other bugs.");
        addEntry(0xFFF5FFF5,    "<b>Minimal Borders:</b> Green button minimize window instead of restoring borders now.");
        addEntry(0xFFF5FFF5,    "<b>Context Menu:</b> Fixed problem: Context menu not scrollable for maximized windows.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Minimal borders can be now set as default mode for selected apps.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Completely reworked file & settings structure for backup / restore feature.");
        addEntry(0xFFF5F5FF,    "<b>Facebook:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Twitter:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Google+:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Wikipedia:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Translate:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Widgets:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Youtube:</b> Back button moved to the window's title bar.");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> Internal fixes and improvements.");
        addEntry(0xFFF5F5FF,    "<b>Browser:</b> Internal fixes and improvements.");
        addEntry(0xFFF5F5FF,    "<b>Music Player:</b> Internal fixes and improvements.");
        addEntry(0xFFF5F5FF,    "<b>Paint:</b> Internal fixes and improvements.");
        addEntry(0xFFF5F5FF,    "<b>Bookmarks:</b> Internal fixes and improvements.");
        addEntry(0xFFF5F5FF,    "<b>Floating Menu:</b> Icons are now colorized according to selected color for given app.");
        addEntry(0xFFF5F5FF,    "<b>General:</b> Added informational dialog for XIAOMI phones.");
        addEntry(0xFFF5F5FF,    "<b>General:</b> Fixed problem: 'Applications' cannot be shown in app drawer.");
        addEntry(0xFFF5F5FF,    "<b>General:</b> A lot of minor bug fixes and improvements.");

        addEntry(0x00000000,    "Version 3.8.4 (70+ improvements!)");
        addEntry(0xFFFFF5F5,    "<b>PDF Viewer is now Document Viewer and can view PDF, DOC, DOCX, ODT, TXT, RTF and more!</b>");
        addEntry(0xFFFFF5F5,    "<b>New APP: Audio Recorder!</b>");
        addEntry(0xFFFFF5F5,    "<b>New APP: Actions</b> - simple utility app to access extra actions (available from main notification)");
        addEntry(0xFFFFF5F5,    "<b>Image Viewer & File Manager is now available in FREE version!</b>");
        addEntry(0xFFFFF5F5,    "<b>New black theme!</b>");
        addEntry(0xFFFFF5F5,    "<b>New Ukranian translation!</b>");
        addEntry(0xFFFFF5F5,    "<b>New Indonesian translation!</b>");
        addEntry(0xFFFFF5F5,    "<b>Updated translations to other languages!</b>");
        addEntry(0xFFFFF5F5,    "<b>Improved opening documents, images, audio & video files from other apps like email client, etc.");
        addEntry(0xFFFFF5F5,    "<b>Quick Launch:</b> You can now set custom colors for icons in quick launch!");
        addEntry(0xFFF5FFF5,    "<b>Document Viewer:</b> Improved and faster PDF rendering. Please update PDF Module.");
        addEntry(0xFFF5FFF5,    "<b>Document Viewer:</b> Added option for sharing current document with other apps.");
        addEntry(0xFFF5FFF5,    "<b>Active Windows:</b> Completely rewritten for better performance and new features.");
        addEntry(0xFFF5FFF5,    "<b>Active Windows:</b> Window description is always visible & minimized state is indicated by an icon.");
        addEntry(0xFFF5FFF5,    "<b>Browser:</b> Added option to hide URL panel.");
        addEntry(0xFFF5FFF5,    "<b>Browser:</b> Added URL autocomplete.");
        addEntry(0xFFF5FFF5,    "<b>Browser:</b> Added history.");
        addEntry(0xFFF5FFF5,    "<b>Music Player:</b> Improved opening of single files / adding them to queue.");
        addEntry(0xFFF5FFF5,    "<b>Calculator:</b> 3 memories replaced with complete history listing.");
        addEntry(0xFFF5FFF5,    "<b>Flashlight:</b> Added indication of on/off state.");
        addEntry(0xFFF5FFF5,    "<b>Music Player:</b> Added showing track duration and current position.");
        addEntry(0xFFF5FFF5,    "<b>Music Player:</b> Added support for MOD files.");
        addEntry(0xFFF5FFF5,    "<b>Image Viewer:</b> Added option for sharing current image with other apps.");
        addEntry(0xFFF5FFF5,    "<b>File Manager:</b> Increased size of image preview.");
        addEntry(0xFFF5FFF5,    "<b>File Manager:</b> Added filtering of files and directories.");
        addEntry(0xFFF5FFF5,    "<b>Video Player:</b> Video is now opened with correct aspect ratio.");
        addEntry(0xFFF5FFF5,    "<b>Video Player:</b> Added 'keep on display' to keep display on during playback.");
        addEntry(0xFFF5FFF5,    "<b>Wikipedia:</b> Added history for previous searches.");
        addEntry(0xFFF5FFF5,    "<b>Search Google:</b> Added history for previous searches.");
        addEntry(0xFFF5FFF5,    "<b>Game: Colors:</b> Fixed problem with overlapping score and best.");
        addEntry(0xFFF5FFF5,    "<b>Countdown:</b> Improved sound when countdown reaches zero.");
        addEntry(0xFFF5FFF5,    "<b>Compass:</b> Added indication that current data are not accurate.");
        addEntry(0xFFF5FFF5,    "<b>Wifi Manager:</b> Added option to disconnect from current network.");
        addEntry(0xFFF5FFF5,    "<b>Wifi Manager:</b> Improved icons to match the rest of the app.");
        addEntry(0xFFF5FFF5,    "<b>Wifi Manager:</b> Revised and improved. Fixed many minor bugs.");
        addEntry(0xFFF5FFF5,    "<b>Google Maps:</b> Added confirmation before deleting markers.");
        addEntry(0xFFF5FFF5,    "<b>Launcher:</b> Added lazy load to prevent long start.");
        addEntry(0xFFF5FFF5,    "<b>Contacts:</b> Added lazy load to prevent long start.");
        addEntry(0xFFF5FFF5,    "<b>Contacts:</b> Redesigned contact detail now contains more information.");
        addEntry(0xFFF5FFF5,    "<b>Facebook:</b> Added option to open normal Facebook app.");
        addEntry(0xFFF5FFF5,    "<b>Twitter:</b> Added option to open normal Twitter app.");
        addEntry(0xFFF5FFF5,    "<b>Google+:</b> Added option to open normal Google+ app.");
        addEntry(0xFFF5FFF5,    "<b>Paint:</b> Minor improvements and bug fixes.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Fixed problem with shorcuts.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Some of the windows can be opened only once.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> The main app is removed from recent when it is exited.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Added dialog helping to set Huawei phones correctly.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> The main notification now allows to open action or the main app.");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Added high definition icons for devices with higher density.");
        addEntry(0xFFF5FFF5,    "<b>Quick Launch:</b> Added button to launch the main app from quick launch list.");
        addEntry(0xFFF5F5FF,    "<b>Image Viewer:</b> Improved description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Video Player:</b> Improved description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>File Manager:</b> Improved description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Calculator:</b> Improved description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Dialer:</b> Improved description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Document Viewer:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Compass:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Add Bookmarks:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Contacts:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Countdown:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Stopwatch:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Flashlight:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Music Player:</b> Added realtime description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Clock:</b> Added realtime description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Facebook:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Google+:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Twitter:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Youtube:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>Wikipedia:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>URL Apps:</b> Added description for Active Windows.");
        addEntry(0xFFF5F5FF,    "<b>What's New:</b> Minor changes to What's new dialog.");
        addEntry(0xFFF5F5FF,    "<b>Minor:</b> Many internal improvements and bugfixes.");

        addEntry(0x00000000,    "Version 3.8.3");
        addEntry(0xFFFFF5F5,    "<b>Updated Japanese translation!</b>");
        addEntry(0xFFFFF5F5,    "<b>Music Player is now available in FREE version!</b>");
        addEntry(0xFFFFF5F5,    "<b>Translate is now available in FREE version!</b>");
        addEntry(0xFFF5FFF5,    "<b>General:</b> Many internal improvements and bug fixes.");
        addEntry(0xFFF5F5FF,    "<b>Minor:</b> Added support for push notifications, so we can inform you about new versions ;-).");
        addEntry(0xFFF5F5FF,    "<b>Minor:</b> Task Killer removed from newer Android version that do not support it.");

        addEntry(0x00000000,    "Version 3.8.2");
        addEntry(0xFFFFF5F5,    "Completely fixes problem with keyboard in the browser and some other apps.");
        addEntry(0xFFF5FFF5,    "Adds option to disable HW audio acceleration for Music & Video Player.");
        addEntry(0xFFF5FFF5,    "<b>Music Player:</b> only audio files are shown in file browser");
        addEntry(0xFFF5FFF5,    "<b>Video Player:</b> only video files are shown in file browser");
        addEntry(0xFFF5FFF5,    "<b>Image Viewer:</b> only image files are shown in file browser");
        addEntry(0xFFF5FFF5,    "<b>Image Viewer:</b> file browser shows thumbnails of photos & images");
        addEntry(0xFFF5FFF5,    "<b>PDF Viewer:</b> only pdf files are shown in file browser");
        addEntry(0xFFF5F5FF,    "<b>File Browser:</b> fixes minor problem with hidden folders");
        addEntry(0xFFF5F5FF,    "<b>Calculator:</b> minor internal improvements");

        addEntry(0x00000000,    "Version 3.8.1");
        addEntry(0xFFFFF5F5,    "Having <b>problem with keyboard</b> in the browser? Go to Settings and tick '<b>Disable copy/paste extension</b>'. Please contact us via <b>feedback@app-support.example</b> and help us to fix the problem!");
        addEntry(0xFFF5FFF5,    "<b>New Turkish translation</b>");
        addEntry(0xFFF5FFF5,    "<b>New Romanian translation</b>");
        addEntry(0xFFF5FFF5,    "Updated <b>German</b> translation");
        addEntry(0xFFF5FFF5,    "Updated <b>Italian</b> translation");
        addEntry(0xFFF5FFF5,    "Updated <b>Spanish</b> translation");
        addEntry(0xFFF5FFF5,    "Updated <b>Czech</b> translation");
        addEntry(0xFFF5FFF5,    "Updated <b>Slovak</b> translation");
        addEntry(0xFFF5FFF5,    "Updated <b>Russian</b> translation");
        addEntry(0xFFF5FFF5,    "New translations and improvements of existing ones to come soon...");
        addEntry(0xFFF5F5FF,    "<b>Music Player:</b> added independent volume control");
        addEntry(0xFFF5F5FF,    "<b>Music Player:</b> fixed problems with audio quality");
        addEntry(0xFFF5F5FF,    "<b>Video Player:</b> added independent volume control");
        addEntry(0xFFF5F5FF,    "<b>Video Player:</b> added current time and duration");
        addEntry(0xFFF5F5FF,    "<b>Video Player:</b> improved quality of audio playback");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> notes are not opened multiple times but rather brought to front");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> notes are now auto-saved while typing");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> if missing name, a part of the text is used as a description");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> buttons for adding / removing pages moved to edges to prevent misclicks");
        addEntry(0xFFF5F5FF,    "<b>Notes:</b> Notes app can be kept open (option in context menu)");
        addEntry(0xFFF5F5FF,    "<b>Calculator:</b> expression is directly editable");
        addEntry(0xFFF5F5FF,    "<b>Calculator:</b> support for basic scientific functions");
        addEntry(0xFFF5F5FF,    "<b>Calculator:</b> fixed bug with calculator not working on some devices");
        addEntry(0xFFF5F5FF,    "<b>Browser:</b> improved downloading of images");
        addEntry(0xFFF5F5FF,    "<b>Actives:</b> opened only once when clicking on minimized icon");
        addEntry(0xFFF5F5FF,    "<b>Minor:</b> language doesn't change when rotation screen on some phones");
        addEntry(0xFFF5F5FF,    "<b>Minor:</b> many minor bug fixes and improvements");

        // A header with no rows after it. Because it is not first, it still gets the tripled top
        // padding and a trailing spacer.
        addEntry(0x00000000,    "and lot more in previous updates...");
    }
}
