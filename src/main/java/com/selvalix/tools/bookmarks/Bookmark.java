/*
 * Holds one bookmark's title and URL, storing null for either as an empty string so that compareTo
 * never meets null.
 */
package com.selvalix.tools.bookmarks;

/**
 * One bookmark: a title and a URL. Ordered by title ignoring case, then by URL.
 */
public class Bookmark implements Comparable<Bookmark> {

    private String title;
    private String url;

    public Bookmark(String title, String url) {
        this.title = title == null ? "" : title;
        this.url = url == null ? "" : url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(Bookmark other) {
        int result = title.compareToIgnoreCase(other.title);
        // Equal titles fall back to a case-sensitive URL order, so two bookmarks compare equal
        // only when their titles match ignoring case and their URLs match exactly.
        return result != 0 ? result : url.compareTo(other.url);
    }
}
