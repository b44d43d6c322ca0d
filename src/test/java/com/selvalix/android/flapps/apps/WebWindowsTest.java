/*
 * Robolectric tests for the search windows and the web windows built on the shared browser view,
 * checking what each loads, how page titles become window descriptions, and where links and
 * searches are sent. A search is typed into the `InstantAutoComplete` field and submitted through
 * its editor action; the window then sends an intent whose "APPDATA" extra holds the target URL,
 * read back with `sentTo`. Web windows are driven by calling the shadowed `WebView`'s client and
 * chrome callbacks directly.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.common.HistoryStore;
import com.selvalix.android.flapps.common.InstantAutoComplete;
import com.valejo.floatwindows.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The search windows and the web windows built on the shared browser view. */
@RunWith(RobolectricTestRunner.class)
public class WebWindowsTest extends MiniAppTestBase {

    /**
     * Fills the search field and submits it the way the keyboard's search key would, then runs
     * queued work so the resulting intent has been sent.
     */
    private void search(AppWindowBase window, String what) {
        InstantAutoComplete field = (InstantAutoComplete) content(window).findViewById(R.id.app11_searchField);
        field.setText(what);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Every web window keeps its `WebView` under the same `browser_webView` id.
     */
    private WebView web(AppWindowBase window) {
        return (WebView) content(window).findViewById(R.id.browser_webView);
    }

    @Test
    public void googleSearchOpensTheResultsInTheBrowserAndKeepsHistory() {
        // History is stored under "search_google" with a limit of 50; an entry added here must
        // show in the window's history popup.
        new HistoryStore(app, "search_google", 50).add("older search");
        AppWindowBase google = open("google", null);
        InstantAutoComplete field = (InstantAutoComplete) content(google).findViewById(R.id.app11_searchField);
        content(google).findViewById(R.id.app11_history).performClick();
        idle();
        assertTrue(field.isPopupShowing());
        assertEquals("older search", field.getAdapter().getItem(0));
        // The query is form-encoded: spaces become '+' and '&' becomes %26, so the text stays one
        // parameter.
        search(google, "cats & dogs");
        assertEquals("https://www.google.com/search?q=cats+%26+dogs", sentTo("browser").getStringExtra("APPDATA"));
        // The new search goes first and the older one follows, so history is newest-first.
        assertEquals(Arrays.asList("cats & dogs", "older search"), new HistoryStore(app, "search_google", 50).getUrls());
        // After a search the search window closes.
        assertNull(openWindow("google"));
    }

    @Test
    public void wikipediaSearchOpensTheArticleWindow() {
        // Wikipedia searches go to the "browser_wikipedia" window, not the general browser.
        search(open("wikipedia", null), "Java");
        Intent intent = sentTo("browser_wikipedia");
        assertEquals("https://en.wikipedia.org/w/index.php?search=Java", intent.getStringExtra("APPDATA"));

        // Sending the same URL to "browser_wikipedia" opens the article window, found here under
        // the "wikipedia" id.
        send("browser_wikipedia", intent.getStringExtra("APPDATA"));
        AppWindowBase article = find("wikipedia");
        assertEquals("https://en.wikipedia.org/w/index.php?search=Java", loaded(content(article)));
        // A page title "Java - Wikipedia" becomes the description "Java", with the site suffix
        // removed.
        shadowOf(web(article)).getWebChromeClient().onReceivedTitle(web(article), "Java - Wikipedia");
        assertEquals("Java", article.getCurrentDescription());
        // A link to another site is not loaded here but forwarded to the general browser.
        shadowOf(web(article)).getWebViewClient().shouldOverrideUrlLoading(web(article), "http://example.com/");
        assertEquals("http://example.com/", sentTo("browser").getStringExtra("APPDATA"));
    }

    @Test
    public void facebookLoadsTheMobileSiteAndSendsOutgoingLinksToTheBrowser() {
        AppWindowBase facebook = open("facebook", null);
        assertEquals("http://m.facebook.com", loaded(content(facebook)));
        // The outgoing link is passed to the browser while the window itself still shows the
        // mobile site it first loaded.
        shadowOf(web(facebook)).getWebViewClient().shouldOverrideUrlLoading(web(facebook), "https://m.facebook.com/l.php?u=x");
        assertEquals("https://m.facebook.com/l.php?u=x", sentTo("browser").getStringExtra("APPDATA"));
        assertEquals("http://m.facebook.com", loaded(content(facebook)));
    }

    @Test
    public void twitterOpensItsPageInTheTwitterApp() {
        AppWindowBase twitter = open("twitter", null);
        assertEquals("https://mobile.twitter.com/session/new", loaded(content(twitter)));
        shadowOf(web(twitter)).getWebChromeClient().onReceivedTitle(web(twitter), "Twitter");
        // The page title arrives first; "open in the app" then sends a VIEW intent for the same
        // page with the "mobile." host prefix dropped.
        pick(twitter, app.getString(R.string.app_twitter_open_main_app));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://twitter.com/session/new", view.getDataString());
    }

    @Test
    public void googlePlusOpensItsPageExternally() {
        AppWindowBase plus = open("googleplus", null);
        assertEquals("https://plus.google.com/app/basic/stream", loaded(content(plus)));
        // As with Wikipedia, the part of the title after " - " is dropped, leaving "Stream".
        shadowOf(web(plus)).getWebChromeClient().onReceivedTitle(web(plus), "Stream - Google+");
        assertEquals("Stream", plus.getCurrentDescription());
        pick(plus, app.getString(R.string.app_googleplus_open_main_app));
        assertEquals("https://plus.google.com/app/basic/stream", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void translateLoadsItsPageAndReloadsFromTheMenu() {
        AppWindowBase translate = open("translate", null);
        assertEquals("https://translate.google.com/", loaded(content(translate)));
        pick(translate, app.getString(R.string.app_browser_reload));
        // The menu's reload calls `WebView.reload()` exactly once.
        assertEquals(1, shadowOf(web(translate)).getReloadInvocations());
    }

    @Test
    public void youtubeOpensOnlyVideosInTheYoutubeApp() {
        AppWindowBase youtube = open("youtube", null);
        assertEquals("http://youtube.com", loaded(content(youtube)));
        pick(youtube, app.getString(R.string.app_youtube_open_main_app));
        // Without a video page loaded, the command shows only a toast and starts nothing.
        assertEquals(app.getString(R.string.app_youtube_open_only_video), ShadowToast.getTextOfLatestToast());

        // The video id is taken from the "v" parameter even when other parameters come before and
        // after it, giving "abc12".
        web(youtube).loadUrl("http://www.youtube.com/watch?list=x&v=abc12&t=5");
        pick(youtube, app.getString(R.string.app_youtube_open_main_app));
        assertEquals("vnd.youtube:abc12", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
