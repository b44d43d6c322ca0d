/*
 * Syncs an unpacked backup in the import directory with the app's current data in two passes.
 * isEnabled compares each category folder, bookmarks, history and delete info, and queues
 * BackupAction entries without writing anything, then recounts and posts a summary. isLocked
 * writes a "-merge" backup of the current state, merges preferences, writes the merged bookmarks
 * and history, applies the queued file actions, saves the TimestampStore and restarts services.
 * File and delete actions are only queued by isEnabled, so isLocked applies them only after an
 * earlier isEnabled call on the same instance.
 */
package com.selvalix.android.flapps.backup2;

import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.HistoryStore;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.bookmarks.Bookmark;
import com.selvalix.tools.bookmarks.BookmarkFile;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SyncBackupTask extends BackupPlan {

    /**
     * Same restorer passed to the superclass; it supplies the import directory, context and
     * listener used throughout.
     */
    private BackupRestorer backup = null;

    public SyncBackupTask(BackupRestorer backup) {
        super(backup);
        this.backup = backup;
    }

    @Override
    public int getTitleRes() {
        return R.string.backup_restore_type_sync;
    }

    /**
     * Compares the backup with the current data and shows the summary of the sync actions.
     */
    @Override
    public boolean isEnabled() {

        // Backup-side paths; shortcuts and history sit under "internalData", and bookmarks is a
        // single HTML file rather than a folder.
        File packImportNotes = new File(backup.getImportDir(), "notes");
        File packImportPaints = new File(backup.getImportDir(), "paints");
        File packImportPlaylists = new File(backup.getImportDir(), "playlists");
        File packImportRecordings = new File(backup.getImportDir(), "recordings");
        File packImportMyapps = new File(backup.getImportDir(), "myapps");
        File packImportPhotos = new File(backup.getImportDir(), "photos");
        File packImportVideos = new File(backup.getImportDir(), "videos");
        File packImportTodos = new File(backup.getImportDir(), "todos");
        File packImportBookmarks = new File(new File(backup.getImportDir(), "bookmarks"), "bookmarks.html");
        File packImportShortcuts = new File(backup.getImportDir(), "internalData" + "/" + "shortcuts");
        File packImportHistory = new File(backup.getImportDir(), "internalData" + "/" + "history");

        // Local counterparts: the media and document folders come from the app folder, while
        // myapps, shortcuts and history come from the files directory, the same split
        // applyDeleteInfo uses for "myapps/" keys.
        File currentNotes = StorageFiles.getAppFolder(backup.getContext(), "notes");
        File currentPaints = StorageFiles.getAppFolder(backup.getContext(), "paints");
        File currentPlaylists = StorageFiles.getAppFolder(backup.getContext(), "playlists");
        File currentRecordings = StorageFiles.getAppFolder(backup.getContext(), "recordings");
        File currentBookmarks = StorageFiles.getOrCreateAppFile(backup.getContext(), "bookmarks", "bookmarks.html");
        File currentPhotos = StorageFiles.getAppFolder(backup.getContext(), "photos");
        File currentVideos = StorageFiles.getAppFolder(backup.getContext(), "videos");
        File currentTodos = StorageFiles.getAppFolder(backup.getContext(), "todos");
        File currentMyapps = StorageFiles.getFilesFile(backup.getContext(), "myapps");
        File currentShortcuts = StorageFiles.getFilesFile(backup.getContext(), "shortcuts");
        File currentHistory = StorageFiles.getFilesFile(backup.getContext(), "history");

        // Only read in this pass to compare times; it is never saved here.
        TimestampStore timestampStore = new TimestampStore(backup.getContext());

        // Each call passes a category code; applyDeleteInfo maps directory names to the same
        // codes, e.g. "photos" to 8 and "myapps" to 4.
        queueFileActions((byte) 0, packImportNotes, currentNotes, timestampStore);
        queueFileActions((byte) 8, packImportPhotos, currentPhotos, timestampStore);
        queueFileActions((byte) 9, packImportVideos, currentVideos, timestampStore);
        queueFileActions((byte) 10, packImportTodos, currentTodos, timestampStore);
        queueFileActions((byte) 1, packImportPaints, currentPaints, timestampStore);
        queueFileActions((byte) 2, packImportPlaylists, currentPlaylists, timestampStore);
        queueFileActions((byte) 3, packImportRecordings, currentRecordings, timestampStore);
        queueFileActions((byte) 4, packImportMyapps, currentMyapps, timestampStore);
        queueFileActions((byte) 5, packImportShortcuts, currentShortcuts, timestampStore);

        // Passing true only queues actions, leaving the local bookmarks and history files
        // untouched.
        mergeBookmarks(packImportBookmarks, currentBookmarks, true);
        mergeFiles(packImportHistory, currentHistory, true);
        applyDeleteInfo(timestampStore);

        recount();

        postSummary();

        return true;
    }

    /**
     * Applies the sync. If the "-merge" backup of the current data cannot be written, it returns
     * false before anything is changed. Otherwise it returns ok, which stays true, because later
     * failures are only logged.
     */
    @Override
    public boolean isLocked() {

        boolean ok = true;

        BackupWriter backupWriter = new BackupWriter(backup.getListener(), false);

        if (!backupWriter.createBackup(true, "-merge")) {
            return false;
        }

        File packImportBookmarks = new File(new File(backup.getImportDir(), "bookmarks"), "bookmarks.html");
        File packImportHistory = new File(backup.getImportDir(), "internalData" + "/" + "history");
        File packImportConfigs = new File(backup.getImportDir(), "internalData/configs");
        File packImportGeneralPrefs = new File(packImportConfigs, "General.cnf");
        File packImportSettingsPrefs = new File(packImportConfigs, "Settings.cnf");
        File packImportFilesPrefs = new File(packImportConfigs, "Files.cnf");
        File packImportAccessibilityPrefs = new File(packImportConfigs, "Accessibility.cnf");
        File packImportMyApps = new File(backup.getImportDir(), "myapps");
        File currentHistory = StorageFiles.getFilesFile(backup.getContext(), "history");
        File currentBookmarks = StorageFiles.getOrCreateAppFile(backup.getContext(), "bookmarks", "bookmarks.html");

        // CHECK THESE FILES TO EXISTS BEFORE OVERWRITING THEM
        if (packImportFilesPrefs.exists()) {
            try {
                org.apache.commons.io.FileUtils.copyFile(packImportFilesPrefs, StorageFiles.getOrCreateFilesSubFile(backup.getContext(), "configs", "Files.cnf"));
            } catch (Exception e) {
                FaLog.warn("Cannot copy Files preference.", e);
            }
        }
        if (packImportSettingsPrefs.exists()) {
            try {
                org.apache.commons.io.FileUtils.copyFile(packImportSettingsPrefs, StorageFiles.getOrCreateFilesSubFile(backup.getContext(), "configs", "Settings.cnf"));
            } catch (Exception e) {
                FaLog.warn("Cannot copy Settings preference.", e);
            }
        }
        // The Accessibility "APPS" value becomes the union of the backup and local lists. Backup
        // entries come first, then local ones not already present. Only entries whose package is
        // installed are kept, and the result is joined again with "~~~".
        if (packImportAccessibilityPrefs.exists()) {
            try {
                FileSharedPreferences backupStore = FileSharedPreferences.getInstanceForFile(backup.getContext(), packImportAccessibilityPrefs);
                FileSharedPreferences appStore = FileSharedPreferences.getInstance(backup.getContext(), "Accessibility");

                List<String> list = new ArrayList<>();
                mergeAppList(list, backupStore);
                mergeAppList(list, appStore);

                StringBuilder sb = new StringBuilder();
                for (String one : list) {
                    if (sb.length() > 0) {
                        sb.append("~~~");
                    }
                    sb.append(one);
                }

                appStore.edit().putString("APPS", sb.toString()).commit();
            } catch (Exception e) {
                FaLog.warn("Cannot merge Accessibility preference.", e);
            }
        }

        // Passing false now writes the missing bookmarks and history entries; their actions are
        // queued again under categories 6 and 7.
        mergeBookmarks(packImportBookmarks, currentBookmarks, false);
        mergeFiles(packImportHistory, currentHistory, false);

        TimestampStore timestampStore = new TimestampStore(backup.getContext());

        // DELETE OR MOVE FILES NOW
        for (BackupAction ba : getActions()) {
            // Categories 6 and 7 are skipped because the two merges above have already written
            // them. Action types 1 and 4 are skipped too, so those queued entries change nothing
            // on disk.
            if (ba.getCategory() != 6 && ba.getCategory() != 7) {
                if (ba.getType() != 1 && ba.getType() != 4) {
                    applyAction(ba, timestampStore);
                }
            }
        }

        // Records for paths that no longer exist are dropped before the store is written back
        // under its lock.
        timestampStore.pruneMissing();
        timestampStore.save();

        FileSharedPreferences.clearInstances();

        DeleteTracker.startBackgroundUpdate(backup.getContext(), false);

        // PreferenceDefaults.writeDefaults runs first on the backup prefs and the backup's myapps
        // folder. Then every backup General entry except "VERSION" is put into the local General
        // store, which keeps its own version, and the store is saved.
        if (packImportGeneralPrefs.exists()) {

            FileSharedPreferences packGeneralPrefs = FileSharedPreferences.getInstanceForFile(backup.getContext(), packImportGeneralPrefs);
            final FileSharedPreferences currentGeneralPrefs = FileSharedPreferences.getInstance(backup.getContext(), "General");

            PreferenceDefaults def = new PreferenceDefaults(backup.getContext(), packGeneralPrefs, packImportMyApps);
            def.writeDefaults();

            packGeneralPrefs.forEachEntry(new FileSharedPreferences.EntryVisitor() {
                @Override
                public void visit(FileSharedPreferences.PrefEntry e) {
                    if (!e.getKey().equals("VERSION")) {
                        currentGeneralPrefs.putEntry(e);
                    }
                }
            });

            currentGeneralPrefs.save();

        }

        restartServices();

        return ok;
    }

    /**
     * Reads ".delete-info" from the import directory, a JSON object mapping relative paths to
     * times. For each key that passes isRelativeEntryName and names an existing local file, a type
     * 5 action is queued when the local timestamp is not later than the recorded time. E.g. key
     * "notes/a.txt" with value 2000 and local time 1500 is queued under category 0, while local
     * time 2500 keeps the file. A missing or unreadable file, or a non-numeric value, ends the
     * whole pass with a warning.
     */
    private void applyDeleteInfo(TimestampStore timestamps) {
        try {
            File backupFile = new File(backup.getImportDir(), ".delete-info");
            JSONObject jsonObject = new JSONObject(org.apache.commons.io.FileUtils.readFileToString(backupFile, "UTF-8"));
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                if (!isRelativeEntryName(key)) {
                    FaLog.warn("Ignoring delete info entry {}.", key);
                    continue;
                }

                File file;
                // "myapps/" paths resolve in the files directory, all others in the app folder,
                // matching the current paths in isEnabled.
                if (key.startsWith("myapps/")) {
                    file = StorageFiles.getFilesFile(backup.getContext(), key);
                } else {
                    file = StorageFiles.getAppFolder(backup.getContext(), key);
                }

                FaLog.info("KEY: {}", key);

                if (file.exists()) {
                    if (timestamps.getTimestamp(file) <= jsonObject.getLong(key)) {

                        int type = -1;

                        // The first path segment picks the category; a segment not listed leaves
                        // type at -1, which the byte cast keeps as -1.
                        switch (key.split("/")[0]) {
                            case "notes": type = 0; break;
                            case "photos": type = 8; break;
                            case "videos": type = 9; break;
                            case "todos": type = 10; break;
                            case "playlists": type = 2; break;
                            case "recordings": type = 3; break;
                            case "paints": type = 1; break;
                            case "myapps": type = 4; break;
                        }

                        // Source and target are both the local file, since the action concerns
                        // only the local copy.
                        BackupAction ba = new BackupAction((byte) 5, (byte)type, file, file);
                        addAction(ba);
                    }
                }
            }
        } catch (Exception e) {
            FaLog.warn("Cannot read delete info file.", e);
        }
    }

    /**
     * Rejects null, empty and absolute names, and any name with a ".." segment split on either
     * slash. E.g. "notes/a.txt" passes, while "notes/../x" and "notes\..\x" fail, so keys cannot
     * climb out of the base folder.
     */
    private static boolean isRelativeEntryName(String key) {
        if (key == null || key.length() == 0 || new File(key).isAbsolute()) {
            return false;
        }
        for (String part : key.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each entry is a package name, optionally followed by "&&" and more text; only the part
     * before the first "&&" is checked with isAppInstalled. Blank entries, uninstalled packages
     * and entries already in list are dropped, and an exception skips just that entry. E.g.
     * "a&&x~~~~~~b" yields "a&&x" and "b" when both are installed.
     */
    private void mergeAppList(List<String> list, FileSharedPreferences p) {
        String apps = p.getString("APPS", null);
        if (apps != null) {
            String[] alist = apps.split("\\~\\~\\~");
            for (String one : alist) {
                one = one.trim();
                if (one.length() == 0) {
                    continue;
                }
                try {
                    String pack = one.split("\\&\\&")[0];
                    if (BackupHelper.isAppInstalled(backup.getContext(), pack)) {
                        if (!list.contains(one)) {
                            list.add(one);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Pairs each history file in the backup directory with the same-named local file. Both are
     * loaded with a limit of 200 entries when the name contains "browser" and 50 otherwise. Backup
     * entries with no isSameEntry match are queued as type 2, matched ones as type 1, all in
     * category 7. With marking false the missing entries are added to the list from getEntries,
     * and the local store is sorted and saved. A missing backup directory gives no files and no
     * actions.
     */
    private void mergeFiles(File backupDirectory, File currentDirectory, boolean marking) {
        File[] files = backupDirectory.listFiles();
        if (files != null) {
            for (File historyFile : files) {
                int historyLimit = 50;
                if (historyFile.getName().contains("browser")) {
                    historyLimit = 200;
                }
                HistoryStore backupHistory = new HistoryStore(backup.getContext(), historyFile, historyLimit);
                HistoryStore currentStore = new HistoryStore(backup.getContext(), new File(currentDirectory, historyFile.getName()), historyLimit);

                List<HistoryStore.HistoryEntry> backupList = backupHistory.getEntries();
                List<HistoryStore.HistoryEntry> currentList = currentStore.getEntries();

                for (HistoryStore.HistoryEntry be : backupList) {
                    boolean found = false;
                    for (HistoryStore.HistoryEntry ce : currentList) {
                        if (be.isSameEntry(ce)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        addAction(new BackupAction((byte) 2, (byte) 7, be.getUrl()));
                        if (!marking) {
                            currentList.add(be);
                        }
                    } else {
                        addAction(new BackupAction((byte) 1, (byte) 7, be.getUrl()));
                    }
                }
                if (!marking) {
                    currentStore.sortEntries();
                    currentStore.save();
                }
            }
        }
    }

    /**
     * A backup bookmark counts as present when both its trimmed title and trimmed URL equal a
     * local one. Missing ones are queued as type 2 and present ones as type 1, in category 6. With
     * marking false the missing ones are added and the store is saved to currentBookmarks; local
     * bookmarks absent from the backup are never removed. An exception stops the merge with a
     * warning, keeping actions queued before it.
     */
    private void mergeBookmarks(File backupBookmarks, File currentBookmarks,  boolean marking) {
        if (!backupBookmarks.exists()) {
            return;
        }
        try {
            BookmarkFile backupStore = new BookmarkFile(backup.getContext(), backupBookmarks);
            BookmarkFile currentStore;
            if (currentBookmarks.exists()) {
                currentStore = new BookmarkFile(backup.getContext(), currentBookmarks);
            } else {
                // Without a local file the store is built with no file to load.
                currentStore = new BookmarkFile(backup.getContext(), null);
            }
            Collection<Bookmark> backupSource = backupStore.getBookmarks();
            for (Bookmark backupOne : backupSource) {
                boolean found = false;
                // Every backup bookmark is compared against every local one, so the cost grows
                // with the product of the two counts.
                for (Bookmark cb : currentStore.getBookmarks()) {
                    String cbs = cb.getTitle().trim();
                    String cbb = cb.getUrl().trim();
                    String bs = backupOne.getTitle().trim();
                    String bb = backupOne.getUrl().trim();

                    if (bs.equals(cbs) && bb.equals(cbb)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    addAction(new BackupAction((byte) 2, (byte) 6, backupOne.getUrl()));
                    if (!marking) {
                        currentStore.addBookmark(backupOne.getTitle(), backupOne.getUrl());
                    }
                } else {
                    addAction(new BackupAction((byte) 1, (byte) 6, backupOne.getUrl()));
                }
            }
            if (!marking) {
                currentStore.save(backup.getContext(), currentBookmarks);
            }
        } catch (Exception e) {
            FaLog.warn("Exception during merging bookmarks.", e);
        }
    }

    /**
     * Compares each plain file in the backup folder with the same-named local file, using
     * TimestampStore times. Subdirectories and "current.m3u8" are skipped, and a missing backup
     * folder queues nothing. For category 4, a branch that would queue type 2 or 3 does so only
     * when isJsonEnabled holds for the backup file, and queues type 4 otherwise.
     */
    private void queueFileActions(byte category, File backupFiles, File currentFiles, TimestampStore timestamps) {
        File[] files = backupFiles.listFiles();
        if (files != null) {
            for (File backupFile : files) {
                if (backupFile.isDirectory()) {
                    continue;
                }
                if (backupFile.getName().equals("current.m3u8")) {
                    continue;
                }
                File currentFile = new File(currentFiles, backupFile.getName());
                if (currentFile.exists()) {
                    long backupTimestamp = timestamps.getTimestamp(backupFile);
                    long currentTimestamp = timestamps.getTimestamp(currentFile);

                    DateFormat ff = SimpleDateFormat.getDateTimeInstance();

                    FaLog.info("PROCESSING: {}/{}\n      ({} --- {}) - ({} --- {})",
                            backupFile.getParentFile().getName(),
                            backupFile.getName(),
                            ff.format(new Date(backupTimestamp)),
                            ff.format(new Date(currentTimestamp)),
                            backupTimestamp,
                            currentTimestamp
                    );

                    // A zero local time queues type 2; a zero backup time, or equal times in the
                    // final branch, queue type 1.
                    if (currentTimestamp == 0) {
                        if (category != 4) {
                            addAction(new BackupAction((byte) 2, category, backupFile, currentFile));
                        } else if (BackupHelper.isJsonEnabled(backup.getContext(), backupFile)) {
                            addAction(new BackupAction((byte) 2, category, backupFile, currentFile));
                        } else {
                            addAction(new BackupAction((byte) 4, category, backupFile, currentFile));
                        }
                    } else if (backupTimestamp == 0) {
                        addAction(new BackupAction((byte) 1, category, backupFile, currentFile));
                    } else if (backupTimestamp > currentTimestamp) {
                        FaLog.info("{} - {} != {}", backupFile.getName(),
                                ff.format(backupTimestamp),
                                ff.format(currentTimestamp)
                        );
                        if (category != 4) {
                            addAction(new BackupAction((byte) 3, category, backupFile, currentFile));
                        } else if (BackupHelper.isJsonEnabled(backup.getContext(), backupFile)) {
                            addAction(new BackupAction((byte) 3, category, backupFile, currentFile));
                        } else {
                            addAction(new BackupAction((byte) 4, category, backupFile, currentFile));
                        }
                    } else if (backupTimestamp < currentTimestamp) {
                        if (category != 4) {
                            File directory = currentFile.getParentFile();
                            String extension = "";
                            String name = backupFile.getName();
                            int dotPos = name.lastIndexOf(".");
                            if (dotPos != -1) {
                                extension = name.substring(dotPos);
                                name = name.substring(0, dotPos);
                            }
                            // Strips an earlier conflict suffix so numbering restarts from the
                            // base name. E.g. "a.conflict-1.txt" gives base "a" and extension
                            // ".txt", and the loop then tries "a.conflict-1.txt",
                            // "a.conflict-2.txt" and so on until a name is not on disk.
                            int cPos = name.indexOf(".conflict-");
                            if (cPos != -1) {
                                name = name.substring(0, cPos);
                            }
                            for (int i = 1; ; i++) {
                                String newName = name + ".conflict-" + i + extension;
                                File newFile = new File(directory, newName);
                                if (!newFile.exists()) {
                                    addAction(new BackupAction((byte) 6, category, backupFile, currentFile, new File(directory, newName)));
                                    break;
                                }
                            }
                        } else {
                            addAction(new BackupAction((byte) 1, category, backupFile, currentFile));
                        }
                    } else {
                        addAction(new BackupAction((byte) 1, category, backupFile, currentFile));
                    }
                } else {
                    // No local file: type 2, with the same category 4 check.
                    if (category != 4) {
                        addAction(new BackupAction((byte) 2, category, backupFile, currentFile));
                    } else if (BackupHelper.isJsonEnabled(backup.getContext(), backupFile)) {
                        addAction(new BackupAction((byte) 2, category, backupFile, currentFile));
                    } else {
                        addAction(new BackupAction((byte) 4, category, backupFile, currentFile));
                    }
                }
            }
        }
    }
}
