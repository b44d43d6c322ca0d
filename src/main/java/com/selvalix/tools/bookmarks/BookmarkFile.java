/*
 * Reads bookmarks from a Netscape bookmark HTML file into a list, lets callers add and remove
 * entries, and writes the whole list back in the same format. The constructor scans the file with
 * one regex for every anchor, unescaping its HREF as the URL and its text as the title. save
 * rebuilds the file from the list in order. getBookmarks and getBookmarkList hand out the stored
 * list itself, so changes made through them reach the next save; getAllBookmarks does not.
 */
package com.selvalix.tools.bookmarks;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bookmarks kept in a Netscape bookmark file (bookmarks.html), the format that browsers import
 * and export.
 */
public class BookmarkFile {

    /**
     * Matches an A tag with an HREF in any letter case and across line breaks; group 1 is the
     * quoted HREF and group 2 is everything up to the first closing tag, so any tags inside the
     * text stay in the title.
     */
    private static final Pattern LINK = Pattern.compile("<A\\s[^>]*?HREF=\"([^\"]*)\"[^>]*>(.*?)</A>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    /**
     * @param file the file to read, or null for an empty store
     */
    public BookmarkFile(Context context, File file) throws IOException {
        if (file != null) {
            Matcher m = LINK.matcher(FileUtils.readFileToString(file, "UTF-8"));
            while (m.find()) {
                // The groups swap here: the anchor text becomes the title and the HREF the URL.
                bookmarks.add(new Bookmark(unescape(m.group(2)), unescape(m.group(1))));
            }
        }
    }

    public Collection<Bookmark> getBookmarks() {
        return bookmarks;
    }

    /**
     * A copy, which the caller may reorder or clear.
     */
    public List<Bookmark> getAllBookmarks() {
        return new ArrayList<Bookmark>(bookmarks);
    }

    public List<Bookmark> getBookmarkList() {
        return bookmarks;
    }

    public void add(String title, String url) {
        bookmarks.add(new Bookmark(title, url));
    }

    public void addBookmark(String title, String url) {
        add(title, url);
    }

    public void remove(int index) {
        bookmarks.remove(index);
    }

    public void save(Context context, File file) throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                + "<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
        for (Bookmark b : bookmarks) {
            sb.append("    <DT><A HREF=\"").append(escape(b.getUrl())).append("\">").append(escape(b.getTitle())).append("</A>\n");
        }
        sb.append("</DL><p>\n");
        FileUtils.writeStringToFile(file, sb.toString(), "UTF-8");
    }

    private static String escape(String s) {
        // The ampersand is escaped first, so the ampersands of the entities added after it are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        // The ampersand entity is undone last, so "&amp;lt;" comes back as "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
