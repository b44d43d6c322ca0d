/*
 * Shows the Twitter mobile site in a floating window through FABrowser, starting at the sign-in
 * page. The WebView arrives later through onWebViewReady, so webView stays null until then and the
 * back, forward and reload actions check it. onPageMessage records the current URL and a shortened
 * title; the URL feeds createAppIntent, which opens the same page through an ACTION_VIEW intent.
 * ClipboardMenu sees each context-menu selection before the browser extras 10 to 13 are matched.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.browser.BrowserCallbacks;
import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.WebViewInitializer;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.common.HistoryAdapter;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.List;

public class TwitterApp extends AppWindowBase implements BrowserCallbacks {

    private View browserView = null;
    private WebView webView = null;
    private ClipboardMenu clipboardMenu = new ClipboardMenu();
    private String pageTitle = null;
    private String pageUrl = null;

    @Override
    public java.util.List<String> getBackButtonExtraActions() {
        // Each call builds a new one-element list holding "go_back".
        List<String> ret = new ArrayList<String>();
        ret.add("go_back");
        return ret;
    }

    @Override
    public String getCurrentDescription() {
        return pageTitle;
    }

    @Override
    public void destroy() {
        // Clipboard state is cleared whether or not a browser view was built.
        clipboardMenu.clear();
        if (browserView != null) {
            try {
                // Looks the WebView up from the view and calls onPause reflectively; every
                // exception is swallowed.
                WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (Exception e) {
            }
        }
    }

    public Intent createAppIntent() {
        // Returns null until a page message has set pageUrl.
        if (pageUrl == null) {
            return null;
        } else {
            pageUrl = pageUrl.replace("https://mobile.twitter.com", "https://twitter.com");
            pageUrl = pageUrl.replace("https://www.twitter.com", "https://twitter.com");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            // NEW_TASK is required to start an activity from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu ret = new WindowMenu(getContext(), this);

        ret.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10));
        ret.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11));
        ret.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12));
        // Always added; whether an app can take the intent is only found out when startActivity
        // runs in processContextMenu.
        ret.addItem(new MenuItem2(6, getContext().getString(R.string.app_twitter_open_main_app)).setExtra(13));

        clipboardMenu.addMenuItems(getContext(), ret, false);

        ret.buildItems(true);
        return ret;
    }

    @Override
    public void processContextMenu(MenuItem2 selectedItem) {
        // Browser extras run only when ClipboardMenu returns false for the selection.
        if (!clipboardMenu.onMenuItemSelected(selectedItem)) {
            if (selectedItem.getExtra() == 10 && webView != null) {
                webView.goBack();
            }
            if (selectedItem.getExtra() == 11 && webView != null) {
                webView.goForward();
            }
            if (selectedItem.getExtra() == 12 && webView != null) {
                webView.reload();
            }
            if (selectedItem.getExtra() == 13) {
                try {
                    // Before any page message the intent is null; any exception from the start
                    // shows a short toast and leaves the window open, and the window closes only
                    // after a successful start.
                    getContext().startActivity(createAppIntent());
                    getWindow().close();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Cannot open Twitter app.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public View getView() {
        // webView is assigned when FABrowser calls back, and the clipboard menu receives the same
        // instance.
        browserView = FABrowser.getBrowserView(getContext(), clipboardMenu, new WebViewInitializer() {
            @Override
            public void onWebViewReady(final WebView wv) {

                webView = wv;

                clipboardMenu.setWebView(wv);

            }
        }, this, false, true, "https://mobile.twitter.com/session/new", this, "twitter");

        return browserView;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(300, 400, true);
    }

    @Override
    public boolean shouldHandle(Context context, String uri) {
        // t.co short links are opened in a new generic browser window through FloatingService and
        // false is returned; every other URI returns true.
        if (uri.contains("t.co/")) {
            Intent intent = new Intent(context, FloatingService.class);
            intent.putExtra("APPID", "browser");
            intent.putExtra("APPDATA", uri);
            context.startService(intent);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onPageMessage(String pageTitle, String pageUrl) {
        this.pageUrl = pageUrl;
        // A bare "Twitter" title becomes null, and a title ending in an en dash plus " Twitter"
        // loses those 9 characters, so "Some post – Twitter" gives "Some post".
        if (pageTitle != null && pageTitle.trim().equalsIgnoreCase("twitter")) {
            this.pageTitle = null;
        } else if (pageTitle != null && pageTitle.trim().toLowerCase().endsWith("\u2013 twitter")) {
            this.pageTitle = pageTitle.substring(0, pageTitle.length() - 9).trim();
        } else {
            this.pageTitle = pageTitle;
        }
        // Called after every page message, whether or not the title changed.
        ActiveWindowsApp.refresh(true);
    }

    @Override
    public void onDismiss() {
        getWindow().close();
    }

    @Override
    public void onHolderReady(HistoryAdapter historyAdapter) {

    }

    @Override
    public CustomPart getCustom1() {
        CustomPart ret = new CustomPart();
        // Theme-resolved left icon whose action goes back in the WebView and does nothing before
        // it exists.
        ret.icon = ThemeUtils.resolveIcon(getContext(), R.attr.appIconLeft);
        ret.action = new Callback() {
            @Override
            public void execute() {
                if (webView != null) {
                    webView.goBack();
                }
            }
        };
        return ret;
    }
}
