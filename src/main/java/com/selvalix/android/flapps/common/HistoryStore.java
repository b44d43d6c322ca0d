package com.selvalix.android.flapps.common;

import android.content.Context;

import com.selvalix.tools.log.FaLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Storing and reading history of URLs.
 *
 */
public class HistoryStore {
	
	/**
	 * One entry in history
	 *
	 */
	public static class HistoryEntry {
		
		/** URL */
		private String url = null;
		/** Page title */
		private String title = null;
		/** Timestamp */
		private long timestamp = 0;
		
		public HistoryEntry(String url, String title, long timestamp) {
			this.url = url;
			this.title = title;
			this.timestamp = timestamp;
		}
		
		public String getUrl() {
			return url;
		}
		
		public String getTitle() {
			return title;
		}
		
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public int hashCode() {
			// Hashing and equality use only the URL, so two entries for the same URL with
			// different titles or timestamps count as equal.
			return url.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof HistoryEntry) {
				return url.equals(((HistoryEntry) o).url);
			} else {
				return false;
			}
		}
		
		/**
		 * Stricter than equals: the timestamp must match as well as the URL.
		 */
		public boolean isSameEntry(HistoryEntry historyEntry) {
			if (historyEntry != null && url.equals(historyEntry.url) && timestamp == historyEntry.timestamp) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			return url;
		}
	}
	
	private Context context = null;
	private int maxSize = 10;
	private String key = null;	
	private LinkedList<HistoryEntry> entries = new LinkedList<HistoryEntry>();
	private File file = null;
	private static Object LOCK = new Object();
	
	private boolean loaded = false;
	
	public HistoryStore(Context context, File file, int maxSize) {
		this.context = context;
		// Key is the file name without its last five characters, e.g. "browser.data" gives
		// "browser". File names shorter than five characters throw
		// StringIndexOutOfBoundsException.
		this.key = file.getName().substring(0, file.getName().length() - 5);
		this.file = file;
		this.maxSize = maxSize;
	}
	
	public HistoryStore(Context context, String key, int maxSize) {
		this.context = context;
		this.key = key;
		// Resolved by ensureFile on first load or save, as key + ".data" in the "history" folder.
		this.file = null; // Lazy load
		this.maxSize = maxSize;
	}
	
	private void ensureFile() {
		if (this.file == null) {
			this.file = StorageFiles.getOrCreateFilesSubFile(context, "history", key + ".data");
		}
	}
	
	/**
	 * Remove items from the list to be shorter than maxSize setting.
	 */
	private void trimToSize() {
		// New entries are added at the head, so removing from the tail drops the oldest.
		while (entries.size() > maxSize) {
			entries.removeLast();
		}
	}
	
	/**
	 * Load history from file. Items in history are sorted in order
	 * when they were added - first item is the most recent one.
	 */
	private void load() {
		ensureFile();
		// Any read failure, including a missing or truncated file, leaves the history empty rather
		// than partly filled.
		entries.clear();
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(this.file));
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				String url = dis.readUTF();
				String title = dis.readUTF();
				// writeUTF cannot store null, so "_null_" stands for it. A real URL or title equal
				// to "_null_" reads back as null.
				if (url.equals("_null_")) {
					url = null;
				}
				if (title.equals("_null_")) {
					title = null;
				}
				long timestamp = dis.readLong();
				entries.add(new HistoryEntry(url, title, timestamp));
			}
			dis.close();
		} catch (Exception e) {
			entries = new LinkedList<HistoryEntry>();
		}
		
		trimToSize();
	}
	
	/**
	 * Saves history to disk.
	 */
	public void save() {
		ensureFile();
		// Trimming before writing keeps the file at most maxSize entries long.
		trimToSize();
		try {
			// Layout is an int count, then for each entry URL, title and timestamp. It must match
			// the read order in load.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(this.file));
			dos.writeInt(entries.size());
			for (HistoryEntry historyEntry : entries) {
				dos.writeUTF(historyEntry.getUrl() == null ? "_null_" : historyEntry.getUrl());
				dos.writeUTF(historyEntry.getTitle() == null ? "_null_" : historyEntry.getTitle());
				dos.writeLong(historyEntry.getTimestamp());
			}
			dos.close();
		} catch (Exception e) {
			FaLog.warn("Error during saving history.", e);
		}
	}
	
	/**
	 * Add an URL to a history.
	 * 
	 * @param url URL to enter to the history
	 * @param title Webpage title
	 */
	public void add(String url, String title) {
		// LOCK is static, so all HistoryStore instances in the process, whatever their file, run
		// these blocks one at a time.
		synchronized (LOCK) {
			// Reloading first keeps entries written by other instances from being overwritten by a
			// stale list.
			load();
			HistoryEntry he = new HistoryEntry(url, title, System.currentTimeMillis());
			// make sure it appear only once in the list
			if (entries.contains(he)) {
				// Equality is by URL, so revisiting a URL moves it to the top with the new title
				// and timestamp.
				entries.remove(he);
			}
			entries.addFirst(he); // put the newest entry on the top
			// Makes the next getEntries reload from disk.
			loaded = false;
			save();
		}
	}
	
	/**
	 * Add an URL to a history.
	 * 
	 * @param url URL to enter to the history
	 */
	public void add(String url) {
		synchronized (LOCK) {
			load();
			HistoryEntry he = new HistoryEntry(url, null, System.currentTimeMillis());
			// make sure it appear only once in the list
			if (entries.contains(he)) {
				entries.remove(he);
			}
			entries.addFirst(he); // put the newest entry on the top
			loaded = false;
			save();
		}
	}
	
	/**
	 * Get list of URLs in history.
	 * @return list of URLs
	 */
	public List<String> getUrls() {
		synchronized (LOCK) {
			// Always rereads the file. Entries with a null URL are left out.
			load();
			List<String> result = new LinkedList<String>();
			for (HistoryEntry historyEntry : entries) {
				if (historyEntry.getUrl() != null) {
					result.add(historyEntry.getUrl());
				}
			}
			return result;
		}
	}
	
	/**
	 * Get list of entries in history.
	 * @return list of history entries
	 */
	public List<HistoryEntry> getEntries() {
		synchronized (LOCK) {
			// Loads once and then serves the cached list until a mutating call resets loaded.
			// Returns the internal list itself, not a copy.
			if (!loaded) {
				load();
				loaded = true;
			}
			return entries;
		}
	}

	/**
	 * Clears all history entries.
	 */
	public void clear() {
		synchronized (LOCK) {
			// Works on the in-memory list only and does not reload first.
			entries.clear();
			loaded = false;
			save();
		}
	}
	
	/**
	 * Removes one history entry.
	 * 
	 * @param entry Entry to be removed.
	 */
	public void remove(HistoryEntry entry) {
		synchronized (LOCK) {
			load();
			entries.remove(entry);
			loaded = false;
			save();
		}
	}
	
	/**
	 * Sort history entries (do not reload or save)
	 */
	public void sortEntries() {
		synchronized (LOCK) {
        	// Sorts oldest first, the reverse of the stored order. Equal timestamps fall back to
        	// URL order, with a null URL first. Nothing is saved.
        	Collections.sort(entries, new Comparator() {
    			public int compare(Object ha1, Object ha2) {
    				return compareEntries((HistoryEntry) ha1, (HistoryEntry) ha2);
    			}
    			
    			public int compareEntries(HistoryEntry ha1, HistoryEntry ha2) {
    				if (ha1.getTimestamp() == ha2.getTimestamp()) {
    					if (ha1.getUrl() == null) {
    						return -1;
    					} else if (ha2.getUrl() == null) {
    						return 1;
    					} else {
    						return ha1.getUrl().compareTo(ha2.getUrl());
    					}
    				} else if (ha1.getTimestamp() > ha2.getTimestamp()) {
    					return 1;
    				} else {
    					return -1;
    				}
    			}
    		});
		}

	}
}
