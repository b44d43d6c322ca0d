/*
 * Writes a zip archive of the app's data folders into the app's backups folder, with the work
 * running on an AsyncTask started by start. onPreExecute copies the ten checkboxes of the BackupUi
 * root view into the include flags and saves them to the "Cloud" preferences. doInBackground then
 * calls createBackup, which reports its outcome through the backupFile field: null means failure.
 * onPostExecute reads that field and either shows an error, shows a toast, or hands the file to
 * onBackupFinished for Drive. Each folder is stored together with a .merge-info JSON of file
 * timestamps, and the archive ends with a .delete-info entry built by DeleteTracker.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;

import com.selvalix.android.flapps.backup2.TimestampStore;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates backup archives.
 */
public class BackupWriter 
{

    /**
     * Whether to backup internal data
     */
    private boolean includeInternalData = true;
    
    /**
     * Whether to backup myapps
     */
    private boolean includeMyapps = true;
    
    /**
     * Whether to backup notes.
     */
    private boolean includeNotes = true;
    
    /**
     * Whether to backup bookmarks.
     */
    private boolean includeBookmarks = true;
    
    /**
     * Whether to backup recordings.
     */
    private boolean includeRecordings = true;
    
    /**
     * Whether to backup playlists.
     */
    private boolean includePlaylists = true;

    /**
     * Whether to backup paints.
     */
    private boolean includePaints = true;
    
    /**
     * Whether to backup photos.
     */
    private boolean includePhotos = true;
    
    /**
     * Whether to backup videos.
     */
    private boolean includeVideos = true;
    
    /**
     * Whether to backup todos.
     */
    private boolean includeTodos = true;
    
    
    /**
     * File where backup is written.
     */
    private File backupFile = null;
    
    /**
     * UI
     */
    private BackupUi ui = null;
    
    /**
     * Saving to Google Drive?
     */
    private boolean googleDrive = false;
    
    /************************ PUBLIC METHODS **********************/    
    
    /**
     * Create new writer.
     */
    public BackupWriter(BackupUi ui, boolean googleDrive)
    {
        // googleDrive decides both the file name suffix and whether a finished file goes to
        // onBackupFinished instead of a toast.
        this.ui = ui;
        this.googleDrive = googleDrive;
    }
    
    
    /**
     * Starts the backup in background.
     */
    public void start()
    {
        // A fresh BackupTask is needed per call because an AsyncTask can execute only once; every
        // task started from this writer shares its include flags and backupFile field.
        new BackupTask().execute();
    }
    
    
    /************************ TASKS **********************/
    
    /**
     * Backup task.
     */
    private class BackupTask extends AsyncTask<Void, Void, Void>
    {
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        protected void onPreExecute()
        {
            // This runs on the UI thread before doInBackground, so the checkboxes are read on the
            // thread that owns the views and the flags are set before createBackup reads them.
            this.enableInteraction();
            this.readOptions();
        }
        
        /**
         * Show progress in UI.
         */
        private void enableInteraction()
        {
            ui.showProgress();
        }
        
