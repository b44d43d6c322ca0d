/*
 * A floating window that shows either a browser page or a hosted app widget, chosen by whether the
 * launch descriptor is a URL. getView makes that choice: in URL mode it builds a browser view and
 * keeps the WebView handed back through an initializer callback, which the context menu and the
 * custom left button then use. In widget mode it creates a widget host and host view from the
 * descriptor's widget ids, styled from per-widget preferences. destroy pauses the WebView and
 * stops the widget host listening.
 */
package com.selvalix.android.flapps.apps;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.activities.widget.InterceptingHostView;
import com.selvalix.android.flapps.activities.widget.WidgetHost;
import com.selvalix.android.flapps.apps.browser.BrowserCallbacks;
import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.WebViewInitializer;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.HistoryAdapter;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

/**
 * Window that shows either a browser view or a hosted app widget.
 */
public class BrowserWidgetApp extends AppWindowBase implements BrowserCallbacks {

    private WebView webView = null;
    /**
     * Supplies the clipboard menu items, receives the WebView once it is ready, and is cleared in
     * destroy.
     */
    private ClipboardMenu browserHelper = new ClipboardMenu();

    /**
     * Set from onPageMessage; stays null until the first page message arrives.
     */
    private String currentDescription = null;

    @Override
    public String getCurrentDescription() {
        return currentDescription;
    }

    /**
     * Stored as menu item extras and matched against getExtra in processContextMenu.
     */
    private static final int MENU_BACK = 10;
    private static final int MENU_FORWARD = 11;
    private static final int MENU_RELOAD = 12;

    private AppDescriptor launchConfig = null;

    /**
     * Created only in widget mode by getView, so in URL mode it stays null.
     */
    private AppWidgetHost widgetHost = null;

    private InterceptingHostView hostView = null;

    public BrowserWidgetApp(AppDescriptor launchConfig) {
        this.launchConfig = launchConfig;
    }

    @Override
    public void destroy() {
        browserHelper.clear();

        if (browserView != null) {
            try {
                // This local shadows the field and is looked up again from the browser view.
                WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
                // Calls WebView.onPause by reflection; any failure, including a missing view, is
                // swallowed.
                java.lang.Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception ex) {
                // Do nothing.
            }
        }

        try {
            // In URL mode the host is null, and the resulting exception is absorbed by this catch.
            widgetHost.stopListening();
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);

        // Browser and clipboard items are added only in URL mode, so widget windows get only what
        // buildItems adds.
        if (launchConfig.isUrl()) {
            menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back))
                    .setExtra(MENU_BACK));
            menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward))
                    .setExtra(MENU_FORWARD));
            menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload))
                    .setExtra(MENU_RELOAD));
            browserHelper.addMenuItems(getContext(), menu, false);
        }

        menu.buildItems(true);
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 menuItem) {
        // The clipboard helper gets the first chance at the item, and if it handles it, the
        // browser actions are skipped.
        if (browserHelper.onMenuItemSelected(menuItem)) {

        } else {
            // Each browser action does nothing until onWebViewReady has stored the WebView.
            if (menuItem.getExtra() == MENU_BACK) {
                if (webView != null) {
                    webView.goBack();
                }
            }

            if (menuItem.getExtra() == MENU_FORWARD) {
                if (webView != null) {
                    webView.goForward();
                }
            }

            if (menuItem.getExtra() == MENU_RELOAD) {
                if (webView != null) {
                    webView.reload();
                }
            }
        }

    }

    /**
     * Set only in URL mode, and destroy uses it to find the WebView.
     */
    private View browserView = null;

    @Override
    public View getView() {
        if (launchConfig.isUrl()) {
            browserView = FABrowser.getBrowserView(getContext(), browserHelper,
                    new WebViewInitializer() {
                        @Override
                        public void onWebViewReady(WebView wv) {
                            // The field and the helper both get the same WebView here, and only
                            // here.
                            BrowserWidgetApp.this.webView = wv;
                            BrowserWidgetApp.this.browserHelper.setWebView(wv);
                        }
                    }, this, false, true, launchConfig.getUrl(), this, "widget");
            return browserView;
        } else {
            FileSharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
            // The keys join a fixed prefix with the widget key, so each widget keeps its own
            // background colour (white by default) and close-on-click flag (false by default).
            int backgroundColor = prefs.getInt("ALLAPPS_COLOR_" + launchConfig.getWidgetKey(), Color.WHITE);
            boolean closeByClick = prefs.getBoolean("ALLAPPS_CLOSE_BY_CLICK_" + launchConfig.getWidgetKey(), false);

            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(getContext());

            widgetHost = new WidgetHost(getContext(), launchConfig.getWidgetHostId());

            AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(launchConfig.getWidgetId());
            // The cast relies on WidgetHost.createView returning an InterceptingHostView.
            hostView = (InterceptingHostView)
                    widgetHost.createView(getContext(), launchConfig.getWidgetId(), info);
            hostView.setAppWidget(launchConfig.getWidgetId(), info);
            // Listening starts here and is stopped in destroy.
            widgetHost.startListening();

            hostView.setPadding(0, 0, 0, 0);
            hostView.setBackgroundColor(backgroundColor);
            hostView.configure(closeByClick, this);
            return hostView;
        }

    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(220, 220, true);
    }

    @Override
    public boolean shouldHandle(Context ctx, String url) {
        // Every URL is claimed by this window, whatever its value.
        return true;
    }

    @Override
    public void onPageMessage(String url, String data) {
        // The page URL becomes the window description, and the active-windows list is refreshed so
        // it shows the new description.
        currentDescription = url;

        ActiveWindowsApp.refresh(true);
    }

    @Override
    public void onDismiss() {
        getWindow().close();
    }

    @Override
    public void onHolderReady(HistoryAdapter holder) {}

    @Override
    public CustomPart getCustom1() {
        // Only URL windows get this button, which runs goBack when tapped. Widget windows get
        // null.
        if (launchConfig.isUrl()) {
            CustomPart part = new CustomPart();
            // The icon comes from the current theme's attribute, not from a fixed drawable.
            part.icon = ThemeUtils.resolveAttr(getContext(), R.attr.appIconLeft);
            part.action = new Callback() {
                @Override
                public void execute() {
                    if(BrowserWidgetApp.this.webView != null) {
                        BrowserWidgetApp.this.webView.goBack();
                    }
                }
            };
            return part;
        } else {
            return null;
        }
    }
}
