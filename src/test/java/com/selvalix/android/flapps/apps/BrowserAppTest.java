/*
 * Opens the browser window through MiniAppTestBase and drives it through its URL field, its menu
 * entries and the WebView callbacks exposed by Robolectric's shadow. The tests check loaded URLs,
 * stored history, preferences, clipboard text and sent intents. Page events such as titles,
 * alerts, confirms, prompts, long presses and downloads are raised by calling the registered
 * WebChromeClient or listeners directly. The looper is then idled so that the floating dialogs
 * those events open can be found with shown. HistoryStore and FileSharedPreferences are read
 * directly to check what the window persisted.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.activities.QLOpenURL;
import com.selvalix.android.flapps.activities.QLShareURL;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.HistoryStore;
import com.selvalix.android.flapps.common.InstantAutoComplete;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowserAppTest extends MiniAppTestBase {

    /**
     * Types into the URL field and fires the IME Go action, as the keyboard would, then returns
     * what the WebView was last asked to load.
     */
    private String go(View root, String typed) {
        InstantAutoComplete field = (InstantAutoComplete) root.findViewById(R.id.browser_urlField);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return loaded(root);
    }

    @Test
    public void opensAppDataUrlAndKeepsItAsHomepage() {
        View root = content(open("browser", "http://example.com/"));
        assertEquals("http://example.com/", loaded(root));

        // Setting the homepage stores the current URL under BROWSER_HOMEPAGE in the General file.
        // The "-" default would show if nothing had been written.
        pick(find("browser"), app.getString(R.string.app_browser_set_as_homepage));
        assertEquals("http://example.com/", FileSharedPreferences.getInstance(app, "General").getString("BROWSER_HOMEPAGE", "-"));

        ActiveWindowsApp.closeAll();
        // After all windows are closed, opening the browser without APPDATA loads the stored
        // homepage.
        assertEquals("http://example.com/", loaded(content(open("browser", null))));
    }

    @Test
    public void urlFieldKeepsSchemesAddsHttpToNamesAndSearchesWords() {
        View root = content(open("browser", null));
        assertEquals("ftp://host/file", go(root, "ftp://host/file"));
        assertEquals("http://example.org", go(root, "example.org"));
        assertEquals("https://www.google.com/search?q=cats", go(root, "cats"));
        assertEquals("https://www.google.com/search?q=two+words.txt", go(root, "two words.txt"));
    }

    @Test
    public void pageTitleGoesToHistoryWhichTheHistoryDialogListsOpensAndDeletes() {
        AppWindowBase browser = open("browser", "http://example.com/a");
        WebView web = (WebView) content(browser).findViewById(R.id.browser_webView);
        // Receiving a page title adds the current URL to the browser history, which is read here
        // with a limit of 200.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page A");
        assertEquals(Arrays.asList("http://example.com/a"), new HistoryStore(app, "browser", 200).getUrls());

        // Page b is loaded first, so that picking the history entry visibly returns the window to
        // page a.
        web.loadUrl("http://example.com/b");
        pick(browser, app.getString(R.string.app_browser_history));
        ListView list = (ListView) shown(R.id.appd_list);
        // Row 0 is page a, the only history entry, and clicking it loads that page.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals("http://example.com/a", loaded(content(browser)));

        pick(browser, app.getString(R.string.app_browser_history));
        list = (ListView) shown(R.id.appd_list);
        View row = list.getAdapter().getView(0, null, list);
        // Deleting the only row leaves the history empty.
        row.findViewById(R.id.app1_delete).performClick();
        assertTrue(new HistoryStore(app, "browser", 200).getUrls().isEmpty());
    }

    @Test
    public void selectElementOpensAFloatingListAndPicksTheOption() {
        View root = content(open("browser", "http://example.com/"));
        WebView web = (WebView) root.findViewById(R.id.browser_webView);
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) { }
        });
        // An alert message starting with LWISELECT is handled as a select list rather than shown
        // as an alert, and the list built from it must have four rows.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://example.com/",
                "LWISELECT~~~SS:~:GS:Fruit:|:null:~:I:0:|:Apple:|:null:~:I:1:|:Pear:|:true:~:GE:~:I:2:|:Plum:|:null:~:SE:~:", result);
        idle();
        ListView list = (ListView) shown(R.id.appd_list);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2); // Pear is disabled
        // The URL is unchanged, so clicking the disabled row loaded no selection script.
        assertEquals("http://example.com/", loaded(root));
        // Row 3 gives selectedIndex 2, so list rows and option indexes differ here.
        list.performItemClick(null, 3, 3);
        assertTrue(loaded(root).startsWith("javascript:window.globalCaller.selectedIndex=2;"));
    }

    @Test
    public void historyKeepsTheNewestEntriesOnceEach() {
        // With a limit of 3, adding a, b, c, d and then b again moves b to the front and drops a,
        // which leaves b, d, c with the newest first.
        HistoryStore store = new HistoryStore(app, "limits", 3);
        for (String url : new String[] {"a", "b", "c", "d", "b"}) store.add(url);
        // The list is read through a fresh HistoryStore, which shows the entries were persisted.
        assertEquals(Arrays.asList("b", "d", "c"), new HistoryStore(app, "limits", 3).getUrls());
    }

    @Test
    public void windowOpenGetsANewBrowserWindow() {
        AppWindowBase first = open("browser", "http://example.com/");
        WebView web = (WebView) content(first).findViewById(R.id.browser_webView);
        // The transport goes into the message object, and the chrome client must fill it with the
        // new window's WebView.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        // The arguments are isDialog false and isUserGesture true.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg);
        idle();
        AppWindowBase second = find("browser");
        assertNotSame(first, second);
        // The WebView handed back through the transport must be the one owned by the new browser
        // window.
        assertSame(((BrowserApp) second).getWebView(), transport.getWebView());
    }

    @Test
    public void clearDataEmptiesTheHistory() {
        AppWindowBase browser = open("browser", "http://example.com/a");
        WebView web = (WebView) content(browser).findViewById(R.id.browser_webView);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page A");
        // Clearing the cache also empties the stored history.
        pick(browser, app.getString(R.string.app_browser_clear_cache));
        assertTrue(new HistoryStore(app, "browser", 200).getUrls().isEmpty());
    }

    @Test
    public void longPressOnALinkOpensItInANewWindowOrCopiesIt() {
        View root = content(open("browser", "http://example.com/"));
        WebView web = (WebView) root.findViewById(R.id.browser_webView);
        // A hit test result of SRC_ANCHOR_TYPE makes the long press act on that link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.com/next"));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        idle();
        ListView list = (ListView) shown(R.id.appd_list);
        // Row 1 copies the link to the clipboard. Row 0, used below, opens it in a new browser
        // window.
        list.getAdapter().getView(1, null, list).performClick();
        idle();
        assertEquals("http://example.com/next", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        shadowOf(web).getOnLongClickListener().onLongClick(web);
        idle();
        list = (ListView) shown(R.id.appd_list);
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals("http://example.com/next", sentTo("browser").getStringExtra("APPDATA"));
    }

    @Test
    public void downloadsGoToTheDownloadManager() {
        View root = content(open("browser", "http://example.com/"));
        WebView web = (WebView) root.findViewById(R.id.browser_webView);
        // The download listener hands the URL to DownloadManager, and the destination keeps the
        // URL's last path segment as its file name.
        shadowOf(web).getDownloadListener().onDownloadStart("http://example.com/files/report.pdf", "agent", null, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals(Uri.parse("http://example.com/files/report.pdf"), request.getUri());
        assertTrue(request.getDestination().toString().endsWith("/report.pdf"));
    }

    @Test
    public void pageConfirmAndPromptAreAnsweredFromFloatingDialogs() {
        View root = content(open("browser", "http://example.com/"));
        WebView web = (WebView) root.findViewById(R.id.browser_webView);
        // A one-slot array lets the anonymous receivers report their result back to the test.
        final String[] answer = { null };
        shadowOf(web).getWebChromeClient().onJsConfirm(web, "http://example.com/", "Sure?", new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                // Only the first completion is recorded, so a later call cannot overwrite the
                // confirm answer.
                if (answer[0] == null) answer[0] = String.valueOf(r.getResult());
            }
        }));
        idle();
        shown(R.id.appd_yes).performClick();
        idle();
        assertEquals("true", answer[0]);

        final JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                answer[0] = ((JsPromptResult) r).getStringResult();
            }
        });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, "http://example.com/", "Your name?", "", result);
        idle();
        // The prompt message is shown as the text field's hint.
        assertEquals("Your name?", ((EditText) shown(R.id.appd_text)).getHint().toString());
        ((EditText) shown(R.id.appd_text)).setText("Ada");
        shown(R.id.appd_ok).performClick();
        idle();
        assertEquals("Ada", answer[0]);
    }

    @Test
    public void menuSharesOpensExternallyGoesBackReloadsAndTogglesBarZoomAndDesktopMode() {
        AppWindowBase browser = open("browser", "http://example.com/");
        View root = content(browser);
        WebView web = (WebView) root.findViewById(R.id.browser_webView);
        // Sharing starts QLShareURL with the URL and minimizes the browser window.
        pick(browser, app.getString(R.string.common_share));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(QLShareURL.class.getName(), share.getComponent().getClassName());
        assertEquals("http://example.com/", share.getStringExtra("URL"));
        assertTrue(browser.getWindow().minimized);
        pick(browser, app.getString(R.string.app_browser_open_in_browser));
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(QLOpenURL.class.getName(), external.getComponent().getClassName());
        assertEquals("http://example.com/", external.getStringExtra("URL"));

        // canGoBack is set to true so that the back entry has a page to go back to.
        shadowOf(web).setCanGoBack(true);
        pick(browser, app.getString(R.string.app_browser_back));
        pick(browser, app.getString(R.string.app_browser_reload));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        pick(browser, app.getString(R.string.app_browser_hide_url_panel));
        assertEquals(View.GONE, root.findViewById(R.id.browser_header).getVisibility());
        // The zoom entry starts enabled, so a single pick turns zoom support off.
        pick(browser, app.getString(R.string.app_browser_zoom_enabled));
        assertFalse(web.getSettings().supportZoom());
        // Desktop mode switches to a user agent containing X11, and picking it a second time
        // switches back.
        pick(browser, app.getString(R.string.app_browser_identify_as_desktop));
        assertTrue(web.getSettings().getUserAgentString().contains("X11"));
        pick(browser, app.getString(R.string.app_browser_identify_as_desktop));
        assertFalse(web.getSettings().getUserAgentString().contains("X11"));
    }

    @Test
    public void copyTakesTheSelectionThatThePageReports() {
        AppWindowBase browser = open("browser", "http://example.com/");
        WebView web = (WebView) content(browser).findViewById(R.id.browser_webView);
        pick(browser, app.getString(R.string.common_copy));
        // Copy loads a script that reports the page's selection back through an alert prefixed
        // with BCTC:.
        assertEquals("javascript:alert('BCTC:' + window.getSelection().toString());", loaded(content(browser)));
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) { }
        });
        // A selection made only of spaces counts as no selection and shows a toast.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://example.com/", "BCTC:   ", result);
        assertEquals(app.getString(R.string.common_no_text_selected), ShadowToast.getTextOfLatestToast());
        // The reported text is a quoted string with \n escapes, and it is unquoted and unescaped
        // before copying, which gives two real lines.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "http://example.com/", "BCTC:\"two\\nlines\"", result);
        assertEquals("two\nlines", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }
}
