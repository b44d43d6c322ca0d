/*
 * Robolectric tests that drive the Backup screen of `ActivityMain` through its buttons, the file
 * chooser and the Drive screens. They check the zip written on export, what each restore mode does
 * to notes, apps and config files, how deletions and conflicts are merged, which archives are
 * refused, and the migrations run when the activity starts. All tests share `ctx` and a lazily
 * built `main`, so `openBackupScreen()` must run before `view`, `click` or `restore`. AsyncTask
 * work runs inline, and its results arrive only at `idle()`, which therefore follows every action.
 */
package com.selvalix.android.flapps.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveActivity;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.bookmarks.BookmarkFile;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The jobs of the Backup screen, driven from its buttons, the file chooser's pick and the
 * Drive screens, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * A saved custom app; its exact text must come back unchanged from the zip and after a
     * restore, so the assertions compare strings.
     */
    private static final String APP_JSON = "{\"id\":\"0b6e8d2c-4a55-4b8e-9a3e-6f1f3c2d1a00\",\"type\":\"url\","
            + "\"configure\":false,\"delete\":false,\"url\":\"http://example.org\",\"name\":\"Example\"}";

    private Context ctx;
    /**
     * Stays null until `openBackupScreen()` or the migration test builds it, and is reused for the
     * rest of that test.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        // Background work of the AsyncTasks runs at once; their results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every file and preference the tests touch lives under this application's storage.
        ctx = RuntimeEnvironment.getApplication();
        // Instances cached by an earlier test point at that test's files.
        FileSharedPreferences.clearInstances();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void checkboxesChooseTheContentAndAreRemembered() throws Exception {
        // Both kinds of content exist, so the zip shows which checkbox choices were applied.
        write(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt"), "note");
        write(StorageFiles.getOrCreateAppFile(ctx, "photos", "p.jpg"), "jpg");
        openBackupScreen();
        ((CheckBox) view(R.id.backup_type_notes)).setChecked(false);
        ((CheckBox) view(R.id.backup_type_photos)).setChecked(true);
        // Export to storage writes a zip into the app's "backups" folder.
        click(R.id.backup_export_sd);

        Map<String, String> zip = unzip(backupZip());
        assertTrue(zip.containsKey("photos/p.jpg"));
        assertFalse(zip.containsKey("notes/a.txt"));
        // Reopening rebuilds the screen, so the boxes now reflect the stored choices rather than
        // the ones clicked.
        openBackupScreen();
        assertFalse(((CheckBox) view(R.id.backup_type_notes)).isChecked());
        assertTrue(((CheckBox) view(R.id.backup_type_photos)).isChecked());
    }

    @Test
    public void backupToStorageWritesTheZip() throws Exception {
        // Config files are written in `commit()` order, so the value is on disk before the export
        // reads it.
        FileSharedPreferences.getInstance(ctx, "General").edit().putString("BROWSER_HOMEPAGE", "example.org").commit();
        write(StorageFiles.getOrCreateFilesSubFile(ctx, "myapps", "m.json"), APP_JSON);
        write(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt"), "note");
        openBackupScreen();
        click(R.id.backup_export_sd);

        File file = backupZip();
        // Names follow "fa-backup-" then eight digits, a dash and four digits, which `backupZip()`
        // relies on to sort by time.
        assertTrue(file.getName().matches("fa-backup-\\d{8}-\\d{4}\\.zip"));
        Map<String, String> zip = unzip(file);
        // The version entry holds a header line and a format number; a restore checks it.
        assertEquals("Floating Apps Backup\n1", zip.get("version.txt"));
        // Preference files go into the zip under "internalData/configs/" as ".cnf" files.
        assertTrue(zip.get("internalData/configs/General.cnf").contains("example.org"));
        assertEquals(APP_JSON, zip.get("myapps/m.json"));
        assertEquals("note", zip.get("notes/a.txt"));
        // Each folder gets a ".merge-info" JSON keyed by file name, and ".delete-info" is written
        // even when nothing was deleted.
        assertTrue(new JSONObject(zip.get("notes/.merge-info")).has("a.txt"));
        assertTrue(zip.containsKey(".delete-info"));
        assertEquals(ctx.getString(R.string.backup_success_sdcard, file.getAbsoluteFile()), message());
    }

    @Test
    public void backupToTheCloudLandsInTheDriveFolder() throws Exception {
        write(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt"), "note");
        openBackupScreen();
        // Export to the cloud starts the Drive screen through an intent sender; `answer` returns
        // that screen's result to `main`.
        click(R.id.backup_export_gd);
        Activity screen = driveScreen();
        answer(screen);

        File[] drive = Drive.getFolder(ctx).listFiles();
        assertEquals(1, drive.length);
        assertTrue(drive[0].getName().matches("fa-backup-\\d{8}-\\d{4}\\.zip"));
        assertEquals("note", unzip(drive[0]).get("notes/a.txt"));
        // The zip built on the way is not left in the local backups folder.
        assertEquals(0, StorageFiles.getAppFolder(ctx, "backups").list().length);
        assertEquals(ctx.getString(R.string.backup_success_google_drive), message());

        // The user leaves Drive's screen without saving.
        click(R.id.backup_export_gd);
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        // A cancelled result ends the job with the send error and also leaves no local zip behind.
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, StorageFiles.getAppFolder(ctx, "backups").list().length);
        assertEquals(ctx.getString(R.string.backup_error_google_drive_send), message());
    }

    @Test
    public void restoreFromStorageReplacesTheData() throws Exception {
        write(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt"), "note");
        write(StorageFiles.getOrCreateFilesSubFile(ctx, "myapps", "m.json"), APP_JSON);
        FileSharedPreferences.getInstance(ctx, "General").edit().putString("BROWSER_HOMEPAGE", "example.org").commit();
        openBackupScreen();
        click(R.id.backup_export_sd);
        File zip = backupZip();

        StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt").delete();
        StorageFiles.getOrCreateFilesSubFile(ctx, "myapps", "m.json").delete();
        write(StorageFiles.getOrCreateAppFile(ctx, "notes", "b.txt"), "later");
        write(StorageFiles.getOrCreateAppFile(ctx, "photos", "p.jpg"), "jpg");
        FileSharedPreferences.getInstance(ctx, "General").edit().putString("BROWSER_HOMEPAGE", "changed").commit();
        // Restore type 1 makes the backup's folders replace the local ones, whereas type 0, used
        // elsewhere, merges.
        restore(zip, 1);
        proceed();

        assertEquals("note", read(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt")));
        // "b.txt" exists only locally in a folder the backup contains, so the replace removes it.
        assertFalse(StorageFiles.getOrCreateAppFile(ctx, "notes", "b.txt").exists());
        // Photos were not in the backup, so they stay.
        assertTrue(StorageFiles.getOrCreateAppFile(ctx, "photos", "p.jpg").exists());
        assertEquals(APP_JSON, read(StorageFiles.getOrCreateFilesSubFile(ctx, "myapps", "m.json")));
        // The config is read back through `FileSharedPreferences`, so the restored file must be
        // reloaded rather than served from the old cached copy.
        assertEquals("example.org", FileSharedPreferences.getInstance(ctx, "General").getString("BROWSER_HOMEPAGE", null));
        assertEquals(ctx.getString(R.string.backup_restore_success), message());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog starts `FloatingService` with APPID "restart_service".
        assertTrue(serviceStarted("restart_service"));
    }

    @Test
    public void restoreFromTheCloudSyncsThePickedZip() throws Exception {
        // The cloud restore lists the zip names it finds in `Drive.getFolder(ctx)`.
        makeZip(new File(Drive.getFolder(ctx), "fa-backup-20240101-1200.zip"),
                "version.txt", "Floating Apps Backup\n1", "notes/a.txt", "from drive");
        openBackupScreen();
        click(R.id.backup_import_gd);
        Activity screen = driveScreen();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("fa-backup-20240101-1200.zip", picker.getItems()[0].toString());
        // Choosing an entry in the list, then returning the Drive screen's result, starts the
        // restore and shows its summary.
        picker.clickOnItem(0);
        answer(screen);
        proceed();

        assertEquals("from drive", read(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt")));
        assertEquals(ctx.getString(R.string.backup_restore_success), message());
    }

    @Test
    public void aCloudBackupGoneBeforeItIsReadEndsTheProgressWithTheError() throws Exception {
        File zip = new File(Drive.getFolder(ctx), "fa-backup-20240101-1200.zip");
        makeZip(zip, "version.txt", "Floating Apps Backup\n1", "notes/a.txt", "from drive");
        openBackupScreen();
        click(R.id.backup_import_gd);
        Activity screen = driveScreen();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The zip vanishes after it was picked but before the result comes back, so reading it
        // fails.
        assertTrue(zip.delete());
        answer(screen);

        assertEquals(ctx.getString(R.string.backup_restore_error_gdrive), message());
        // The fragment's `progressDialog` field is read directly to prove the failure path also
        // closes the progress dialog.
        AlertDialog progress = ReflectionHelpers.getField(main.getFragmentManager().findFragmentById(R.id.content), "progressDialog");
        assertFalse(progress.isShowing());
    }

    @Test
    public void deletionsAreRecordedAndTheNextSyncAppliesThem() throws Exception {
        File gone = StorageFiles.getOrCreateAppFile(ctx, "notes", "gone.txt");
        write(gone, "old");
        // A fixed modification time, 1500000000000 ms, is what the delete record must later carry.
        gone.setLastModified(1500000000000L);
        openBackupScreen();
        // The first export records "gone.txt"; after it is deleted, the second export lists it in
        // ".delete-info".
        click(R.id.backup_export_sd);
        gone.delete();
        click(R.id.backup_export_sd);
        File zip = backupZip();
        // Deletions are keyed by folder and file name ("notes/gone.txt") and carry the file's last
        // known modification time.
        assertEquals(1500000000000L, new JSONObject(unzip(zip).get(".delete-info")).getLong("notes/gone.txt"));

        // The same file again on a device that still has the old copy.
        write(gone, "old");
        gone.setLastModified(1500000000000L);
        // A merge restore (type 0) deletes the local copy because its time matches the recorded
        // one.
        restore(zip, 0);
        proceed();
        assertFalse(gone.exists());
    }

    @Test
    public void migrationsRunAtTheStart() throws Exception {
        // Old-layout data is written before the activity exists, so its startup migrations find
        // it.
        write(new File(new File(ctx.getFilesDir(), "history"), "browser.data"), "h");
        // The old bookmark format is a title, "~~~" and a URL under a numeric key.
        FileSharedPreferences.getInstance(ctx, "Bookmarks").edit().putString("1", "Example~~~http://example.org").commit();
        FileSharedPreferences.getInstance(ctx, "Settings").edit().putInt("qlaunch_size", 30).commit();
        // Two old widget ids, q1 and q2, also appear in the side-menu order string below.
        FileSharedPreferences.getInstance(ctx, "Apps").edit().putInt("MYID_q1", 5).putInt("MYID_q2", 6).commit();
        FileSharedPreferences.getInstance(ctx, "General").edit().putString("FLOATMSORT", "widget_q1|stopwatch|widget_q2").commit();
        // A new process: the settings are loaded again on first use.
        Field settingsInstance = AppSettings.class.getDeclaredField("instance");
        // Clearing the static `AppSettings.instance` makes the next use load settings fresh, as
        // after a process restart.
        settingsInstance.setAccessible(true);
        settingsInstance.set(null, null);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Migrations may post work, so the looper is run before checking their effects.
        idle();

        assertFalse(new File(ctx.getFilesDir(), "history").exists());
        // The history file moves from files/history into the app's "history" files subfolder, and
        // the old folder is removed.
        assertEquals("h", read(StorageFiles.getOrCreateFilesSubFile(ctx, "history", "browser.data")));
        File bookmarks = StorageFiles.getOrCreateAppFile(ctx, "bookmarks", "bookmarks.html");
        assertEquals("http://example.org", new BookmarkFile(ctx, bookmarks).getBookmarks().iterator().next().getUrl());
        // After conversion to bookmarks.html the old Bookmarks config file is gone.
        assertFalse(StorageFiles.getOrCreateFilesSubFile(ctx, "configs", "Bookmarks.cnf").exists());
        FileSharedPreferences settings = FileSharedPreferences.getInstance(ctx, "Settings");
        assertTrue(settings.getBoolean("migrateQLaunchSize385_2", false));
        // The quick-launch size doubles from 30 to 60, and a flag records that this step ran so it
        // is not repeated.
        assertEquals(60, settings.getInt("qlaunch_size", 0));
        // Both old widgets get their new ids in the side menu's order.
        String sort = FileSharedPreferences.getInstance(ctx, "General").getString("FLOATMSORT", "");
        assertTrue(sort, sort.matches("widget_[-0-9a-f]{36}\\|stopwatch\\|widget_[-0-9a-f]{36}"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void syncAddsNewerAndNewFilesKeepsEqualOnesAndKeepsAConflictCopy() throws Exception {
        // The merge-info times below decide each file: a newer backup time wins, equal times keep
        // the local copy, and an older one creates a conflict copy.
        File notes = StorageFiles.getAppFolder(ctx, "notes");
        write(new File(notes, "newer.txt"), "local newer");
        new File(notes, "newer.txt").setLastModified(1500000000000L);
        write(new File(notes, "keep.txt"), "local keep");
        new File(notes, "keep.txt").setLastModified(1500000000000L);
        write(new File(notes, "conflict.txt"), "local conflict");
        new File(notes, "conflict.txt").setLastModified(1600000000000L);
        File zip = StorageFiles.getOrCreateAppFile(ctx, "backups", "sync.zip");
        makeZip(zip, "version.txt", "Floating Apps Backup\n1",
                "notes/new.txt", "backup new", "notes/newer.txt", "backup newer",
                "notes/keep.txt", "backup keep", "notes/conflict.txt", "backup conflict",
                "notes/.merge-info", "{\"new.txt\":1500000000000,\"newer.txt\":1600000000000,"
                        + "\"keep.txt\":1500000000000,\"conflict.txt\":1500000000000}");
        openBackupScreen();
        restore(zip, 0);
        proceed();

        // "new.txt" exists only in the backup, so it is added.
        assertEquals("backup new", read(new File(notes, "new.txt")));
        // Backup 1600000000000 is newer than local 1500000000000, so the backup text replaces the
        // local one.
        assertEquals("backup newer", read(new File(notes, "newer.txt")));
        // Both times are 1500000000000, so the local file is kept untouched.
        assertEquals("local keep", read(new File(notes, "keep.txt")));
        assertEquals("backup conflict", read(new File(notes, "conflict.txt")));
        // Local 1600000000000 is newer than backup 1500000000000, yet the backup wins the name and
        // the local text is kept as "conflict.conflict-1.txt".
        assertEquals("local conflict", read(new File(notes, "conflict.conflict-1.txt")));
    }

    @Test
    public void unsafeOrForeignArchivesAreRefused() throws Exception {
        File outside = new File(StorageFiles.getCacheDir(ctx), "evil.txt");
        // An entry named "../evil.txt" points outside the folder being restored into.
        File slip = makeZip(StorageFiles.getOrCreateAppFile(ctx, "backups", "slip.zip"),
                "version.txt", "Floating Apps Backup\n1", "../evil.txt", "x");
        // No "version.txt" means the archive is not accepted as a backup.
        File noVersion = makeZip(StorageFiles.getOrCreateAppFile(ctx, "backups", "noversion.zip"),
                "notes/a.txt", "x");
        // A different header line in "version.txt" is refused as well.
        File foreign = makeZip(StorageFiles.getOrCreateAppFile(ctx, "backups", "foreign.zip"),
                "version.txt", "Other Backup\n1", "notes/a.txt", "x");
        openBackupScreen();
        for (File zip : Arrays.asList(slip, noVersion, foreign)) {
            restore(zip, 0);
            // Each refusal shows the generic restore error, and the zip name is the assertion
            // message so a failure names the archive.
            assertEquals(zip.getName(), ctx.getString(R.string.backup_restore_error), message());
        }
        // Neither the escaping entry nor the notes of the refused archives are written anywhere.
        assertFalse(outside.exists());
        assertFalse(StorageFiles.getOrCreateAppFile(ctx, "notes", "a.txt").exists());
    }

    @Test
    public void aFailedBackupLeavesNoZipAndSaysSo() throws Exception {
        // A folder where a note file is expected makes the writing fail half-way.
        assertTrue(new File(StorageFiles.getAppFolder(ctx, "notes"), "sub").mkdirs());
        openBackupScreen();
        click(R.id.backup_export_sd);

        // The half-written zip is removed, leaving the backups folder empty.
        assertEquals(0, StorageFiles.getAppFolder(ctx, "backups").list().length);
        assertEquals(ctx.getString(R.string.backup_error_file), message());
    }

    // ---------------------------------------------------------------- helpers

    private void openBackupScreen() {
        // One activity serves the whole test; later calls only navigate again.
        if (main == null) {
            main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        }
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        // Selecting the Backup item through the activity's own listener replaces the content
        // fragment with the Backup screen.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.menu_backup));
        idle();
    }

    /** A view of the Backup screen now shown. */
    private android.view.View view(int id) {
        // Looks the id up in the fragment now in `R.id.content`, so `openBackupScreen()` must have
        // run.
        return main.getFragmentManager().findFragmentById(R.id.content).getView().findViewById(id);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including AsyncTask results held back by the
        // executor override.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are searched in the whole activity, so the Backup screen's buttons are found as long as
     * it is shown.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /** Picks the zip in the chooser that "restore from storage" opens, with the given type. */
    private void restore(File zip, int type) {
        ((Spinner) view(R.id.backup_restore_type)).setSelection(type);
        // The spinner is set before the chooser opens, so the chosen type applies to this restore.
        click(R.id.backup_import_sd);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Chooser items are file names, so the zip must sit where the chooser lists files, here
        // the "backups" folder.
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(zip.getName()));
        idle();
    }

    /** "Proceed" in the restore summary. */
    private void proceed() {
        clickButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Works on the most recent dialog, which must be an `AlertDialog` with a button for `which`.
     */
    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String message() {
        // Reads the body text of the most recent dialog, where the screen shows its success and
        // error messages.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Android's part: the Drive screen the last intent sender started. */
    private Activity driveScreen() {
        Intent intent;
        // Started activities are consumed in order until the one for `DriveActivity`; earlier ones
        // are discarded.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(DriveActivity.class.getName()));
        return Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
    }

    /** Android's part: the Drive screen's result goes back to the activity that asked for it. */
    private void answer(Activity screen) {
        // Delivers the screen's result code and data under the request code `main` used, as the
        // system would.
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        shadowOf(main).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    private boolean serviceStarted(String appId) {
        Intent intent;
        // Drains the started-service queue while searching, so a second call sees only services
        // started later.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FloatingService.class.getName())
                    && appId.equals(intent.getStringExtra("APPID"))) {
                return true;
            }
        }
        return false;
    }

    /** The newest zip in backups/ (names carry the time). */
    private File backupZip() {
        File[] zips = StorageFiles.getAppFolder(ctx, "backups").listFiles();
        // Names embed the date and time in fixed-width digits, so sorting by name puts the newest
        // last.
        Arrays.sort(zips);
        return zips[zips.length - 1];
    }

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, "UTF-8");
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, "UTF-8");
    }

    private static File makeZip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate entry name and entry text, so an even count is expected.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes("UTF-8"));
                zos.closeEntry();
            }
        }
        return file;
    }

    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            // Each entry is read as UTF-8 text and keyed by its full path in the archive.
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                entries.put(e.getName(), IOUtils.toString(zip.getInputStream(e), "UTF-8"));
            }
        }
        return entries;
    }
}
