package com.selvalix.android.flapps.backup2;

import android.content.Context;
import android.content.Intent;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.ServiceAccessibility;
import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;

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
            if (files == null) {
                continue;
            }
            File current;
            if (FOLDERS[i].startsWith("internalData/")) {
                current = StorageFiles.getFilesFile(context, FOLDERS[i].substring("internalData/".length()));
            } else if (CATEGORIES[i] == 4) {
                current = StorageFiles.getFilesFile(context, FOLDERS[i]);
            } else {
                current = StorageFiles.getAppFolder(context, FOLDERS[i]);
            }
            for (File backupFile : files) {
                File currentFile = new File(current, backupFile.getName());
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
                    if (currentFile.isFile() && !new File(pack, currentFile.getName()).exists()) {
                        addAction(new BackupAction((byte) 5, CATEGORIES[i], currentFile, currentFile));
                    }
                }
            }
        }
        recount();

        getConfig().getRootView().post(new Runnable() {
            @Override
            public void run() {
                RestoreSummary rd = new RestoreSummary(CloudRestoreStrategy.this, getActions());
                rd.buildLayout();
                rd.addLine(R.string.backup_restore_action_backup);

                boolean restore = false;
                if (new File(getHost().getImportDir(), "internalData").exists()) {
                    rd.addLine(R.string.backup_restore_action_config);
                    restore = true;
                }
                if (getTotals()[6] > 0) {
                    rd.addLine(R.string.backup_restore_action_bookmarks);
                    restore = true;
                }
                if (getTotals()[7] > 0) {
                    rd.addLine(R.string.backup_restore_action_history);
                    restore = true;
                }
                rd.addSpacer();

                restore |= rd.addSection((byte) 4, R.string.menu_myapps, true);
                restore |= rd.addSection((byte) 0, R.string.backup_export_notes, true);
                restore |= rd.addSection((byte) 1, R.string.backup_export_paints, true);
                restore |= rd.addSection((byte) 2, R.string.backup_export_playlists, true);
                restore |= rd.addSection((byte) 3, R.string.backup_export_recordings, true);
                restore |= rd.addSection((byte) 8, R.string.backup_export_photos, true);
                restore |= rd.addSection((byte) 9, R.string.backup_export_videos, true);
                restore |= rd.addSection((byte) 10, R.string.backup_export_todos, false);

                if (restore) {
                    rd.showDialog();
                } else {
                    getConfig().showMessage(getTitleRes(), R.string.backup_restore_sync_nothing);
                }
            }
        });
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
            try {
                if (ba.getType() == 2 || ba.getType() == 3) {
                    FileUtils.copyFile(ba.getFile(), ba.getTargetFile());
                    timestampStore.setTimestamp(ba.getTargetFile(), ba.getFile().lastModified());
                }
                if (ba.getType() == 5 && !ba.getTargetFile().delete()) {
                    ok = false;
                }
            } catch (Exception e) {
                FaLog.warn("Cannot restore {}.", ba.getTargetFile().getAbsolutePath(), e);
                ok = false;
            }
        }
        timestampStore.pruneMissing();
        timestampStore.save();

        // The restored .cnf files are read again on the next use.
        FileSharedPreferences.clearInstances();
        DeleteTracker.startBackgroundUpdate(context, false);

        FloatingService.restartService(context);
        Intent refreshIntent = new Intent(context, ServiceAccessibility.class);
        refreshIntent.putExtra("refresh", true);
        context.startService(refreshIntent);

        return ok;
    }
}
