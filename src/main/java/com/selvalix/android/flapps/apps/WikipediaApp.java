/*
 * Shows Wikipedia pages in a floating window through the shared FABrowser view, starting at the
 * URL stored as the window's app data. Links whose URL lacks the Wikipedia domain are passed to
 * the browser app through FloatingService and are not loaded here. Each page title reported by the
 * page is stripped of its Wikipedia suffix and becomes the window description. The menu adds back,
 * forward, reload, clipboard items, sharing and opening in an external browser. The last two hand
 * the current URL to an activity and minimize the window.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.activities.QLOpenURL;
import com.selvalix.android.flapps.activities.QLShareURL;
import com.selvalix.android.flapps.apps.browser.BrowserCallbacks;
import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.WebViewInitializer;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.common.HistoryAdapter;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.List;

public class WikipediaApp extends AppWindowBase implements BrowserCallbacks {

    private View browserView = null;
    private WebView webView = null;
    private ClipboardMenu browserHelper = new ClipboardMenu();
    /**
     * Title shown as the window description. It is null until the first page message, and it is
     * reset to null when the title is just "Wikipedia".
     */
    private String pageTitle = null;

    @Override
    public List<String> getBackButtonExtraActions() {
        List<String> list=new ArrayList<String>();
        list.add("go_back");
        return list;
    }

    @Override
    public String getCurrentDescription() {
        return pageTitle;
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11));
        menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12));

        // Clipboard items sit between reload and share, and their extras are left to the helper to
        // interpret in processContextMenu.
        browserHelper.addMenuItems(getContext(), menu, false);

        menu.addItem(new MenuItem2(5, getContext().getString(R.string.common_share)).setExtra(13));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_open_in_browser)).setExtra(14));

        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        // The clipboard helper gets the item first. Extras 10 to 12 wait for webView, while 13 and
        // 14 read the WebView from browserView by id.
        if(!browserHelper.onMenuItemSelected(item)) {
            if (item.getExtra() == 10 && webView != null) {
                webView.goBack();
            }
            if (item.getExtra() == 11 && webView != null) {
                webView.goForward();
            }
            if (item.getExtra() == 12 && webView != null) {
                webView.reload();
            }
            if (item.getExtra() == 13) {
                Intent intent = new Intent(getContext(), QLShareURL.class);
                WebView wv = (WebView) browserView.findViewById(R.id.browser_webView);
                // NEW_TASK lets startActivity run from a context that is not an Activity. The
                // window is then minimized so the activity is visible.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("URL", wv.getUrl());
                getContext().startActivity(intent);

                getWindow().minimize();
            }
            if (item.getExtra() == 14) {
                Intent intent = new Intent(getContext(), QLOpenURL.class);
                WebView wv = (WebView) browserView.findViewById(R.id.browser_webView);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("URL", wv.getUrl());
                getContext().startActivity(intent);

                getWindow().minimize();
            }
        }
    }

    @Override
    public void destroy() {
	    browserHelper.clear();

        if(browserView != null) {
            try {
                WebView webView = (WebView)browserView.findViewById(R.id.browser_webView);

                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            }
            catch(Exception e) {
                // Nothing
            }
        }
    }

    @Override
    public View getView() {
	    // The start URL is the window's app data, so the page opened depends on what launched this
	    // window.
	    browserView = FABrowser.getBrowserView(
			    getContext(),
			    browserHelper,
			    new WebViewInitializer() {
				    @Override
				    public void onWebViewReady(WebView wv) {
					    webView = wv;
					    browserHelper.setWebView(wv);
				    }
			    },
                this,
			    false,
			    true,
			    getWindowSettings().appData,
			    this,
			    "wikipedia");

        return  browserView;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(300, 400, true);
    }

    @Override
    public boolean shouldHandle(Context context, String url) {
	    if(!url.contains("wikipedia.org")) {
		    // Not a Wikipedia URL, open it in the browser app instead
		    Intent intent = new Intent(context, FloatingService.class);
		    intent.putExtra("APPID", "browser");
		    intent.putExtra("APPDATA", url);
		    context.startService(intent);

		    return false;
	    }

	    return true;
    }

    @Override
    public void onPageMessage(String msg, String url) {
        // An exact "wikipedia", ignoring case and surrounding spaces, clears the title. The
        // description then shows nothing instead of the site name.
        if(msg!=null && msg.trim().equalsIgnoreCase("wikipedia")) {
            pageTitle = null;
        }
        else if(msg!=null && msg.trim().toLowerCase().endsWith("- wikipedia")) {
            // The suffix "- wikipedia" is 11 characters long. For example, "Java - Wikipedia" (16
            // characters) is cut to "Java " and then trimmed to "Java".
            pageTitle = msg.substring(0, msg.length()-11).trim();
        }
        else {
            pageTitle = msg;
        }

        // Refreshes the window list so the new title appears at once.
        ActiveWindowsApp.refresh(true);
    }

    @Override
    public void onDismiss() {
        // Dismissing minimizes the window rather than closing it, so the loaded page stays.
        getWindow().minimize();
    }

    @Override
    public void onHolderReady(HistoryAdapter adapter) {

    }

    @Override
    public CustomPart getCustom1() {
        CustomPart part = new CustomPart();
        part.icon = ThemeUtils.resolveAttribute(getContext(), R.attr.appIconLeft);
        // The left custom button steps back in the page history. It does nothing until
        // onWebViewReady has set webView.
        part.action = new Callback() {

            @Override
            public void execute() {
	             if(webView != null) {
                     webView.goBack();
	             }
            }
        };
        return part;
    }
}
