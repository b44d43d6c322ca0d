/*
 * Keeps adjusted modification times for files whose file system did not keep the exact time set.
 * Records are keyed by canonical path and stored in "local/timestamps.data" under the files
 * directory. The constructor loads them inside InstanceLock "timestamps". getTimestamp reads
 * through the map, setTimestamp changes it only in memory, and save writes it back under the same
 * lock, so new records are lost unless save is called.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Context;

import com.selvalix.android.flapps.common.InstanceLock;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimestampStore {

    /**
     * modified is the time the file reported after being set; adjusted is the second-rounded time
     * that was requested.
     */
    public static class TimeRecord {

        private long modified = 0;
        private long adjusted = 0;

        public TimeRecord(long modified, long adjusted) {
            this.modified = modified;
            this.adjusted = adjusted;
        }

        public long getModified() {
            return modified;
        }

        public long getAdjusted() {
            return adjusted;
        }

    }

    /**
     * Keys are canonical paths, so every lookup canonicalizes the file first.
     */
    private HashMap<String, TimeRecord> timestamps = new HashMap<>();
    private InstanceLock worker = null;
    private File storageFile = null;

    public TimestampStore(final Context context) {
        storageFile = StorageFiles.getOrCreateFilesSubFile(context, "local", "timestamps.data");
        worker = new InstanceLock(context, "timestamps");
        worker.runExclusive(new Runnable() {
            @Override
            public void run() {
                try {
                    // Format: an int count, then for each entry a UTF path and two longs, modified
                    // then adjusted. A missing file leaves the map empty, and a truncated one
                    // keeps the entries read before the failure.
                    DataInputStream dis = new DataInputStream(new FileInputStream(storageFile));
                    int size = dis.readInt();
                    for (int i = 0; i < size; i++) {
                        File file = new File(dis.readUTF());
                        TimeRecord record = new TimeRecord(dis.readLong(), dis.readLong());
                        try {
                            timestamps.put(file.getCanonicalPath(), record);
                        } catch (Exception e) {
                            FaLog.warn("Cannot put pair into map.", e);
                        }
                    }
                    dis.close();
                } catch (Exception e) {
                    FaLog.warn("Cannot load timestamp file.", e);
                }
            }
        });
    }

    /**
     * Returns 0 for a missing file, otherwise lastModified. That value is swapped for the stored
     * adjusted time only while the file still reports the recorded modified time, so a later edit
     * makes the record ignored.
     */
    public long getTimestamp(File file) {
        long timestamp;
        if (!file.exists()) {
            timestamp = 0L;
        } else {
            timestamp = file.lastModified();
            try {
                String path = file.getCanonicalPath();
                TimeRecord record = timestamps.get(path);
                if (record != null) {
                    if (record.getModified() == timestamp) {
                        timestamp = record.getAdjusted();
                    }
                }
            } catch (Exception e) {

            }
        }
        return timestamp;
    }

    public void setTimestamp(File file, long timestamp) {
        try {
            // Rounds down to whole seconds, e.g. 1234567 becomes 1234000; a record is kept only
            // when the file then reports a different time, pairing that reported time with the
            // rounded one.
            long adjusted = (timestamp / 1000) * 1000;
            file.setLastModified(adjusted);
            if (file.lastModified() != adjusted) {
                timestamps.put(file.getCanonicalPath(), new TimeRecord(file.lastModified(), adjusted));
            }
        } catch (Exception e) {
            FaLog.warn("Cannot set timestamp.", e);
        }
    }

    public void pruneMissing() {
        Iterator<String> keys = timestamps.keySet().iterator();
        while (keys.hasNext()) {
            File file = new File(keys.next());
            if (!file.exists()) {
                // Removing through the iterator keeps the key set iteration valid.
                keys.remove();
            }
        }
    }

    public void save() {
        worker.runExclusive(new Runnable() {
            @Override
            public void run() {
                try {
                    // Overwrites the whole file with the current map contents.
                    DataOutputStream dos = new DataOutputStream(new FileOutputStream(storageFile));
                    dos.writeInt(timestamps.size());
                    for (Map.Entry<String, TimeRecord> entry : timestamps.entrySet()) {
                        dos.writeUTF(entry.getKey());
                        dos.writeLong(entry.getValue().getModified());
                        dos.writeLong(entry.getValue().getAdjusted());
                    }
                    dos.close();
                } catch (Exception e) {
                    FaLog.warn("Cannot save timestamp file.", e);
                }
            }
        });
    }
}
