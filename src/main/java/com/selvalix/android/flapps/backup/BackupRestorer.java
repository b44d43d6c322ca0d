/*
 * Unpacks a zip read from a caller-supplied stream into a fresh cache folder, checks its version
 * header, and stamps the extracted files with per-file timestamps taken from JSON sidecar files,
 * all on an AsyncTask. The constructor wipes that folder and picks a BackupPlan from the type
 * code. startBackup and startRestore each launch a RestoreTask that either runs the unzip path or
 * only asks the plan whether it is locked. The task writes its outcome into the shared failed flag
 * on the worker thread and reads it back on the main thread. There the listener hides progress,
 * reports an error, or in restore mode offers a dialog that restarts the app.
 */
package com.selvalix.android.flapps.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.ActivityMain;
import com.selvalix.android.flapps.backup2.BackupHelper;
import com.selvalix.android.flapps.backup2.BackupPlan;
import com.selvalix.android.flapps.backup2.CloudRestoreStrategy;
import com.selvalix.android.flapps.backup2.SyncBackupTask;
import com.selvalix.android.flapps.backup2.TimestampStore;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Restores a backup zip into the cache folder "fa-import" on a background task. The outcome goes
 * to the BackupUi listener on the main thread.
 */
public class BackupRestorer {

    private Context context = null;
    private File importDir = null;
    /**
     * Second line of version.txt, set while unzipping; it stays null when the archive has no such
     * entry, which unzipArchive treats as failure.
     */
    private String backupVersion = null;
    /**
     * Archive source, closed by unzipArchive whether or not unzipping succeeds, so it can be read
     * only once.
     */
    private InputStream inputStream;
    private BackupWriter.BackupUi listener = null;
    private boolean showProgress = false;
    /**
     * Written by the worker thread in runInBackground and read in onFinished on the main thread;
     * AsyncTask orders the write before the read.
     */
    private boolean failed = false;
    /**
     * Chosen in the constructor from backupType; any code other than 0 or 1 leaves it null.
     */
    private BackupPlan strategy = null;

    public BackupRestorer(Context context, BackupWriter.BackupUi listener, InputStream source, boolean showProgress, int backupType) {
        this.context = context;
        this.listener = listener;
        // Must come after context is assigned, because createImportDir reads that field. It
        // deletes a leftover folder but does not create one; extractEntry makes directories as
        // entries need them.
        this.importDir = createImportDir();
        this.inputStream = source;
        this.showProgress = showProgress;

        if(backupType == 0) {
            strategy = new SyncBackupTask(this);
        }
        if(backupType == 1) {
            strategy = new CloudRestoreStrategy(this);
        }
    }

    /**
     * Runs mode 0: unzip, version check and timestamp merge, then the plan's isEnabled decides the
     * result.
     */
    public void startBackup() {
        new RestoreTask(0).execute();
    }

    /**
     * Runs mode 1, which does no unzipping and only asks the plan isLocked; on success it offers
     * the restart dialog, and the cache is cleared afterwards.
     */
    public void startRestore() {
        new RestoreTask(1).execute();
    }

    public void clearCache() {
        BackupHelper.deleteQuietly(this.importDir);

        // Uses the cache folder of the listener's context, which need not be the constructor's
        // context; the boolean from delete is ignored, so a missing file is not an error.
        File file = new File(StorageFiles.getCacheDir(listener.getContext()), "fa-gd-cache.zip");
        file.delete();
    }

