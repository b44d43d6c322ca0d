/*
 * Hosts a floating web browser whose page view comes from FABrowser, with this class acting as the
 * BrowserCallbacks that receive page titles and URLs. getView must run before getContextMenu or
 * onPageMessage, because it creates the HistoryStore both use and binds the WebView that most menu
 * actions act on. Each page message updates the window title, records the URL in history, and
 * refreshes both the history menu item and any history list registered through onHolderReady. The
 * context menu first offers each selected item to ClipboardMenu, then dispatches the rest on the
 * item type and, for the shared types 6 and 7, on the extra value.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.activities.QLOpenURL;
import com.selvalix.android.flapps.activities.QLShareURL;
import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.BrowserCallbacks;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.apps.dialogs.FilteredListDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.List;

public class BrowserApp extends AppWindowBase implements BrowserCallbacks {

    private String title = null;
    private View rootView = null;

    /**
     * Toggle states shown as check marks in the menu; processContextMenu updates them and applies
     * each change directly to the WebView or header.
     */
    private boolean desktopMode = false;
    private boolean zoomEnabled = true;
    private boolean hideUrlPanel = false;
    private WebView webView = null;

    private ClipboardMenu navigationHelper = new ClipboardMenu();

    /**
     * Created in getView and null until then; getContextMenu and onPageMessage dereference it.
     */
    private com.selvalix.android.flapps.common.HistoryStore historyManager = null;
    /**
     * Kept so refreshHistoryMenu can enable or disable the history entry after the menu is built;
     * null before the first menu.
     */
    private com.selvalix.android.flapps.MenuItem2 historyItem = null;
    /**
     * History list registered through onHolderReady and reloaded after each history change.
     */
    private com.selvalix.android.flapps.common.HistoryAdapter loadListener = null;

    /**
     * When false, getView ignores the saved homepage; it only takes effect if set before getView.
     */
    private boolean useHomepage = true;


    @Override
    public String getCurrentDescription() {
        return title;
    }

    /**
     * Disables the history entry while the store is empty. The list reload is posted to rootView,
     * so it runs later on that view's UI thread instead of inline.
     */
    private void refreshHistoryMenu() {
        if (historyItem != null) {
            historyItem.setDisabled(historyManager.getEntries().size() <= 0);
        }

        if (loadListener != null) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    loadListener.reloadHistory();
                }
            });
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);

        // Type 20 with extra 0 opens the history dialog; the entry starts disabled when no history
        // exists.
        historyItem = new MenuItem2(20, getContext().getString(R.string.app_browser_history))
                .setExtra(0)
                .setDisabled(historyManager.getEntries().size() <= 0);

        // Back, reload and share have their own types, while forward, bookmarks, homepage and
        // open-in-browser share type 6 and are told apart by extra 3, 1, 2 and 0.
        menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(0));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(3));
        menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(0));
        menu.addItem(historyItem);

        navigationHelper.addMenuItems(getContext(), menu, false);

        menu.addItem(new MenuItem2(5, getContext().getString(R.string.common_share)));

        menu.addItem(new MenuItem2(9, getContext().getString(R.string.app_browser_add_as_bookmark)));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_bookmarks)).setExtra(1));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_set_as_homepage)).setExtra(2));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_open_in_browser)).setExtra(0));

        menu.addItem(new MenuItem2(11, getContext().getString(R.string.app_browser_clear_cache)).setExtra(0));

        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_browser_hide_url_panel)).setExtra(2).setChecked(hideUrlPanel));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_browser_zoom_enabled)).setExtra(1).setChecked(zoomEnabled));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_browser_identify_as_desktop)).setExtra(0).setChecked(desktopMode));

        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        // Selections that ClipboardMenu handles stop here; the checks below are independent ifs,
        // each acting only for its own type and extra.
        if (!navigationHelper.onMenuItemSelected(item)) {

            if (item.getType() == 20 && item.getExtra() == 0) {

                // The dialog lists entries from historyManager; a non-null result is turned into a
                // URL with toString and loaded in the WebView.
                FilteredListDialog dlg = new FilteredListDialog(getContext(), this, historyManager, 0);
                dlg.setMessage(getContext().getString(R.string.app_browser_history));
                dlg.setCallback(new ResultListener() {
                    @Override
                    public void onResult(Object results) {

                        if (results != null) {
                            WebView w = (WebView) rootView.findViewById(R.id.browser_webView);
                            w.loadUrl(results.toString());
                        }

                    }
                });
                dlg.showDialog();

            }

            if (item.getType() == 5) {
                // Sharing URL

                Intent intent = new Intent(getContext(), QLShareURL.class);
                WebView w = (WebView) rootView.findViewById(R.id.browser_webView);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("URL", w.getUrl());
                getContext().startActivity(intent);

                getWindow().minimize();

            }

            if (item.getType() == 6) {

                // Open in browser
                if (item.getExtra() == 0) {

                    Intent intent = new Intent(getContext(), QLOpenURL.class);
                    WebView w = (WebView) rootView.findViewById(R.id.browser_webView);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("URL", w.getUrl());
                    getContext().startActivity(intent);

                    getWindow().minimize();
                }

                // Open bookmarks
                if (item.getExtra() == 1) {

                    Intent intent = new Intent(getContext(), FloatingService.class);
                    intent.putExtra("APPID", "bookmarks");
                    getContext().startService(intent);

                }

                // Set as homepage
                if (item.getExtra() == 2 && webView != null) {

                    SharedPreferences.Editor editor = FileSharedPreferences.getInstance(getContext(), "General")
                            .edit();
                    // Stores the current URL; getView later reads it as the start page for windows
                    // that have no URL of their own.
                    editor.putString("BROWSER_HOMEPAGE", webView.getUrl());
                    editor.commit();

                }

                // Forward
                if (item.getExtra() == 3 && webView != null) {
                    webView.goForward();
                }

            }

            if (item.getType() == 14 && webView != null) {
                webView.goBack();
            }

            if (item.getType() == 15 && webView != null) {
                webView.reload();
            }

            if (item.getType() == 9) {

                BookmarksApp.showAddDialog(getContext(), webView.getTitle(), webView.getUrl(), this);

            }

            if (item.getType() == 11 && webView != null) {
                // removeAllCookie clears every cookie, which all WebViews in the app share;
                // clearCache(true) also removes the cached disk files.
                CookieSyncManager.createInstance(getContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();

                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(true);
                webView.clearSslPreferences();

                // The app's own history is cleared too, and refreshHistoryMenu then disables the
                // history entry.
                historyManager.clear();
                refreshHistoryMenu();
            }

            if (item.getType() == 1111) {
                webView.goForward();
            }

            if (item.getType() == 7) {

                // Desktop User-Agent
                if (item.getExtra() == 0) try {
                    desktopMode = item.isChecked();
                    WebView w = (WebView) rootView.findViewById(R.id.browser_webView);
                    // An empty user agent string makes the WebView use its default; reload applies
                    // the change to the current page. Any failure is ignored, with desktopMode
                    // already updated.
                    if (item.isChecked()) {
                        w.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");
                    } else {
                        w.getSettings().setUserAgentString("");
                    }
                    w.reload();
                } catch (Exception e) {

                }

                // Enable zoom
                if (item.getExtra() == 1) {

                    zoomEnabled = item.isChecked();

                    WebView w = (WebView) rootView.findViewById(R.id.browser_webView);
                    if (zoomEnabled) {
                        w.getSettings().setSupportZoom(true);
                    } else {
                        w.getSettings().setSupportZoom(false);
                    }

                }

                // Hide URL panel
                if (item.getExtra() == 2) {

                    // Only hides or shows the header view; the loaded page is not touched.
                    hideUrlPanel = item.isChecked();

                    if (hideUrlPanel) {
                        rootView.findViewById(R.id.browser_header).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.browser_header).setVisibility(View.VISIBLE);
                    }

                }


            }

        }

    }

    @Override
    public void destroy() {

        navigationHelper.clear();

        try {
            // WebView.onPause is invoked by reflection; any exception, including the one raised
            // when webView is null, is swallowed.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {}

        try {
            webView = null;
        } catch (Exception e) {}

    }

    public void setUseHomepage(boolean useHomepage) {
        this.useHomepage = useHomepage;
    }

    @Override
    public View getView() {

        // History is kept under the name "browser"; a new store is created on each getView call.
        historyManager = new com.selvalix.android.flapps.common.HistoryStore(getContext(), "browser", 200);

        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        // The default "-" means no homepage has been saved.
        String homePage = prefs.getString("BROWSER_HOMEPAGE", "-");

        String initialPage = getWindowSettings().url;
        // A URL from the window settings always wins; the homepage is used only when none was
        // given, useHomepage is true and a homepage was saved, otherwise initialPage is passed on
        // as null.
        if (useHomepage && homePage != null && !homePage.equals("-") && initialPage == null) {
            initialPage = homePage;
        }

        rootView = FABrowser.getBrowserView(getContext(), navigationHelper, this, true, true, initialPage, this, "browser");
        webView = (WebView) rootView.findViewById(R.id.browser_webView);
        // Binds the WebView to ClipboardMenu, which exists from construction but has no WebView
        // until here.
        navigationHelper.setWebView(webView);

        return rootView;
    }

    @Override
    public List<String> getBackButtonExtraActions() {

        // Declares one extra back-button action, "go_back".
        List<String> array = new ArrayList<String>();
        array.add("go_back");
        return array;

    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(250, 300, true);
    }

    @Override
    public boolean shouldHandle(Context context, String text) {
        // Any text containing "about:blank" is declined; all other text, including an empty
        // string, is accepted.
        return !text.contains("about:blank");
    }

    @Override
    public void onPageMessage(String title, String url) {

        // Updates the window title and refreshes the active windows list; getCurrentDescription
        // returns this same title.
        this.title = title;
        getWindow().setTitle(title);
        ActiveWindowsApp.refresh(true);

        // A null URL updates only the title; otherwise the page is added to history under its
        // title.
        if (url != null) {
            this.historyManager.add(url, title);
            refreshHistoryMenu();
        }

    }

    @Override
    public void onDismiss() {
        // Dismissal minimizes the window instead of closing it, so the loaded page remains.
        getWindow().minimize();
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onHolderReady(com.selvalix.android.flapps.common.HistoryAdapter context) {
        // Stored so refreshHistoryMenu can reload this list after each history change.
        this.loadListener = context;
    }

}
