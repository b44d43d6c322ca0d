/*
 * Converts data from an older storage layout into the current one, with each step guarded by a
 * preference flag or by whether an old or new file exists. migratePreferences turns paints, music
 * playlists, bookmarks and notes kept in config-backed preference files into app files.
 * migrateFiles moves old folders under the files directory into subfolders, applies back-button
 * defaults, converts saved widgets and URLs into JSON files, and restarts the floating service
 * when any of these changed something. A failure in one step is reported silently through ACRA or
 * swallowed, so the remaining steps still run.
 */
package com.selvalix.android.flapps.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.widget.FaviconLoader;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.MyApps;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.bookmarks.BookmarkFile;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class LegacyMigration {

    /**
     * Runs only while the "migrate385" flag in General is unset. The flag is committed after all
     * four conversions even if some threw, so their failed entries are not tried again.
     */
    public static void migratePreferences(Context context) {
        // Files
        FileSharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        boolean migrationNeeded = !prefs.getBoolean("migrate385", false);

        if (migrationNeeded) {
            // Load files
            FileSharedPreferences.getInstance(context, "Bookmarks");
            FileSharedPreferences.getInstance(context, "Notes");

            FileSharedPreferences.getInstance(context, "Files");
            FileSharedPreferences.getInstance(context, "Files-Music");
            FileSharedPreferences.getInstance(context, "Paints");

            // Now do the migrations

            try {
                // Each conversion has its own try, so an Exception or Error thrown in one is
                // reported without skipping the others.
                migratePaints(context);
            } catch (Exception | Error e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }

            try {
                migrateMusicPlaylists(context);
            } catch (Exception | Error e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }

            try {
                migrateBookmarks(context);
            } catch (Exception | Error e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }

            try {
                migrateNotes(context);
            } catch (Exception | Error e) {
                ACRA.getErrorReporter().handleSilentException(e);
            }

            // Save
            prefs.edit().putBoolean("migrate385", true).commit();
        }
    }

    /**
     * Moves the legacy folders only while "filesMigrated385" is unset, but runs the back-button
     * and my-apps steps on every call, since each of those checks its own flag. The combined
     * result of all three decides whether the service restarts.
     */
    public static void migrateFiles(Context context) {
        boolean migrationNeeded = false;

        // Files
        FileSharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        if (!prefs.getBoolean("filesMigrated385", false)) {
            migrationNeeded = true;
        } else {
            migrationNeeded = false;
        }

        if (migrationNeeded) {
            // Load files
            FileSharedPreferences.getInstance(context, "Accessibility");
            FileSharedPreferences.getInstance(context, "Settings");
            FileSharedPreferences.getInstance(context, "Apps");
            FileSharedPreferences.getInstance(context, "Menu");
            FileSharedPreferences.getInstance(context, "Cloud");
            FileSharedPreferences.getInstance(context, "Files");

            // A null suffix takes every file and then deletes the folder. The ".fap" call
            // filters the files directory itself, so that directory is never deleted.
            moveFolder(context, new File(context.getFilesDir(), "app33_playlists"), "music", null);
            moveFolder(context, new File(context.getFilesDir(), "history"), "history", null);
            moveFolder(context, new File(context.getFilesDir(), "shortcuts"), "shortcuts", null);
            moveFolder(context, new File(context.getFilesDir(), "stats"), "stats", null);
            moveFolder(context, new File(context.getFilesDir(), "icons"), "icons", null);
            moveFolder(context, context.getFilesDir(), "paint", ".fap");

            // Move single files
            try {
                File playlist31 = new File(context.getFilesDir(), "playlist.data");
                if (playlist31.exists()) {
                    File targetPlaylist31 = StorageFiles.getOrCreateFilesSubFile(context, "music", "playlist.data");
                    FileUtils.moveFile(playlist31, targetPlaylist31);
                }
            } catch (Exception | Error e) {
                // If cannot move a singel file, do not care
            }

            prefs.edit().putBoolean("filesMigrated385", true).commit();
        }

        try {
            // The method call sits on the left of "||" so it runs even when migrationNeeded is
            // already true; with the operands swapped it would be skipped.
            migrationNeeded = migrateBackButton(prefs) || migrationNeeded;
        } catch (Exception | Error e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        try {
            migrationNeeded = migrateMyApps(context) || migrationNeeded;
        } catch (Exception | Error e) {
            ACRA.getErrorReporter().handleSilentException(e);
        }

        if (migrationNeeded) {
            FloatingService.restartService(context);
        }
    }

    /**
     * While "backbuttonMigrated" is unset, sets the back button of seven built-in apps to
     * "go_back" in the same editor as the flag, so all of it lands in one commit. Returns true
     * only on that run.
     */
    private static boolean migrateBackButton(SharedPreferences prefs) {
        if (!prefs.getBoolean("backbuttonMigrated", false)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("backbuttonMigrated", true);
            ed.putString("ALLAPPS_BACKBUTTON_browser", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_facebook", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_twitter", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_wikipedia", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_translate", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_googleplus", "go_back");
            ed.putString("ALLAPPS_BACKBUTTON_youtube", "go_back");
            ed.commit();

            return true;
        }

        return false;
    }

    /**
     * Turns each "MYID_<id>" entry of the Apps preferences that is not marked deleted into a JSON
     * file under "myapps", named by a new id. It then rewrites every General key and FLOATMSORT
     * element mentioning "widget_<id>" to use that new id. Returns true whenever the conversion
     * ran, however many entries succeeded.
     */
    private static boolean migrateMyApps(Context context) {
        FileSharedPreferences prefApp = FileSharedPreferences.getInstance(context, "Apps");
        boolean configure = false;
        boolean migrate = false;

        // APPS
        FileSharedPreferences prefs = FileSharedPreferences.getInstance(context, "General");
        if (!prefs.getBoolean("myappsMigrated385", false)) {
            migrate = true;
        } else {
            migrate = false;
        }

        if (migrate) {

            // This editor carries the flag and is committed after the loop, so the flag is set
            // even when some entries fail. FLOATMSORT and the back-button keys are committed at
            // once through separate editors.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("myappsMigrated385", true);

            Map<String, ?> oldConfigs = prefApp.getAll();
            for (String key : oldConfigs.keySet()) {
                try {
                    FaLog.info("APPS: {}", key);
                    if (key.startsWith("MYID_")) {
                        String id = key.substring(5);

                        boolean del = prefApp.getBoolean("MY_" + id + "_DELETE", false);
                        if (!del) {
                            int wid = prefApp.getInt("MYID_" + id, 0);
                            // Integer division makes isUrl true only for values from 99900000 to
                            // 199799999; for example, 99900005 / 99900000 is 1, while 5 gives 0.
                            boolean isUrl = (wid / 99900000) == 1;
                            int widn = prefApp.getInt("MY_" + id + "_WID", -1);
                            String wlabel = prefApp.getString("MY_" + id + "_LABEL", context.getString(R.string.common_noname));
                            int wicon = prefApp.getInt("MY_" + id + "_ICON", 0);
                            String wpackage = prefApp.getString("MY_" + id + "_PACKAGE", context.getPackageName());
                            String wclass = prefApp.getString("MY_" + id + "_CLASS", "");
                            String wurl = prefApp.getString("MY_" + id + "_CLASS", "");
                            boolean wconfigure = prefApp.getBoolean("MY_" + id + "_CONFIGURE", false);

                            String oldId = "widget_" + id;
                            // The fresh id names the JSON file and replaces the old id in renamed
                            // keys and in the sort list.
                            String newid = MyApps.newId(context);
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("id", newid);
                                obj.put("delete", false);
                                if (isUrl) {
                                    obj.put("type", "url");
                                    obj.put("configure", false);
                                    obj.put("url", wurl);
                                    obj.put("name", wlabel);

                                    // URL entries get the "go_back" back-button action, while
                                    // widget entries get "close".
                                    prefs.edit().putString("ALLAPPS_BACKBUTTON_widget_" + newid, "go_back").commit();

                                    FaviconLoader.fetchFavicon(context, newid, wurl, null);
                                } else {
                                    obj.put("type", "widget");
                                    obj.put("configure", wconfigure);
                                    obj.put("name", wlabel);
                                    obj.put("delete", false);
                                    obj.put("widgetHostId", wid);
                                    obj.put("widgetId", widn);
                                    obj.put("widgetIcon", wicon);
                                    obj.put("widgetPackage", wpackage);
                                    obj.put("widgetClass", wclass);

                                    prefs.edit().putString("ALLAPPS_BACKBUTTON_widget_" + newid, "close").commit();
                                }

                                File target = StorageFiles.getOrCreateFilesSubFile(context, "myapps", newid + ".json");
                                FileUtils.writeStringToFile(target, obj.toString(), "UTF-8");

                                // Every General key containing the old id is renamed with that
                                // part replaced, so "X_widget_5" becomes "X_widget_" plus the new
                                // id.
                                for (String curId : prefs.getAll().keySet()) {
                                    if (curId.contains(oldId)) {
                                        prefs.renameKey(curId, curId.replace(oldId, "widget_" + newid));
                                    }
                                }

                                // Migrating sort!
                                String sort = prefs.getString("FLOATMSORT", null);
                                if (sort != null) {
                                    StringBuffer sb = new StringBuffer();
                                    // FLOATMSORT is a "|"-separated list, and an element
                                    // containing the old id is replaced whole. For example,
                                    // "a|widget_5|b" becomes "a|widget_<newid>|b", and an entry
                                    // with no match is written back unchanged.
                                    String[] elements = sort.split("\\|");
                                    for (String element : elements) {
                                        if (sb.length() > 0) sb.append("|");
                                        if (element.contains(oldId)) {
                                            element = "widget_" + newid;
                                        }
                                        sb.append(element);
                                    }
                                    prefs.edit().putString("FLOATMSORT", sb.toString()).commit();
                                }
                            } catch (Exception | Error e) {
                                FaLog.warn("Cannot save migrated app.", e);
                            }
                        }
                    }
                } catch (Exception | Error e) {

                }
            }

            try {
                // The old Apps config file is deleted after the loop, whether or not its entries
                // converted.
                StorageFiles.getOrCreateFilesSubFile(context, "configs", "Apps.cnf").delete();
            } catch (Exception | Error e) {

            }

            configure = true;
            ed.commit();
        }

        return configure;
    }


    /**
     * Moves each file in source whose name ends with target2, or every file when target2 is null,
     * into the files subfolder target1 under the same name. Only with a null target2 is source
     * deleted afterwards. A missing source does nothing, and a null listing throws inside the
     * outer try, which ends the call quietly. Each file's move failure is ignored on its own.
     */
    private static void moveFolder(Context context, File source, String target1, String target2) {
        try {
            if (!source.exists()) {
                return;
            }

            File[] files = source.listFiles();
            for (File file : files) {
                if (target2 == null || file.getName().endsWith(target2)) {
                    try {
                        File targetFile = StorageFiles.getOrCreateFilesSubFile(context, target1, file.getName());
                        FileUtils.moveFile(file, targetFile);
                    } catch (Exception | Error e) {

                    }
                }
            }

            if (target2 == null) {
                try {
                    FileUtils.deleteDirectory(source);
                } catch (Exception | Error e) {

                }
            }
        } catch (Exception | Error e) {

        }
    }

    /**
     * Converts the binary current playlist into playlists/current.m3u8, and each playlist listed
     * in the Files-Music preferences into playlists/<name>.m3u8. It then deletes the old config
     * and the old music folder.
     */
    private static void migrateMusicPlaylists(Context context) {
        boolean deleteCurrent = false;
        boolean deletePlaylist = false;

        // Migrating music playlists

        File oldPlaylist = new File(StorageFiles.getFilesFile(context, "music"), "playlist.data");
        if (oldPlaylist.exists()) {
            try {
                File newPlaylist = StorageFiles.getOrCreateAppFile(context, "playlists", "current.m3u8");
                convertPlaylist(oldPlaylist, newPlaylist);
                deleteCurrent = true;
            } catch (Exception | Error e) {

            }
        }

        File oldPlaylistFile = StorageFiles.getOrCreateFilesSubFile(context, "configs", "Files-Music.cnf");
        if (oldPlaylistFile.exists()) {
            deletePlaylist = true;
            FileSharedPreferences filesFM = FileSharedPreferences.getInstance(context, "Files-Music");
            Map<String, ?> playlists = filesFM.getAll();
            for (String key : playlists.keySet()) {
                try {
                    JSONObject obj = new JSONObject(playlists.get(key).toString());
                    String id = obj.getString("id");
                    String rawName = obj.getString("name");
                    // Each listed punctuation character becomes "_", so "Rock: 80's" becomes
                    // "Rock_ 80_s".
                    String filename = rawName.replace(".", "_").replace(":", "_").replace(";", "_").replace("/", "_").replace("\\", "_").replace("<", "_").replace(">", "_").replace("|", "_").replace("*", "_").replace("%", "_").replace("?", "_").replace("!", "_").replace("\"", "_").replace("'", "_").replace("@", "_").replace("&", "_").replace("~", "_");

                    // The old data file is in the music subfolder and is named by the entry's id
                    // field.
                    File oldFile = StorageFiles.getOrCreateFilesSubFile(context, "music", id);
                    File newFile = StorageFiles.getOrCreateAppFile(context, "playlists", filename + ".m3u8");
                    convertPlaylist(oldFile, newFile);

                } catch (Exception | Error e) {
                    FaLog.info("Cannot migrate playlist: {}", key);
                }
            }

            try {
                oldPlaylistFile.delete();
            } catch (Exception | Error e) {

            }
        }

        // The old "music" folder is deleted only after at least one of the two conversions ran.
        if (deleteCurrent || deletePlaylist) {
            try {
                FileUtils.deleteDirectory(StorageFiles.getFilesFile(context, "music"));
            } catch (Exception | Error e) {

            }
        }
    }

    /**
     * Reads an int count followed by that many pairs of UTF strings, path then name, and writes an
     * M3U file: the "#EXTM3U" header and a blank line, then each path followed by a blank line.
     * Only paths containing "://" get an "#EXTINF:0,<name>" line before them, so a local path such
     * as "/sdcard/a.mp3" keeps no name. Errors are printed and swallowed, and the caller cannot
     * tell that one happened.
     */
    private static void convertPlaylist(File source, File target) {
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(source));
            int total = dis.readInt();
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target), "UTF-8"));
            out.write("#EXTM3U");
            out.newLine();
            out.newLine();
            for (int i = 0; i < total; i++) {
                String path = dis.readUTF();
                String name = dis.readUTF();
                if (path.contains("://")) {
                    out.write("#EXTINF:0," + name);
                    out.newLine();
                }
                out.write(path);
                out.newLine();
                out.newLine();
            }
            out.flush();
            out.close();
            dis.close();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * For each Paints preference entry, builds a file name from the value and copies the raw file
     * paint/<key> through a DeflaterOutputStream into paints/<name>.fap, so the new file holds
     * zlib-compressed bytes of the old one. The name is sanitized the same way as playlist names.
     */
    private static void migratePaints(Context context) {
        File playlistFile = StorageFiles.getOrCreateFilesSubFile(context, "configs", "Paints.cnf");

        if (playlistFile.exists()) {
            FileSharedPreferences filesFM = FileSharedPreferences.getInstance(context, "Paints");
            Map<String, ?> playlists = filesFM.getAll();
            for (String key : playlists.keySet()) {
                try {
                    // The name is the part of the value before the first "~~~~"; for example,
                    // "Sky.v2~~~~rest" gives "Sky_v2" after sanitizing.
                    String rawName = playlists.get(key).toString().split("~~~~")[0];
                    String filename = rawName.replace(".", "_").replace(":", "_").replace(";", "_").replace("/", "_").replace("\\", "_").replace("<", "_").replace(">", "_").replace("|", "_").replace("*", "_").replace("%", "_").replace("?", "_").replace("!", "_").replace("\"", "_").replace("'", "_").replace("@", "_").replace("&", "_").replace("~", "_");

                    File targetFile = StorageFiles.getOrCreateFilesSubFile(context, "paint", key);
                    File newFile = StorageFiles.getOrCreateAppFile(context, "paints", filename + ".fap");
                    try {
                        DeflaterOutputStream dos = new DeflaterOutputStream(new FileOutputStream(newFile));
                        FileUtils.copyFile(targetFile, dos);
                        dos.flush();
                        dos.close();
                    } catch (Exception | Error e) {
                        FaLog.info("Cannot migrate paints: {}", key);
                    }

                } catch (Exception | Error e) {

                }
            }

            // The config and the "paint" folder are deleted even when some entries failed.
            try {
                playlistFile.delete();
                FileUtils.deleteDirectory(StorageFiles.getFilesFile(context, "paint"));
            } catch (Exception | Error e) {

            }
        }
    }

    /**
     * Runs only while bookmarks.html does not exist. Each Bookmarks value is split on "~~~" and
     * its first two tokens go to BookmarkFile.add; values with fewer tokens, or values that are
     * not strings, are skipped. The file is saved only if at least one entry was added, but the
     * old config is deleted either way.
     */
    private static void migrateBookmarks(Context context) {
        File bookmarkFile = StorageFiles.getOrCreateAppFile(context, "bookmarks", "bookmarks.html");
        if (!bookmarkFile.exists()) {
            try {
                BookmarkFile bookmarks = new BookmarkFile(context, null);

                FileSharedPreferences filesB = FileSharedPreferences.getInstance(context, "Bookmarks");
                Map<String, ?> map = filesB.getAll();
                boolean write = false;
                for (String key : map.keySet()) {
                    try {
                        String[] tokens = ((String) map.get(key)).split("\\~\\~\\~");
                        bookmarks.add(tokens[0], tokens[1]);
                        write = true;
                    } catch (Exception | Error e) {

                    }
                }

                if (write) {
                    bookmarks.save(context, bookmarkFile);
                }

                // Delete config file, too
                StorageFiles.getOrCreateFilesSubFile(context, "configs", "Bookmarks.cnf").delete();
            } catch (Exception | Error e) {
                FaLog.info("Cannot migrate bookmarks.");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        }
    }

    /**
     * Rewrites each Notes preference entry as a note file in the layout Note reads: "## Name" and
     * "## Page" header lines, a blank line, then the pages joined by "## Page break" lines.
     */
    private static void migrateNotes(Context context) {
        File oldBookmarks = StorageFiles.getOrCreateFilesSubFile(context, "configs", "Notes.cnf");
        if (oldBookmarks.exists()) {
            SharedPreferences filesN = FileSharedPreferences.getInstance(context, "Notes");
            DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

            Map<String, ?> map = filesN.getAll();
            for (String key : map.keySet()) {
                try {
                    FaLog.info("NOTES_ID: {} = {}", key, map.get(key));
                    // Values are "~~~~"-separated: a Base64 name, Base64 date text, a 0-based menu
                    // page, a page count, and page texts in Base64 at token 6 and every third
                    // token after it.
                    String[] tokens = ((String) map.get(key)).split("\\~\\~\\~\\~");

                    String name = decodeBase64(tokens[0]);
                    String staticDate = decodeBase64(tokens[1]);
                    int menuPage = Integer.parseInt(tokens[2]);
                    int pages = Integer.parseInt(tokens[3]);
                    Long timestamp = 0l;
                    try {
                        // The date text is parsed with the same short locale format. On failure
                        // the timestamp stays 0, and the current time is used for the file name
                        // instead.
                        timestamp = mDateFormat.parse(staticDate).getTime();
                    } catch (Exception | Error e) {

                    }

                    // A name that fails to decode gets the default no-name text.
                    if (name == null) name = context.getString(R.string.common_noname);
                    name = name.trim();

                    StringBuilder sw = new StringBuilder();
                    sw.append("## Name: " + name + "\n");
                    sw.append("## Page: " + (menuPage + 1) + "\n");
                    sw.append("\n");
                    for (int i = 0; i < pages; i++) {
                        // Page i is at token 3i+6, so three pages use tokens 6, 9 and 12. A page
                        // whose token is missing is left out together with its break marker.
                        if (i * 3 + 6 < tokens.length) {
                            sw.append(decodeBase64(tokens[i * 3 + 6]));
                            if (pages - 1 > i) {
                                sw.append("\n\n## Page break\n\n");
                            }
                        }
                    }

                    if (timestamp == 0) {
                        timestamp = System.currentTimeMillis();
                    }

                    // Uses the same pattern as new notes in Note: seconds since the epoch plus a
                    // random number below 100000.
                    String filename = "note_" + (timestamp / 1000) + "-" + new Random().nextInt(100000) + ".txt";

                    try {
                        File newFile = StorageFiles.getOrCreateAppFile(context, "notes", filename);
                        FileOutputStream out = new FileOutputStream(newFile);
                        String serialize = sw.toString();
                        out.write(serialize.getBytes("UTF-8"));
                        out.close();

                    } catch (Exception | Error e) {

                    }
                } catch (Exception | Error e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            }

            // Delete config file, too
            try {
                // The config is deleted after the loop, so entries that failed are not converted
                // on a later run.
                StorageFiles.getOrCreateFilesSubFile(context, "configs", "Notes.cnf").delete();
            } catch (Exception | Error e) {

            }
        }
    }

    /**
     * Decodes with android.util.Base64 DEFAULT flags, builds the string in the platform default
     * charset, and trims it. A null argument also ends in the catch and yields null.
     */
    private static String decodeBase64(String coded) {
        String decoded = null;
        try {
            byte[] parts = coded.getBytes("UTF-8");
            decoded = new String(Base64.decode(parts, Base64.DEFAULT)).trim();
        } catch (Exception | Error e) {
            // A value that cannot be decoded yields null.
        }

        return decoded;
    }

}