    /**
     * Each stage runs only if every earlier one succeeded: unzip, then version, then timestamps,
     * and only then does the plan's isEnabled give the final answer. Timestamps are saved before
     * that last check, so they persist even when it returns false.
     */
    private boolean restoreStream(InputStream is) {

        boolean success = true,
                unzipped = false;
        TimestampStore store = null;

        unzipped = unzipArchive(is);
        if (!unzipped) {
            FaLog.warn("Unzipping backup data failed.");
            success = false;
        }

        if(success) {
            success = isVersionSupported();
            if (!success) {
                FaLog.warn("Unsupported backup version.");
            }
        }

        if(success) {
            store = new TimestampStore(getContext());
            // applyMergeInfo as written always returns true, so the save-and-check branch is the
            // one taken.
            boolean merged = applyMergeInfo(getImportDir(), store);
            if(!merged) {
                success = false;
                FaLog.warn("Cannot apply merge information.");
            } else {
                store.save();

                success = strategy.isEnabled();
            }
        }

        return success;
    }

    /**
     * Walks the tree depth first. In each directory a .merge-info JSON object maps plain file
     * names to long values. For example {"notes.db": 42} gives notes.db the timestamp 42 in the
     * store. If .merge-info is missing or unparsable, files in that directory get no timestamp. A
     * file with no entry in it is logged and skipped.
     */
    private boolean applyMergeInfo(File directory, TimestampStore store) {

        File[] files = directory.listFiles();

        // listFiles returns null for a non-directory or an I/O error, and then nothing is done
        // here.
        if(files != null) {

            JSONObject mergeInfo = null;
            try {
                File f = new File(directory, ".merge-info");
                String j = FileUtils.readFileToString(f, "UTF-8");
                mergeInfo = new JSONObject(j);
            } catch (Exception e) {
                FaLog.warn("Cannot read merge info for: {}", directory.getName());
            }

            for (File file : files) {

                if (file.isDirectory()) {
                    // The result of the recursive call is ignored; subfolders only add timestamps.
                    applyMergeInfo(file, store);
                } else if(file.getName().equals(".merge-info")) {
                    file.delete();
                } else {
                    if(mergeInfo != null) {
                        try {
                            store.setTimestamp(file, mergeInfo.getLong(file.getName()));
                        } catch (Exception e) {
                            FaLog.warn("Cannot apply merge info for: {}/{}", directory.getName(), file.getName());
                        }
                    }
                }
            }
        }

        return true;
    }

    private boolean isVersionSupported() {
        boolean result = true;
        // Only the exact text "1" passes, after the trim in readVersionEntry. This runs only after
        // unzipArchive succeeded, which guarantees backupVersion is set.
        if (!backupVersion.equals("1")) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the entries in one pass. version.txt is parsed in place and every other non-directory
     * entry is written under the import folder. Directory entries are skipped because extractEntry
     * creates parent folders. Any exception, including a missing version entry or a rejected path,
     * becomes false, and files already written stay on disk.
     */
    private boolean unzipArchive(InputStream inputStream) {

        boolean success = true;

        try {
            ZipInputStream zis = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (!zipEntry.getName().endsWith("/")) {
                    if (!readVersionEntry(zis, zipEntry)) {
                        extractEntry(zis, zipEntry);
                    }
                }
            }

            // Checked after the loop, so the position of version.txt inside the archive does not
            // matter.
            if(backupVersion == null) {
                throw new IOException("Version file not contained in archive.");
            }

        } catch (Exception e) {
            success = false;
            FaLog.warn("Exception during unzipping backup archive.", e);
        } finally {
            // Closes the caller's stream on every path, success or failure.
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }

        return success;
    }

