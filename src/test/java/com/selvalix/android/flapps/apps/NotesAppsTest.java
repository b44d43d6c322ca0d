/*
 * Tests the quick-note window, the notes list and the Note file format. The quick-note editor is a
 * WebView page, and the tests play that page's part. The window sends it javascript: URLs (store,
 * set, cut, paste), and the page answers through alert() messages prefixed INIT, CHANGE, STORE: or
 * CUT:, which the window's WebChromeClient handles. Note files live in the app's notes folder,
 * with "## Name:" and "## Page:" header lines and "## Page break" between pages.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.activities.QLShareText;
import com.selvalix.android.flapps.apps.support.Note;
import com.selvalix.android.flapps.common.StorageFiles;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Quick note (App24_Note with its page editor) and the notes list (App25_Notes). */
@RunWith(RobolectricTestRunner.class)
public class NotesAppsTest extends MiniAppTestBase {

    /** Sends an alert() of note.html to the window; true when the window itself confirmed it. */
    private static boolean alert(WebView editor, String message) {
        // A one-element array lets the anonymous receiver hand its result back.
        final boolean[] confirmed = { false };
        // onJsAlert returns whether the client handled the alert; the receiver sees true only if
        // the client called confirm() on the JsResult.
        boolean handled = shadowOf(editor).getWebChromeClient().onJsAlert(editor, "file:///android_asset/note/note.html", message,
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                        confirmed[0] = result.getResult();
                    }
                }));
        idle();
        return handled && confirmed[0];
    }

    /** Answers the editor's pending store('id') call the way note.html does, with the page text. */
    private static void editorStores(WebView editor, String text) {
        idle();
        // The window asks for the page text by loading javascript:store('<id>'). The id lies
        // between "store('" and the closing "')"; for example "javascript:store('7')" gives 7, and
        // the answer is "STORE:7:" followed by the text.
        String call = shadowOf(editor).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:store('"));
        alert(editor, "STORE:" + call.substring("javascript:store('".length(), call.length() - 2) + ":" + text);
    }

    private File note(String name, String text) throws Exception {
        File f = StorageFiles.getOrCreateAppFile(app, "notes", name);
        FileUtils.writeStringToFile(f, text, "UTF-8");
        return f;
    }

    @Test
    public void quickNoteAddsTurnsAndRemovesPagesAndSavesThem() throws Exception {
        App24_Note quick = (App24_Note) open("quicknote", null);
        View root = content(quick);
        WebView editor = (WebView) root.findViewById(R.id.app24_ww);
        TextView pager = (TextView) root.findViewById(R.id.app24_pager);

        // Adding a page first stores the current page's text, then shows a new empty page:
        // set(false, '') and "2 / 2".
        root.findViewById(R.id.app24_page_add).performClick();
        editorStores(editor, "milk\neggs");
        assertEquals("2 / 2", pager.getText().toString());
        assertEquals("javascript:set(false, '')", shadowOf(editor).getLastLoadedUrl());

        // Prev stores page 2's "bread" and shows page 1. The newline is escaped as \n inside the
        // JS string, and the file joins the pages with a blank line, "## Page break" and another
        // blank line.
        root.findViewById(R.id.app24_page_prev).performClick();
        editorStores(editor, "bread");
        assertEquals("1 / 2", pager.getText().toString());
        assertEquals("javascript:set(true, 'milk\\neggs')", shadowOf(editor).getLastLoadedUrl());
        assertEquals("milk\neggs\n\n## Page break\n\nbread", FileUtils.readFileToString(quick.getNoteFile(), "UTF-8"));

        // Removing page 1 leaves only "bread"; a second remove on the only remaining page keeps "1
        // / 1".
        root.findViewById(R.id.app24_page_remove).performClick();
        idle();
        assertEquals("1 / 1", pager.getText().toString());
        assertEquals("bread", FileUtils.readFileToString(quick.getNoteFile(), "UTF-8"));
        root.findViewById(R.id.app24_page_remove).performClick();
        assertEquals("1 / 1", pager.getText().toString());

        ((EditText) root.findViewById(R.id.app24_name)).setText("Shopping");
        // A name adds a "## Name:" header followed by a blank line, and the name becomes the
        // window's description.
        editorStores(editor, "bread");
        assertEquals("## Name: Shopping\n\nbread", FileUtils.readFileToString(quick.getNoteFile(), "UTF-8"));
        assertEquals("Shopping", quick.getCurrentDescription());

        pick(quick, app.getString(R.string.app_notes_share_all));
        // Share all stores the page first, then sends the whole note text to QLShareText.
        editorStores(editor, "bread and butter");
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(QLShareText.class.getName(), share.getComponent().getClassName());
        assertEquals("## Name: Shopping\n\nbread and butter", share.getStringExtra("text"));
    }

    @Test
    public void quickNoteOpensAnExistingNoteOnItsSavedPage() throws Exception {
        // The saved header "## Page: 2" opens the note on its second page; the page's text is sent
        // only after the editor reports INIT.
        File f = note("kept.txt", "## Name: Trip\n## Page: 2\n\nday one\n\n## Page break\n\nday two");
        App24_Note quick = (App24_Note) open("quicknote", f.getAbsolutePath());
        View root = content(quick);
        WebView editor = (WebView) root.findViewById(R.id.app24_ww);
        assertEquals("Trip", ((EditText) root.findViewById(R.id.app24_name)).getText().toString());
        assertEquals("2 / 2", ((TextView) root.findViewById(R.id.app24_pager)).getText().toString());
        assertTrue(alert(editor, "INIT"));
        assertEquals("javascript:set(true, 'day two')", shadowOf(editor).getLastLoadedUrl());
    }

    @Test
    public void quickNoteSavesWhatTheEditorStoresByItselfAfterAnEdit() throws Exception {
        App24_Note quick = (App24_Note) open("quicknote", null);
        WebView editor = (WebView) content(quick).findViewById(R.id.app24_ww);
        // The page saves on its own with the id "auto" after a CHANGE; the text goes to a new file
        // in the notes folder.
        assertTrue(alert(editor, "CHANGE"));
        assertTrue(alert(editor, "STORE:auto:first line\nsecond"));
        assertEquals("first line\nsecond", FileUtils.readFileToString(quick.getNoteFile(), "UTF-8"));
        assertEquals("notes", quick.getNoteFile().getParentFile().getName());
    }

    @Test
    public void quickNoteCutsAndPastesThroughTheEditor() {
        App24_Note quick = (App24_Note) open("quicknote", null);
        WebView editor = (WebView) content(quick).findViewById(R.id.app24_ww);
        pick(quick, app.getString(R.string.common_paste));
        // With nothing cut yet, paste only shows a toast.
        assertEquals(app.getString(R.string.common_clipboard_no_text), ShadowToast.getTextOfLatestToast());
        pick(quick, app.getString(R.string.common_cut));
        assertEquals("javascript:cut()", shadowOf(editor).getLastLoadedUrl());
        // The cut text comes back as a quoted, escaped string; paste sends it as a single-quoted
        // JS literal with the quote and newline escaped.
        assertTrue(alert(editor, "CUT:\"it's\\nhere\""));
        pick(quick, app.getString(R.string.common_paste));
        assertEquals("javascript:paste('it\\'s\\nhere')", shadowOf(editor).getLastLoadedUrl());
    }

    @Test
    public void notesListFiltersOpensAndDeletesNotes() throws Exception {
        File shopping = note("a.txt", "## Name: Shopping list\n\nmilk");
        File other = note("b.txt", "Call the plumber about the leaking kitchen tap tomorrow morning");
        // c.md is not counted, so the list shows only the two .txt notes.
        note("c.md", "not a note");

        AppWindowBase notes = open("notes", null);
        ListView list = (ListView) content(notes).findViewById(R.id.app28_list);
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) content(notes).findViewById(R.id.app28_filter)).setText("shop");
        // The filter "shop" matches the name "Shopping list" regardless of case, leaving one row.
        idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Shopping list", ((TextView) row.findViewById(R.id.app1_name2)).getText().toString());

        // Delete asks for confirmation; only Yes removes the file, and the other note stays.
        row.findViewById(R.id.app1_delete).performClick();
        idle();
        shown(R.id.appd_yes).performClick();
        idle();
        assertFalse(shopping.exists());
        assertTrue(other.exists());

        ((EditText) content(notes).findViewById(R.id.app28_filter)).setText("");
        idle();
        row = list.getAdapter().getView(0, null, list);
        // A note without a name is listed by a shortened start of its text.
        assertEquals("Call the plumber about the...", ((TextView) row.findViewById(R.id.app1_name2)).getText().toString());
        row.performClick();
        // Tapping a row sends its path as APPDATA to quicknote and closes the list.
        assertEquals(other.getAbsolutePath(), sentTo("quicknote").getStringExtra("APPDATA"));
        assertNull(openWindow("notes"));
    }

    @Test
    public void notesListStaysOpenWhenAskedAndAddsANote() {
        AppWindowBase notes = open("notes", null);
        // With keep-open selected, adding a note sends quicknote no APPDATA, and the list window
        // stays open.
        pick(notes, app.getString(R.string.app_notes_keep_open));
        pick(notes, app.getString(R.string.app_addnote));
        assertEquals(null, sentTo("quicknote").getStringExtra("APPDATA"));
        assertEquals(notes, openWindow("notes"));
    }

    @Test
    public void noteSplitsPagesKeepsThePageAndRewritesOnlyChangedText() throws Exception {
        // Header keys match regardless of case and values are trimmed. "## not a header" stays
        // page text, "## PAGE BREAK" splits pages and page text is trimmed. The page value 9
        // exceeds the two pages, so getPage() gives index 1, the last page.
        File f = note("rules.txt", "## name:  Plan \n## Page: 9\n\n## not a header\n\n## PAGE BREAK\n  b  \n");
        Note n = new Note(app, f);
        assertEquals("Plan", n.getName());
        assertEquals(Arrays.asList("## not a header", "b"), n.getPages());
        assertEquals(1, n.getPage());

        f.setLastModified(1000000000L);
        // The normalized text differs from the file, so save() rewrites it; the zero-based page 1
        // is written as "## Page: 2".
        assertTrue(n.save());
        assertEquals("## Name: Plan\n## Page: 2\n\n## not a header\n\n## Page break\n\nb", FileUtils.readFileToString(f, "UTF-8"));
        f.setLastModified(1000000000L);
        // A note loaded from already normalized text saves without writing, so the modification
        // time stays unchanged.
        assertTrue(new Note(app, f).save());
        assertEquals(1000000000L, f.lastModified());

        // A file that does not exist marks the note as failed to load.
        assertTrue(new Note(app, new File(f.getParent(), "missing.txt")).isLoadFailed());

        // A save that fails, as when storage is gone, is written by the next save.
        n.setName("Plan B");
        FileUtils.deleteDirectory(f.getParentFile());
        assertFalse(n.save());
        f.getParentFile().mkdirs();
        assertTrue(n.save());
        assertTrue(FileUtils.readFileToString(f, "UTF-8").startsWith("## Name: Plan B\n"));
    }
}
