/*
 * Reads the JSON file once into an in-memory map that every getter reads. An editor collects its
 * changes privately, and commit applies them under the instance lock, rewrites the file and then
 * calls listeners outside the lock. Every caller of getInstance with the same name shares one map
 * until removeInstance or clearInstances drops it from the cache. The next getInstance then
 * reloads from disk, while objects handed out earlier keep their own map.
 */
package com.selvalix.android.flapps.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalix.tools.log.FaLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferences kept in the file configs/<name>.cnf of the StorageFiles internal area: one JSON
 * object of key to value (string sets as arrays). getInstance caches one instance per name; every
 * commit writes the whole file at once.
 */
public class FileSharedPreferences implements SharedPreferences {

    /**
     * Name-to-instance cache, touched only inside the static synchronized methods, so it is
     * guarded by the class lock.
     */
    private static final Map<String, FileSharedPreferences> instances = new HashMap<>();

    private final File file;
    /**
     * Holds Strings, Numbers, Booleans and HashSet<String> values read from the file, plus
     * anything putEntry stores. Every access is synchronized on this instance.
     */
    private final Map<String, Object> values = new HashMap<>();
    private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    public static synchronized FileSharedPreferences getInstance(Context context, String name) {
        FileSharedPreferences prefs = instances.get(name);
        if (prefs == null) {
            // Only the configs folder is created here, not the file, so the first instance of a
            // new name starts empty and the file appears on the first write.
            prefs = new FileSharedPreferences(StorageFiles.getOrCreateFilesSubFile(context, "configs", name + ".cnf"));
            instances.put(name, prefs);
        }
        return prefs;
    }

    /** Reads any .cnf file, e.g. one unpacked from a backup, without caching it. */
    public static FileSharedPreferences getInstanceForFile(Context context, File file) {
        // The result is not put in the cache, so each call builds a separate map. Saving writes
        // back to the given file.
        return new FileSharedPreferences(file);
    }

    /** The next getInstance of this name reads the file again. */
    public static synchronized void removeInstance(Context context, String name) {
        instances.remove(name);
    }

    public static synchronized void clearInstances() {
        instances.clear();
    }