        /**
         * Read and save options.
         */
        private void readOptions()
        {
            // Read...
            includeInternalData = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_internal_data)).isChecked();
            includeMyapps = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_myapps)).isChecked();
            includeNotes = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_notes)).isChecked();
            includeBookmarks = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_bookmarks)).isChecked();
            includeRecordings = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_recordings)).isChecked();
            includePlaylists = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_playlists)).isChecked();
            includePaints = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_paints)).isChecked();
            includeVideos = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_videos)).isChecked();
            includePhotos = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_photos)).isChecked();
            includeTodos = ((CheckBox)ui.getRootView().findViewById(R.id.backup_type_todos)).isChecked();
            
            // .. and save.
            SharedPreferences prefs = FileSharedPreferences.getInstance(ui.getContext(), "Cloud");
            // Each flag is stored under its own BACKUP_ key, in the order of the puts below, which
            // differs from the read order above.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BACKUP_INTERNAL_DATA", includeInternalData);
            editor.putBoolean("BACKUP_NOTES", includeNotes);
            editor.putBoolean("BACKUP_BOOKMARKS", includeBookmarks);
            editor.putBoolean("BACKUP_RECORDINGS", includeRecordings);
            editor.putBoolean("BACKUP_MYAPPS", includeMyapps);
            editor.putBoolean("BACKUP_PLAYLISTS", includePlaylists);
            editor.putBoolean("BACKUP_PAINTS", includePaints);
            editor.putBoolean("BACKUP_VIDEOS", includeVideos);
            editor.putBoolean("BACKUP_PHOTOS", includePhotos);
            editor.putBoolean("BACKUP_TODOS", includeTodos);
            // The boolean result of commit is ignored, so a failed save does not stop the backup;
            // this run uses the flags already set in the fields.
            editor.commit();
        }

        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        protected Void doInBackground(Void... arg0)
        {
            // This waits one second on the worker thread before writing, so the progress shown in
            // onPreExecute stays up at least that long.
            SystemClock.sleep(1000);
            // Passing false makes the checkbox flags apply. The suffix lands just before .zip,
            // giving a name like fa-backup-YYYYMMDD-HHMM-google-drive.zip. The boolean returned
            // here is dropped, and showResult relies on backupFile instead.
            createBackup(false, googleDrive ? "-google-drive" : "");
            return null;
        }
        
        /*
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        protected void onPostExecute(Void x)
        {
            this.showResult(x);
        }
        
        /**
         * Updates UI after the backup is done.
         * @param x
         */
        protected void showResult(Void x)
        {
            // createBackup sets backupFile to null whenever an exception was caught, after trying
            // to delete the partial archive.
            if (backupFile == null)
            {
                ui.hideProgress();
                ui.showMessage(R.string.backup_error_file);
            }
            else 
            {
                // Only the local path hides progress here; the Drive path leaves it shown and
                // passes the file to the UI.
                if (!googleDrive)
                {
                    ui.hideProgress();
                    // The absolute File is formatted into the string resource through its string
                    // form.
                    ui.showToast(ui.getContext().getString(R.string.backup_success_sdcard, backupFile.getAbsoluteFile()));
                }
                if (googleDrive)
                {
                    ui.onBackupFinished(backupFile);
                }
            }
        }
        
    }
    
    
    /************************ BACKUP METHODS **********************/

    /**
     * Run backup.
     */
    public boolean createBackup(boolean ignoreUserSettings, String filePrefix)
    {
        // The name uses local time from the default Calendar; Calendar.MONTH is zero based, hence
        // the +1 below.
        Calendar cal = Calendar.getInstance();
        // The year is not padded, while month and day go through twoDigit, so month index 2
        // becomes "03" and the date reads YYYYMMDD with no separators.
        String sDate = cal.get(Calendar.YEAR) + twoDigit(cal.get(Calendar.MONTH)+1) + twoDigit(cal.get(Calendar.DAY_OF_MONTH)); 
        // The time has minute resolution, so two backups with the same suffix started in the same
        // minute target the same file, which FileOutputStream then truncates.
        String sTime = twoDigit(cal.get(Calendar.HOUR_OF_DAY)) + twoDigit(cal.get(Calendar.MINUTE));

        String fileName = "fa-backup-" + sDate + "-" + sTime + filePrefix + ".zip";
        // backupFile is assigned before any writing so that the catch block can delete it and
        // showResult can read it.
        this.backupFile = StorageFiles.getOrCreateAppFile(ui.getContext(), "backups", fileName);
        
        ZipOutputStream s = null;
        boolean error = false;
        
        try
        {
            // Closing s also closes the buffered and file streams underneath it.
            s = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(this.backupFile)));
            // One TimestampStore serves every folder's merge info.
            TimestampStore tstamp = new TimestampStore(ui.getContext());
            
            // Write version marker.
            s.putNextEntry(new ZipEntry("version.txt"));
            // The marker holds two lines: a title line and a format number of 1.
            s.write("Floating Apps Backup\n1".getBytes());
            s.closeEntry();
            
            // Internal data...
            if (ignoreUserSettings || includeInternalData)
            {
                // Internal data comes from three folders under getFilesFile and is stored under
                // internalData/. When ignoreUserSettings is true, this section and every section
                // below are included whatever the flags say.
                addFolder(s, StorageFiles.getFilesFile(ui.getContext(), "configs"), "internalData/configs", tstamp);
                addFolder(s, StorageFiles.getFilesFile(ui.getContext(), "history"), "internalData/history", tstamp);
                addFolder(s, StorageFiles.getFilesFile(ui.getContext(), "shortcuts"), "internalData/shortcuts", tstamp);
                
            }
            
            // Selected content...
            if (ignoreUserSettings || includeMyapps)
            {
                // myapps is read from getFilesFile, while the sections below are read from
                // getAppFolder.
                addFolder(s, StorageFiles.getFilesFile(ui.getContext(), "myapps"), "myapps", tstamp);
            }
            if (ignoreUserSettings || includeNotes)
            {
                // Each section maps one app folder to a top-level archive folder of the same name.
                // A folder that does not exist adds nothing, not even a .merge-info entry.
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "notes"), "notes", tstamp);
            }
            if (ignoreUserSettings || includeBookmarks)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "bookmarks"), "bookmarks", tstamp);
            }
            if (ignoreUserSettings || includePlaylists)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "playlists"), "playlists", tstamp);
            }
            if (ignoreUserSettings || includeRecordings)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "recordings"), "recordings", tstamp);
            }
            if (ignoreUserSettings || includePaints)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "paints"), "paints", tstamp);
            }
            if (ignoreUserSettings || includePhotos)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "photos"), "photos", tstamp);
            }  
            if (ignoreUserSettings || includeVideos)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "videos"), "videos", tstamp);
            }
            if (ignoreUserSettings || includeTodos)
            {
                addFolder(s, StorageFiles.getAppFolder(ui.getContext(), "todos"), "todos", tstamp);
            } 
            
            // Delete info
            DeleteTracker tracker = new DeleteTracker(ui.getContext());
            // The tracker scans myapps, bookmarks, notes, playlists, recordings and paints no
            // matter which include flags are set. The refreshed list is saved before it is written
            // here.
            tracker.refreshDeletes();
            tracker.saveDeletes();
            s.putNextEntry(new ZipEntry(".delete-info"));
            // toJson yields UTF-8 JSON that maps each removed entry's key to its removal time.
            s.write(tracker.toJson());
            s.closeEntry();
        }
        catch (Exception e)
        {
            try
            {
                // The stream is closed before the delete so the file is no longer held open; the
                // finally block closes it again and swallows any error.
                if (s != null)
                {
                    s.close();
                }
            }
            catch (Exception e2) { /* Ignore */ }
            
            // A failed delete is ignored, and backupFile is cleared either way.
            try
            {
                // Delete file, not completed backup.
                this.backupFile.delete();
            }
            catch (Exception e2) { /* Ignore */ }
            
            // A null backupFile is the failure signal that showResult checks.
            this.backupFile = null;
            
            error = true;
        }
        finally
        {
            if (s != null)
            {
                try
                {
                    // Closing writes the end of the zip. A failure here is swallowed and does not
                    // set error.
                    s.close();
                }
                catch (Exception e) { /* Ignore */ }
            }
        }
        
        // The result is true exactly when no exception reached the catch block inside the try.
        return !error;
    }
    
    /**
     * Convert integer into two digit string.
     * @param x
     * @return
     */
    private String twoDigit(int x)
    {
        String ret = String.valueOf(x);
        // This pads a single digit only: 7 becomes "07", and 12 stays "12".
        if (ret.length() < 2)
        {
            ret = "0" + ret;
        }
        return ret;
        
    }
    
    /**
     * Adds files of a folder into backup, followed by their merge info.
     * 
     * @param zos 
     *     zip output stream
     * @param directory 
     *     directory to be added
     * @param parent 
     *     parent folder name for added files
     * @param tstamp
     *     source of file timestamps
     * @throws IOException
     */
    private void addFolder(ZipOutputStream zos, File directory, String parent, TimestampStore tstamp)
    throws IOException
    {
        // A missing directory, or a null listing from listFiles (which it returns on I/O error or
        // when the path is not a directory), adds nothing to the archive.
        if (directory.exists()) 
        {
            File[] listFiles = directory.listFiles();
            
            if (listFiles != null)
            {
                // Clean parent folder name, so that it is something like:
                // myapps, folder/subfolder, internalData/folder/subfolder
                // with slash at the end
                while (parent.startsWith("/"))
                {
                    parent = parent.substring(1);
                }
                while (parent.endsWith("/"))
                {
                    parent = parent.substring(0, parent.length() - 1);
                }
                
                // For example, "/internalData/configs/" loses its outer slashes in the loops
                // above, becoming "internalData/configs", and this line makes it
                // "internalData/configs/".
                parent = parent + "/";
                
                // The JSON maps each file name in this folder to the timestamp that TimestampStore
                // gives for it.
                JSONObject mergeInfo = new JSONObject();
                // Each direct child is written as parent plus its name; the listing does not
                // recurse into subfolders.
                for (File f : listFiles)
                {
                    try
                    {
                        // A JSONException is only logged, and the file is still archived without a
                        // timestamp in the merge info.
                        mergeInfo.put(f.getName(), tstamp.getTimestamp(f));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    zos.putNextEntry(new ZipEntry(parent + f.getName()));
                    // The input stream is closed in finally even when the copy fails; the
                    // IOException itself propagates to createBackup, which then discards the whole
                    // archive.
                    FileInputStream in = new FileInputStream(f);
                    try
                    {
                        // IOUtils.copy reads to the end of the file and leaves zos open for the
                        // next entry.
                        IOUtils.copy(in, zos);
                    }
                    finally
                    {
                        in.close();
                    }
                    zos.closeEntry();
                    zos.flush();
                }
                
                // Merge info follows the folder's files under the same prefix, for example
                // notes/.merge-info.
                zos.putNextEntry(new ZipEntry(parent + ".merge-info"));
                // getBytes uses the platform default charset.
                IOUtils.write(mergeInfo.toString().getBytes(), zos);
                zos.closeEntry();
                zos.flush();
            }
        }
    }
    
    
    /******************************** UI METHODS ******************************/    
    
    /**
     * UI for backup writer.
     */
    public interface BackupUi
    {
        /**
         * Show progress dialog.
         */
        public void showProgress();

        /**
         * Hide progress dialog.
         */
        public void hideProgress();
   
        /**
         * Show dialog.
         * @param message
         * @param success
         * @param yesRunnable
         */
        public void showDialog(String message, String success, final Runnable yesRunnable);

        /**
         * Show dialog with a title and a message.
         */
        public void showMessage(int titleResId, int messageResId);

        /**
         * Drop the pending Drive upload.
         */
        public void cleanUp();

        /**
         * Show toast.
         * 
         * @param text
         */
        public void showToast(String text);

        /**
         * Show message.
         * 
         * @param resId
         */
        public void showMessage(int resId);
        
        /**
         * Get root view.
         */
        public View getRootView();
        
        /**
         * Get context.
         * @return
         */
        public Context getContext();
        
        /**
         * Backup is finished.
         */
        public void onBackupFinished(File file);
    }

    
}
