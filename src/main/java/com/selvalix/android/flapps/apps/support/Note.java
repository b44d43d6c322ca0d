/*
 * Holds one text note made of pages and reads and writes it as a UTF-8 text file. Reading parses a
 * leading block of "##" header lines for the name and current page, then splits the rest into
 * pages at "## Page break" lines. serialize writes the same layout back. The constructor that
 * reads a file records a checksum of its own serialization, and save compares against that
 * checksum so an unchanged note is not rewritten.
 */
package com.selvalix.android.flapps.apps.support;

import android.content.Context;

import com.selvalix.android.flapps.common.Checksums;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Note {
    private File file = null;
    private String name = null;
    /**
     * Holds the last-modified time of the loaded file, or the creation time of a new note; 0 makes
     * getCreatedText return null.
     */
    private long timestamp = 0;
    /**
     * The page is 0-based here but 1-based in the file, and it may be out of range until getPage
     * clamps it.
     */
    private int page = 0;
    private List<String> pages = new ArrayList<String>();
    private boolean loadFailed = false;

    /**
     * Holds the checksum of the content last loaded or written; it is null for a new note, so that
     * note's first save always writes.
     */
    private String savedHash = null;

    private NoteStub placeholder = null;

    public Note(Context context, File file) {
        try {
            this.file = file;
            timestamp = file.lastModified();

            // Load content
            String u = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");

            BufferedReader bufReader = new BufferedReader(new StringReader(u));

            StringBuilder frag = new StringBuilder();
            // Stays true only while every line so far starts with "##"; the first other line ends
            // the header for good, and header lines never reach page text.
            boolean beginning = true;
            String line = null;
            while ((line = bufReader.readLine()) != null) {
                if (!line.startsWith("##")) beginning = false;
                if (line.startsWith("##") && beginning) {
                    String lineLower = line.toLowerCase();
                    if (lineLower.startsWith("## name:")) {
                        name = line.substring(8).trim();
                    }

                    if (lineLower.startsWith("## page:")) {
                        try {
                            // "## Page: 3" gives index 2; text that is not a number gives 0.
                            page = Integer.parseInt(line.substring(8).trim()) - 1;
                        } catch (Exception e) {
                            page = 0;
                        }
                    }
                }

                if (!beginning) {
                    // Only after the header does a "## page break" line, in any case, close the
                    // current page; trimming drops the blank lines that serialize puts around the
                    // marker.
                    if (line.toLowerCase().startsWith("## page break")) {
                        pages.add(frag.toString().trim());
                        frag = new StringBuilder();
                    } else {
                        frag.append(line).append("\n");
                    }
                }
            }

            // The last fragment is always added, so even an empty file yields one empty page.
            pages.add(frag.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            loadFailed = true;
        }

        // This runs even after a failed load, hashing whatever was parsed, so a later save writes
        // only if that content changes.
        savedHash = Checksums.checksum(serialize());
    }

    public Note(Context context) {
        this.timestamp = System.currentTimeMillis();
        this.file = StorageFiles.getOrCreateAppFile(context, "notes", "note_" + (timestamp / 1000) + "-" + new Random().nextInt(100000) + ".txt");
        pages.add("");
    }

    // Getters

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        // The clamped value is stored back. The upper bound is checked second, so an empty list
        // yields -1.
        if (page < 0) page = 0;
        if (page > pages.size() - 1) page = pages.size() - 1;
        return page;
    }

    public List<String> getPages() {
        // Returns the live list, so edits made by callers are what serialize and save write.
        return pages;
    }

    public String getCreatedText() {
        if (timestamp == 0) return null;
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(timestamp);
    }

    public String getDisplayName(Context context) {
        String title;
        // A blank name, or one equal to the default new-note text, counts as no name, and the
        // title is taken from the first page instead.
        if (name == null || name.trim().length() == 0 || name.equals(context.getString(R.string.app_notes_new_note))) {
            String firstPage = null;
            if (pages.size() > 0) firstPage = pages.get(0);

            title = context.getString(R.string.app_notes_new_note);
            if (firstPage != null) {
                firstPage = firstPage.replace("\n", " ").trim();
                title = firstPage;
                if (firstPage.length() == 0) {
                    title = context.getString(R.string.app_notes_new_note);
                } else if (firstPage.length() < 32) {
                    title = firstPage;
                } else {
                    // The loop finds the last space at index 32 or below. For "Buy milk and eggs
                    // tomorrow before the shop closes" it passes the spaces at 3, 8, 12, 17 and
                    // 26, stops at 33, and gives "Buy milk and eggs tomorrow...". With no space in
                    // that range, cut stays 0 and the default title is used.
                    int from = 0;
                    int cut = from;
                    while (true) {
                        cut = from;
                        from = firstPage.indexOf(" ", from + 1);
                        if (from == -1 || from > 32) {
                            break;
                        }
                    }
                    if (cut > 4) {
                        title = firstPage.substring(0, cut) + "...";
                    } else {
                        title = context.getString(R.string.app_notes_new_note);
                    }
                }
            }
        } else {
            title = name;
        }

        return title;
    }

    // Setters

    public void setName(String name) {
        this.name = name;
    }

    public void setPage(int page) {
        this.page = page;
    }

    // Others

    public String serialize() {
        StringBuilder sw = new StringBuilder();

        boolean written = false;

        if (name != null && name.trim().length() > 0) {
            sw.append("## Name: " + name + "\n");
            written = true;
        }

        // A blank name together with page 0 writes no header at all, so the file starts directly
        // with page text.
        if (page != 0) {
            sw.append("## Page: " + (page + 1) + "\n");
            written = true;
        }

        if (written) {
            sw.append("\n");
        }

        for (int i = 0; i < pages.size(); i++) {
            sw.append(pages.get(i));
            if (pages.size() - 1 > i) {
                sw.append("\n\n## Page break\n\n");
            }
        }

        return sw.toString();
    }

    public boolean save() {
        boolean saved = true;
        try {
            String content = serialize();
            String newHash = Checksums.checksum(content);
            // An unchanged hash skips the write and still reports success. The hash is kept only
            // once the write is done, so a failed save is written again by the next one.
            boolean same = newHash.equals(savedHash);
            FaLog.info("Saving note: {} ({} :: {})", same, newHash, savedHash);
            if (!same) {
                FileOutputStream out = new FileOutputStream(file);
                out.write(content.getBytes("UTF-8"));
                out.close();
                savedHash = newHash;
            }
        } catch (Exception e) {
            FaLog.warn("Saving note failed.", e);
            saved = false;
        }

        return saved;
    }
}