    private FileSharedPreferences(File file) {
        this.file = file;
        // A missing file means empty preferences; nothing is created until a write.
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(FileUtils.readFileToString(file, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON numbers come back as Integer, Long or Double, depending on how they were
                // written. A float put through the editor can therefore be read back as a Double,
                // which is why the number getters accept any Number.
                Object value = json.get(key);
                // Every JSON array becomes a HashSet of strings. Duplicate elements collapse, and
                // getString turns non-string elements into text.
                if (value instanceof JSONArray) {
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        set.add(((JSONArray) value).getString(i));
                    }
                    value = set;
                }
                values.put(key, value);
            }
        } catch (Exception e) {
            // Keys put into values before the failure stay there. A later write then replaces the
            // file with just those keys.
            FaLog.warn("Cannot read preferences {}.", file.getName(), e);
        }
    }

    public void save() {
        write();
    }

    /**
     * Serialises the whole map and replaces the file's full contents. On failure it returns false
     * and the in-memory values stay as they are. commit and renameKey already hold this lock when
     * they call it, and Java locks are reentrant.
     */
    private synchronized boolean write() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // Sets are written as JSON arrays so that the constructor turns them back into
                // sets.
                json.put(e.getKey(), e.getValue() instanceof Set ? new JSONArray((Set<?>) e.getValue()) : e.getValue());
            }
            FileUtils.writeStringToFile(file, json.toString(), "UTF-8");
            return true;
        } catch (Exception e) {
            FaLog.warn("Cannot write preferences {}.", file.getName(), e);
            return false;
        }
    }

    public synchronized void renameKey(String oldKey, String newKey) {
        if (values.containsKey(oldKey)) {
            // Any existing value under newKey is overwritten. An absent oldKey writes nothing.
            // Listeners are not told about either key.
            values.put(newKey, values.remove(oldKey));
            write();
        }
    }

    public interface EntryVisitor {
        void visit(PrefEntry e);
    }

    /** One key with its typed value. */
    public static class PrefEntry {
        private final String key;
        private final Object value;

        public PrefEntry(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public Object getValue() { return value; }
    }

    public void forEachEntry(EntryVisitor visitor) {
        // Visits a copy taken by getAll, so the visitor may call putEntry without disturbing the
        // iteration; it does not see its own changes.
        for (Map.Entry<String, ?> e : getAll().entrySet()) {
            visitor.visit(new PrefEntry(e.getKey(), e.getValue()));
        }
    }

    /** Sets the value in memory; save() writes it. */
    public synchronized void putEntry(PrefEntry e) {
        // Stores any type without a write or listener call. Getters whose type check fails return
        // their default.
        values.put(e.getKey(), e.getValue());
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        // A shallow copy: stored sets are the same objects, not copies.
        return new HashMap<>(values);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object v = values.get(key);
        // Any stored type converts through toString; for example an Integer 5 reads back as "5".
        return v != null ? v.toString() : defValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object v = values.get(key);
        // Returns the stored set itself, so a caller that changes it alters the in-memory value
        // without writing the file.
        return v instanceof Set ? (Set<String>) v : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object v = values.get(key);
        // Any Number is converted: a Double 2.7 gives 2, and a Long beyond the int range wraps.
        return v instanceof Number ? ((Number) v).intValue() : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object v = values.get(key);
        // Only a real Boolean counts; a stored string "true" gives defValue.
        return v instanceof Boolean ? (Boolean) v : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public Editor edit() {
        // Each editor is independent; its changes reach values only on commit.
        return new FileEditor();
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Duplicates are allowed, so a listener added twice is called twice per key; unregister
        // removes one occurrence.
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    /** Changes are kept until commit or apply; a null value removes the key. */
    private class FileEditor implements Editor {
        /**
         * A null value marks the key for removal, which is how remove and a null string set work.
         */
        private final Map<String, Object> changes = new HashMap<>();
        private boolean clear = false;

        private Editor put(String key, Object value) {
            changes.put(key, value);
            return this;
        }

        @Override public Editor putString(String key, String value) { return put(key, value); }
        /**
         * Copied so that later changes the caller makes to its set do not reach the pending
         * commit.
         */
        @Override public Editor putStringSet(String key, Set<String> values) { return put(key, values == null ? null : new HashSet<>(values)); }
        @Override public Editor putInt(String key, int value) { return put(key, value); }
        @Override public Editor putLong(String key, long value) { return put(key, value); }
        @Override public Editor putFloat(String key, float value) { return put(key, value); }
        @Override public Editor putBoolean(String key, boolean value) { return put(key, value); }
        @Override public Editor remove(String key) { return put(key, null); }

        @Override
        public Editor clear() {
            clear = true;
            return this;
        }

        @Override
        public boolean commit() {
            boolean written;
            List<OnSharedPreferenceChangeListener> notify;
            synchronized (FileSharedPreferences.this) {
                // clear runs before the changes, so after clear().putInt(...) the new key survives
                // whichever was called first.
                if (clear) {
                    values.clear();
                }
                for (Map.Entry<String, Object> e : changes.entrySet()) {
                    if (e.getValue() == null) {
                        values.remove(e.getKey());
                    } else {
                        values.put(e.getKey(), e.getValue());
                    }
                }
                // The in-memory values are already changed even if the write fails and false is
                // returned.
                written = write();
                // Listeners are copied under the lock and called after it is released. A listener
                // can then unregister itself without breaking the loop, and no callback runs while
                // the lock is held.
                notify = new ArrayList<>(listeners);
            }
            // Every key in changes is reported, including removed keys and values that did not
            // change. Keys wiped only by clear are not reported.
            for (String key : changes.keySet()) {
                for (OnSharedPreferenceChangeListener l : notify) {
                    l.onSharedPreferenceChanged(FileSharedPreferences.this, key);
                }
            }
            return written;
        }

        @Override
        public void apply() {
            // Writes synchronously on the caller's thread, exactly like commit.
            commit();
        }
    }
}
