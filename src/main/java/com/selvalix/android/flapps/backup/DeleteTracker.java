/*
 * Keeps a persistent record of app files and the time each was last seen or removed, so a backup
 * can carry deletion times. The constructor loads the records from local/deletes.data inside an
 * InstanceLock named "deletes". refreshDeletes scans six folders, marking files found with
 * removedAt -1 and marking previously present files that are now missing as removed. saveDeletes
 * writes the map back under the same lock. toJson exports only the removed entries, mapping each
 * key to its removal time.
 */
package com.selvalix.android.flapps.backup;

import android.content.Context;

import com.selvalix.android.flapps.backup2.TimestampStore;
import com.selvalix.android.flapps.common.InstanceLock;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeleteTracker
{
    /**
     * This static is shared by every instance and read and written without synchronization; it
     * holds the start time of the last background update.
     */
    private static long lastRunTime = 0;
    
    private Context context = null;
    
    private HashMap<String, DeleteRecord> deletes = null;
    private InstanceLock store = null;
    private File dataFile = null;
    private TimestampStore fileInfo = null;
    
    public static class DeleteRecord
    {
        /**
         * addedAt holds the file's timestamp from TimestampStore; a removedAt of -1 means the file
         * was present at the last scan.
         */
        private long addedAt = 0;
        private long removedAt = 0;
        
        public DeleteRecord(long addedAt, long removedAt)
        {
            this.addedAt = addedAt; 
            this.removedAt = removedAt;
        }
    }
    
    public DeleteTracker(Context context)
    {
        this.context = context;
        this.deletes = new HashMap<String, DeleteRecord>();
        store = new InstanceLock(context, "deletes");
        dataFile = StorageFiles.getOrCreateFilesSubFile(context, "local", "deletes.data");
        fileInfo = new TimestampStore(context);
        // Loading inside the constructor means every instance starts from the saved file, not from
        // an empty map.
        loadDeletes();
    }
    
    public static void startBackgroundUpdate(final Context context, boolean canSkip)
    {
        // With canSkip false the update always runs; otherwise it runs only when at least 60000 ms
        // have passed, so a call 30 s after the previous start is skipped.
        if (!canSkip || lastRunTime <= System.currentTimeMillis() - 1000 * 60)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    DeleteTracker dt = new DeleteTracker(context);
                    dt.refreshDeletes();
                    dt.saveDeletes();
                }
            }).start();
            // The time is recorded when the thread starts, not when it finishes.
            lastRunTime = System.currentTimeMillis();
        }
    }
    
    private void loadDeletes()
    {
        store.runExclusive(new Runnable()
        {
            public void run()
            {
                try
                {
                    DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile)));
                    // The format is an int count, then for each record a UTF name, the added long
                    // and the removed long, matching the order saveDeletes writes.
                    int recs = dis.readInt();
                    for (int i = 0; i < recs; i++)
                    {
                        String name = dis.readUTF();
                        long added = dis.readLong();
                        long deleted = dis.readLong();
                        // The window is 1000l*60*60*24*365 = 31,536,000,000 ms, and the l suffix
                        // keeps that arithmetic in long. Present entries (-1) are always kept.
                        if (deleted == -1 || deleted >= System.currentTimeMillis() - (1000l*60*60*24*365))
                        {
                            // Don't load details older than 365 days...
                            DeleteRecord record = new DeleteRecord(added, deleted);
                            deletes.put(name, record);
                        }
                    }
                    dis.close();
                }
                catch (Exception e)
                {
                    // A missing or truncated file is only logged; records read before the failure
                    // stay in the map.
                    FaLog.warn("Cannot load deletes file.", e);
                }
            }
        });
    }
 
    
    public void saveDeletes()
    {
        this.store.runExclusive(new Runnable()
        {
            public void run()
            {
                try
                {
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
                    // The count comes first so that loadDeletes knows how many records to read.
                    dos.writeInt(deletes.size());
                    for (Map.Entry<String, DeleteRecord> e : deletes.entrySet())
                    {
                        dos.writeUTF(e.getKey());
                        dos.writeLong(e.getValue().addedAt);
                        dos.writeLong(e.getValue().removedAt);
                    }
                    // FileOutputStream truncated the file, so it now holds exactly the current
                    // map.
                    dos.close();
                }
                catch (Exception e)
                {
                    FaLog.warn("Cannot save deletes file.", e);
                }
            }
        });
    }
    
    
    public void refreshDeletes()
    {
        // currentDeletes collects the keys of files found on disk during this scan.
        List<String> currentDeletes = new ArrayList<String>();
        scanFolder(StorageFiles.getFilesFile(this.context, "myapps"), currentDeletes);
        scanFolder(StorageFiles.getAppFolder(this.context, "bookmarks"), currentDeletes);
        scanFolder(StorageFiles.getAppFolder(this.context, "notes"), currentDeletes);
        scanFolder(StorageFiles.getAppFolder(this.context, "playlists"), currentDeletes);
        scanFolder(StorageFiles.getAppFolder(this.context, "recordings"), currentDeletes);
        scanFolder(StorageFiles.getAppFolder(this.context, "paints"), currentDeletes);
        
        // All non-deleted files that do not exist anymore are deleted...
        List<String> deletedFiles = new ArrayList<String>();
        for (Map.Entry<String, DeleteRecord> e : deletes.entrySet())
        {
            // Only entries marked present are candidates for becoming removed.
            if (e.getValue().removedAt == -1)
            {
                deletedFiles.add(e.getKey());
            }
        }
        
        // Removing every key seen now leaves the ones that were present before but are missing
        // now.
        for (String name : currentDeletes)
        {
            deletedFiles.remove(name);
        }
        
        for (String name : deletedFiles)
        {
            DeleteRecord dr = deletes.get(name);
            if (dr == null)
            {
                dr = new DeleteRecord(System.currentTimeMillis(), System.currentTimeMillis());
            }
            else
            {
                // The removal time is set to the last known file timestamp rather than the current
                // time, so addedAt 1000 gives removedAt 1000.
                dr.removedAt = dr.addedAt;
            }
            deletes.put(name, dr);
        }
        
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        // This loop only logs removed entries and changes nothing.
        for (Map.Entry<String, DeleteRecord> e : deletes.entrySet())
        {
            if (e.getValue().removedAt != -1)
            {
                FaLog.info("Deleted files: {} [{}, {}]", e.getKey(), df.format(e.getValue().addedAt), df.format(e.getValue().removedAt));
            }
        }
    }
    
    private void scanFolder(File folder, List<String> currentDeletes)
    {
       if (folder.exists())
       {
           File[] files = folder.listFiles();
           if (files != null)
           {
               for (File f : files)
               {
                   // Only regular files are tracked; subfolders are skipped.
                   if (f.isFile())
                   {
                       // The key is the parent folder's name plus the file name, such as
                       // "notes/a.txt".
                       String name = f.getParentFile().getName() + "/" + f.getName();
                       currentDeletes.add(name);
                       
                       DeleteRecord dr = deletes.get(name);
                       if (dr == null)
                       {
                           dr = new DeleteRecord(fileInfo.getTimestamp(f), -1);
                       }
                       else
                       {
                           // A file that reappears loses its removal mark and gets its current
                           // timestamp.
                           dr.removedAt = -1;
                           dr.addedAt = fileInfo.getTimestamp(f);
                       }
                       deletes.put(name, dr);
                   }
               }
           }
       }
    }

    public byte[] toJson() throws UnsupportedEncodingException
    {
        JSONObject json = new JSONObject();
        
        for (Map.Entry<String, DeleteRecord> e : deletes.entrySet())
        {
            if (e.getValue().removedAt != -1)
            {
                try
                {
                    json.put(e.getKey(), e.getValue().removedAt);
                }
                catch (Exception ex)
                {
                    FaLog.warn("Cannot write item to json.", ex);
                }
            }
        }
        // Serialized as UTF-8 regardless of the platform charset.
        return json.toString().getBytes("UTF-8");
    }
}
