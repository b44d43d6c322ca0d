/*
 * Restores a backup by replacing the current data. isEnabled walks each backup folder in FOLDERS
 * and maps it to the matching current folder. It queues one BackupAction per backup file and one
 * per current file the backup lacks, then recounts and posts the summary. isLocked later writes a
 * "-restore" safety backup and applies the queued actions with a TimestampStore. The two must run
 * in that order, since isLocked applies only what isEnabled queued.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Context;

import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.io.File;

/**
 * Restore type 1: the current data is replaced with the backup's. Each folder the backup holds
 * becomes a copy of it (files added, overwritten or deleted); folders it does not hold stay as
 * they are. SyncBackupTask merges instead.
 */
public class CloudRestoreStrategy extends BackupPlan {

    /**
     * Folders inside the backup and the summary category of each (as in SyncBackupTask).
     */
    private static final String[] FOLDERS = { "notes", "paints", "playlists", "recordings", "myapps",
            "internalData/shortcuts", "bookmarks", "internalData/history", "photos", "videos", "todos",
            "internalData/configs" };
    /**
     * Index-aligned with FOLDERS, so the two arrays must change together. configs shares category
     * 5 with shortcuts.
     */
    private static final byte[] CATEGORIES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 5 };

    public CloudRestoreStrategy(BackupRestorer host) {
        super(host);
    }

    @Override
    public int getTitleRes() {
        return R.string.backup_restore_type_restore;
    }

    /**
     * Queues the replacing actions and shows their summary.
     */
    @Override
    public boolean isEnabled() {
        Context context = getHost().getContext();
        for (int i = 0; i < FOLDERS.length; i++) {
            File pack = new File(getHost().getImportDir(), FOLDERS[i]);
            File[] files = pack.listFiles();
            // listFiles is null when the folder is missing from the backup or is not a directory,
            // so that folder's current data is left alone.
            if (files == null) {
                continue;
            }
            File current;
            // internalData/ folders map to the internal file named without the prefix, so
            // internalData/history maps to history. Category 4 (myapps) also uses getFilesFile,
            // and the rest use getAppFolder.
            if (FOLDERS[i].startsWith("internalData/")) {
                current = StorageFiles.getFilesFile(context, FOLDERS[i].substring("internalData/".length()));
            } else if (CATEGORIES[i] == 4) {
                current = StorageFiles.getFilesFile(context, FOLDERS[i]);
            } else {
                current = StorageFiles.getAppFolder(context, FOLDERS[i]);
            }
            for (File backupFile : files) {
                File currentFile = new File(current, backupFile.getName());
                // Type 3 when a file of that name already exists here, 2 when it does not.
                byte type = currentFile.exists() ? (byte) 3 : (byte) 2;
                // My apps whose widget cannot be bound here are left out, as in a sync.
                if (CATEGORIES[i] == 4 && !BackupHelper.isJsonEnabled(context, backupFile)) {
                    type = 4;
                }
                addAction(new BackupAction(type, CATEGORIES[i], backupFile, currentFile));
            }
            File[] currentFiles = current.listFiles();
            if (currentFiles != null) {
                for (File currentFile : currentFiles) {
                    // Only plain files count, so current subfolders are never queued.
                    if (currentFile.isFile() && !new File(pack, currentFile.getName()).exists()) {
                        addAction(new BackupAction((byte) 5, CATEGORIES[i], currentFile, currentFile));
                    }
                }
            }
        }
        recount();

        postSummary();
        return true;
    }

    /**
     * Applies the queued actions after a "-restore" safety backup; if that backup fails nothing is
     * touched.
     */
    @Override
    public boolean isLocked() {
        Context context = getHost().getContext();
        if (!new BackupWriter(getConfig(), false).createBackup(true, "-restore")) {
            return false;
        }

        boolean ok = true;
        TimestampStore timestampStore = new TimestampStore(context);
        for (BackupAction ba : getActions()) {
            // &= still calls applyAction for every action, so one failure makes the result false
            // without stopping the rest.
            ok &= applyAction(ba, timestampStore);
        }
        // Timestamps are pruned and saved once, after all actions have run.
        timestampStore.pruneMissing();
        timestampStore.save();

        // The restored .cnf files are read again on the next use.
        FileSharedPreferences.clearInstances();
        DeleteTracker.startBackgroundUpdate(context, false);

        restartServices();

        return ok;
    }
}
