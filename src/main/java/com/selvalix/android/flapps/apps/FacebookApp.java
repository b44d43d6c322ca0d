/*
 * Hosts the Facebook mobile site in a floating window through FABrowser and keeps the WebView,
 * current URL and title in fields. getView builds the browser, but the WebView arrives later
 * through onWebViewReady, so webView stays null until then and every action that uses it checks
 * for null first. Page changes come in through onPageMessage, which updates the description and
 * the URL that createMainAppIntent forwards to the native app. The context menu maps item extras
 * 10 to 13 to back, forward, reload and open-in-app, and ClipboardMenu gets first claim on every
 * selection.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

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
import com.selvalix.android.flapps.common.VendorPromptDetector;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FacebookApp extends AppWindowBase implements BrowserCallbacks {

    private ClipboardMenu clipboardMenu = new ClipboardMenu();

    private String pageTitle = null;

    private View browserView = null;
    private WebView webView = null;
    private String pageUrl = null;

    @Override
    public String getCurrentDescription() {
        return pageTitle;
    }

    @Override
    public java.util.List<String> getBackButtonExtraActions() {
        // Each call builds a new one-element list holding "go_back".
        List<String> ret = new ArrayList<String>();
        ret.add("go_back");
        return ret;
    }

    @Override
    public void destroy() {
        // Clipboard state is cleared first, so this runs even when no browser view was ever built.
        clipboardMenu.clear();
        if (browserView != null) {
            try {
                // The WebView is looked up again from the inflated view and onPause is invoked
                // reflectively; any exception, including a missing view, is swallowed so destroy
                // never throws.
                WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (Exception e) {
            }
        }
    }

    public Intent createMainAppIntent() {
        String urlActual;

        // With no page reported yet, the home page is used.
        if (pageUrl == null) {
            urlActual = "https://www.facebook.com/";
        } else {
            urlActual = pageUrl;
        }

        String url = "fb://facewebmodal/f?href=" + URLEncoder.encode(urlActual);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu ret = new WindowMenu(getContext(), this);

        // The extra values 10 to 13 are the ids that processContextMenu matches on.
        ret.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10));
        ret.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11));
        ret.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12));
        if (VendorPromptDetector.isActivityAvailable(getContext(), createMainAppIntent())) {
            ret.addItem(new MenuItem2(6, getContext().getString(R.string.app_facebook_open_main_app)).setExtra(13));
        }

        clipboardMenu.addMenuItems(getContext(), ret, false);

        ret.buildItems(true);
        return ret;
    }

    @Override
    public void processContextMenu(MenuItem2 selectedItem) {
        // Browser extras are checked only when ClipboardMenu reports that it did not handle the
        // selection.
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
            // The window closes only after startActivity returns; if it throws, a warning is
            // logged and the window stays open.
            if (selectedItem.getExtra() == 13) {
                try {
                    getContext().startActivity(createMainAppIntent());
                    getWindow().close();
                } catch (Exception e) {
                    FaLog.warn("Cannot open intent.", e);
                }
            }
        }
    }

    @Override
    public View getView() {
        // The initializer runs once FABrowser has a WebView; until then the webView field is null.
        browserView = FABrowser.getBrowserView(getContext(), clipboardMenu, new WebViewInitializer() {
            @Override
            public void onWebViewReady(final WebView wv) {

                webView = wv;

                // Gives the clipboard actions the same WebView that the menu actions use.
                clipboardMenu.setWebView(wv);

                // Desktop browser user agent
                webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");
            }
        }, this, false, true, "http://m.facebook.com", this, "facebook");

        return browserView;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(300, 400, true);
    }

    @Override
    public boolean shouldHandle(Context context, String uri) {
        // Outgoing-link redirect URLs are handed to a new generic browser window through
        // FloatingService, with the URI as APPDATA, and false is returned for them; every other
        // URI returns true.
        if (uri.contains("facebook.com/l.php")) {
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
        // Stored as given, even when null, in which case createMainAppIntent falls back to the
        // home page.
        this.pageUrl = pageUrl;
        // A bare "Facebook" title, in any case and with surrounding spaces, becomes null because
        // it says nothing about the page; any other title is kept unchanged.
        if (pageTitle != null && pageTitle.trim().equalsIgnoreCase("facebook")) {
            this.pageTitle = null;
        } else {
            this.pageTitle = pageTitle;
        }
        // Called after every page message, whether or not the title actually changed.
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
        // Left-side button with a theme-resolved icon; its action steps the WebView back and does
        // nothing before the WebView exists.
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
