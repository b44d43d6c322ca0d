/*
 * Shows a translation web page in a floating window through the shared FABrowser view. The WebView
 * arrives later through a callback, which stores it and hands it to the clipboard helper. Menu
 * actions, the left custom button and the back-button extra act on the WebView only once that
 * callback has run. Every URL is kept inside this window. On destroy, the page is paused.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.selvalix.android.flapps.AppWindowBase;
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

public class TranslateApp extends AppWindowBase implements BrowserCallbacks {

    private WebView webView = null;
    private ClipboardMenu browserHelper = new ClipboardMenu();
    private View browserView = null;

    @Override
    public List<String> getBackButtonExtraActions() {
        List<String> list=new ArrayList<String>();
        list.add("go_back");
        return list;
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11));
        menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12));

        browserHelper.addMenuItems(getContext(), menu, false);

        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {
        // The clipboard helper gets the item first. Only items it reports as unhandled reach
        // extras 10 to 12 from getContextMenu. Each of those needs webView, which is non-null only
        // after onWebViewReady.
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
        }
    }

    @Override
    public void destroy() {
	    browserHelper.clear();

        if(browserView != null) {
            try {
                // The WebView is found in the inflated view by id instead of through the field,
                // and its onPause is called by reflection. Any failure there is swallowed, so
                // destroy always finishes.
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
        // The WebView is delivered later through onWebViewReady. That callback stores it for the
        // menu and back actions and passes it to the clipboard helper, so clipboard items act on
        // this page.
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
			    "https://translate.google.com/",
			    this,
			    "translate");

        return  browserView;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(300, 400, true);
    }

    @Override
    public boolean shouldHandle(Context context, String url) {
        // Returning true for every URL keeps all followed links in this window instead of handing
        // them to another app.
        return true;
    }

    @Override
    public void onPageMessage(String msg, String url) {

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
        // The left custom button steps back in the page history. It does nothing until the WebView
        // exists.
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
