/*
 * Writes bookmarks with BookmarkFile into the bookmarks.html file given by StorageFiles, opens the
 * bookmarks and browser windows, and reads the file back to check what those windows changed. Both
 * windows and the parser test use this same file, and each test expects it to hold only what that
 * test wrote.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.bookmarks.Bookmark;
import com.selvalix.tools.bookmarks.BookmarkFile;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The bookmarks window, the browser's bookmark items and the bookmarks.html file they share. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksAppTest extends MiniAppTestBase {

    /**
     * Gives the bookmarks.html file in the bookmarks app folder. The windows and the assertions
     * all read and write this same file.
     */
    private File file() {
        return StorageFiles.getOrCreateAppFile(app, "bookmarks", "bookmarks.html");
    }

    /**
     * Joins the title shown in each row's R.id.app1_name2, adding a ';' after every row, giving
     * for example "apple pie;Maps;Zoo;".
     */
    private String titles(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app1_name2)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void listsFiltersOpensAndDeletesBookmarks() throws Exception {
        // A BookmarkFile built with a null file starts empty. The three entries are added in an
        // order that differs from the list's sorted order.
        BookmarkFile store = new BookmarkFile(app, null);
        store.add("Zoo", "http://zoo.example/");
        store.add("apple pie", "http://recipes.example/pie");
        store.add("Maps", "http://maps.example/");
        store.save(app, file());

        AppWindowBase bookmarks = open("bookmarks", null);
        ListView list = (ListView) content(bookmarks).findViewById(R.id.app28_list);
        // The list sorts titles ignoring case, so "apple pie" comes before "Maps", which comes
        // before "Zoo".
        assertEquals("apple pie;Maps;Zoo;", titles(list));

        // Row 1 of the sorted list is Maps. Deleting it asks for confirmation, which appd_yes
        // gives.
        list.getAdapter().getView(1, null, list).findViewById(R.id.app1_delete).performClick();
        idle();
        shown(R.id.appd_yes).performClick();
        idle();
        List<Bookmark> left = new BookmarkFile(app, file()).getBookmarkList();
        // The file keeps insertion order, so after Maps is removed, Zoo comes before apple pie.
        assertEquals(2, left.size());
        assertEquals("Zoo", left.get(0).getTitle());
        assertEquals("apple pie", left.get(1).getTitle());

        ((EditText) content(bookmarks).findViewById(R.id.app28_filter)).setText("  ZOO. ");
        // Even with surrounding spaces, upper case and a trailing dot, the filter text must leave
        // only Zoo in the list.
        idle();
        assertEquals("Zoo;", titles(list));
        // A row click sends the URL to the browser and leaves no bookmarks window open.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("http://zoo.example/", sentTo("browser").getStringExtra("APPDATA"));
        assertNull(openWindow("bookmarks"));
    }

    @Test
    public void browserAddsThePageAsBookmarkAndOpensTheBookmarks() throws Exception {
        AppWindowBase browser = open("browser", "http://example.com/");
        pick(browser, app.getString(R.string.app_browser_add_as_bookmark));
        ((EditText) shown(R.id.appd_text1)).setText("Example & co");
        // OK saves the typed title together with the page's URL, and the ampersand reads back
        // exactly as typed.
        shown(R.id.appd_ok).performClick();
        idle();
        Bookmark saved = new BookmarkFile(app, file()).getBookmarkList().get(0);
        assertEquals("Example & co", saved.getTitle());
        assertEquals("http://example.com/", saved.getUrl());

        pick(browser, app.getString(R.string.app_bookmarks));
        // Only the start sent to the bookmarks window is checked here.
        sentTo("bookmarks");
    }

    @Test
    public void bookmarkFileReadsBrowserExportsAndWritesWhatItReads() throws Exception {
        // The export nests a folder and mixes upper- and lower-case tags. Both links must still be
        // found, with entity references decoded in the URL and in the title.
        FileUtils.writeStringToFile(file(), "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n<DT><H3>Folder</H3>\n<DL><p>\n"
                + "<DT><A HREF=\"https://a.example/?x=1&amp;y=2\" ADD_DATE=\"1\" ICON=\"data:x\">A &lt;b&gt; &quot;c&quot;</A>\n"
                + "</DL><p>\n<dt><a href=\"http://b.example/\">B</a>\n</DL><p>\n", "UTF-8");
        BookmarkFile read = new BookmarkFile(app, file());
        assertEquals(2, read.getBookmarks().size());
        assertEquals("https://a.example/?x=1&y=2", read.getBookmarkList().get(0).getUrl());
        assertEquals("A <b> \"c\"", read.getBookmarkList().get(0).getTitle());

        // An empty title is accepted. remove(1) then drops the lower-case B link, leaving A and
        // the new entry.
        read.addBookmark("", "http://c.example/");
        read.remove(1);
        read.save(app, file());
        // Reading the saved file back gives the same decoded text, so saving encodes whatever
        // reading decodes.
        List<Bookmark> again = new BookmarkFile(app, file()).getAllBookmarks();
        assertEquals(2, again.size());
        assertEquals("A <b> \"c\"", again.get(0).getTitle());
        assertEquals("https://a.example/?x=1&y=2", again.get(0).getUrl());
        assertEquals("", again.get(1).getTitle());
        assertEquals("http://c.example/", again.get(1).getUrl());
    }
}