    private void extractEntry(ZipInputStream zis, ZipEntry zipEntry) throws IOException {
        File fileout = new File(getImportDir(), zipEntry.getName());

        // Entries must not escape the import directory
        String importPath = getImportDir().getCanonicalPath() + File.separator;
        // With the import folder at /cache/fa-import, an entry named ../x.db resolves to
        // /cache/x.db and is rejected. The trailing separator also rejects a sibling path such as
        // /cache/fa-import2/x. The IOException aborts the whole unzip.
        if (!fileout.getCanonicalPath().startsWith(importPath)) {
            throw new IOException("Entry outside of import directory: " + zipEntry.getName());
        }

        // The mkdirs result is ignored; if it fails, the FileOutputStream constructor throws
        // FileNotFoundException instead.
        if (!fileout.getParentFile().exists()) {
            fileout.getParentFile().mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(fileout);
        try {
            // ZipInputStream reports end of stream at the end of the current entry, so the copy
            // takes only this entry's bytes.
            IOUtils.copy(zis, fos);
        } finally {
            fos.close();
        }
    }

    /**
     * Returns true only for version.txt, which is then consumed and not extracted. The reader may
     * buffer ahead, but ZipInputStream stops reads at the entry's end, so no later entry is lost.
     */
    private boolean readVersionEntry(ZipInputStream zis, ZipEntry zipEntry) throws IOException {

        boolean result = false;

        if (zipEntry.getName().equals("version.txt")) {
            BufferedReader bfreader = new BufferedReader(new InputStreamReader(zis));
            String line = bfreader.readLine();
            // The first line must be a fixed header and the second is the version, trimmed; a
            // second line of "1 " stores "1". If there is no second line, readLine returns null
            // and the trim throws, which also fails the unzip.
            backupVersion = bfreader.readLine().trim();

            // The header is checked after the version is stored; the throw makes unzipArchive
            // return false.
            if (!line.trim().equals("Floating Apps Backup")) {
                throw new IOException("This is not Floating Apps's backup file.");
            }

            result = true;
        }

        return result;
    }

    private File createImportDir() {
        File tmpFolder = new File(StorageFiles.getCacheDir(context), "fa-import");
        BackupHelper.deleteQuietly(tmpFolder);

        return tmpFolder;
    }

    public Context getContext() {
        return context;
    }

    public File getImportDir() {
        return importDir;
    }

    public BackupWriter.BackupUi getListener() {
        return listener;
    }

    /**
     * Reads and writes the outer instance's fields, so every task started from one restorer shares
     * the same failed flag and stream.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Void> {

        private int mode = -1;

        /**
         * Runs on the calling thread, so the progress UI appears before execute schedules the
         * work.
         */
        public RestoreTask(int mode) {
            this.mode = mode;
            if (showProgress) {
                listener.showProgress();
            }
        }

        protected Void runInBackground(Void... p) {

            // Adds a fixed one-second wait on the worker thread before either mode runs.
            SystemClock.sleep(1000);

            if(mode == 0) {
                failed = !restoreStream(inputStream);
            }
            if(mode == 1) {
                // A false isLocked counts as failure.
                failed = !strategy.isLocked();
            }

            return null;
        }

        protected void onFinished(Void result) {
            // Called even when showProgress was false.
            listener.hideProgress();

            if (failed) {
                listener.showMessage(R.string.backup_restore_error_title, R.string.backup_restore_error);

            } else {
                // A successful mode 0 shows nothing here; the listener hears only of failures.
                if(mode == 1) {
                    listener.showDialog(strategy.getTitle(), listener.getContext().getString(R.string.backup_restore_success), new Runnable() {
                        @Override
                        public void run() {
                            // Starts the main activity in a new task and finishes the current one
                            // if the context is an Activity. It then asks FloatingService to
                            // restart, both by an intent extra and by restartService, and finally
                            // kills this process.
                            Intent i = new Intent(listener.getContext(), ActivityMain.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            listener.getContext().startActivity(i);

                            if (listener.getContext() instanceof Activity) {
                                ((Activity) listener.getContext()).finish();
                            }

                            Intent intent = new Intent(listener.getContext(), FloatingService.class);
                            intent.putExtra("APPID", "restart_service");
                            listener.getContext().startService(intent);
                            FloatingService.restartService(listener.getContext());

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                }
            }

            // Runs as soon as the dialog is shown, not when the user confirms, and whether or not
            // mode 1 failed.
            if(mode == 1) {
                clearCache();
            }
        }

        @Override
        protected Void doInBackground(Void... p) {
            // AsyncTask calls this on a worker thread and onPostExecute on the main thread; both
            // just forward to the methods above.
            return runInBackground(p);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFinished(result);
        }
    }
}
