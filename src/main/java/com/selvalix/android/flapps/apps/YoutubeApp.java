/*
 * Shows YouTube in a floating browser built by FABrowser, starting at youtube.com, and can pass
 * the video on the current page to an external app. The WebView reaches this class through the
 * WebViewInitializer callback in getView, which also binds it to ClipboardMenu; until then the
 * toolbar back button and the menu actions do nothing. Menu items are told apart by their extra
 * values 10 to 13, after ClipboardMenu has had first chance at each selection. Page titles arrive
 * through onPageMessage and have the site suffix trimmed before they serve as the window
 * description.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.browser.FABrowser;
import com.selvalix.android.flapps.apps.browser.BrowserCallbacks;
import com.selvalix.android.flapps.apps.browser.WebViewInitializer;
import com.selvalix.android.flapps.apps.clipboard.ClipboardMenu;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.List;

public class YoutubeApp extends AppWindowBase implements BrowserCallbacks  {

    private WebView webView = null;
    private ClipboardMenu navigationHelper = new ClipboardMenu();
    private String title = null;
    private View rootView = null;

    @Override
    public List<String> getBackButtonExtraActions() {

        List<String> array = new ArrayList<String>();
        array.add("go_back");
        return array;

    }

    /**
     * Tries the vnd.youtube: scheme first; if starting it throws, for example when no app handles
     * that scheme, it opens the web watch URL instead, and if that also fails the outer catch
     * ignores it.
     */
    private void openVideo(String videoId) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("vnd.youtube:" + videoId));
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://www.youtube.com/watch?v=" + videoId));
            // FLAG_ACTIVITY_NEW_TASK lets the launch succeed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                getContext().startActivity(intent2);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Back button in the toolbar.
     */
    @Override
    public CustomPart getCustom1() {
        CustomPart p = new CustomPart();
        // The icon comes from the theme attribute appIconLeft; the action goes back in the WebView
        // and does nothing before the WebView is ready.
        p.icon = ThemeUtils.getAttributeResource(getContext(), R.attr.appIconLeft);
        p.action = new Callback() {
            @Override
            public void execute() {

                if (webView != null) {
                    webView.goBack();
                }

            }
        };
        return p;
    }

    @Override
    public String getCurrentDescription() {
        return title;
    }

    @Override
    public void destroy() {

        navigationHelper.clear();

        // Skipped when getView never ran; the WebView is found in the view tree and paused by
        // reflection, with any failure ignored.
        if (rootView != null) {
            try {
                WebView browser = (WebView)rootView.findViewById(R.id.browser_webView);
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browser, (Object[]) null);
            } catch (Exception e) {}
        }

    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);

        // Extras 10 to 13 are what processContextMenu matches on; it does not check the types.
        menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11));
        menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12));
        menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_youtube_open_main_app)).setExtra(13));

        navigationHelper.addMenuItems(getContext(), menu, false);

        menu.buildItems(true);

        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        if (!navigationHelper.onMenuItemSelected(item)) {

            if (item.getExtra() == 10 && webView != null) {
                webView.goBack();
            }

            if (item.getExtra() == 11 && webView != null) {
                webView.goForward();
            }

            if (item.getExtra() == 12 && webView != null) {
                webView.reload();
            }

            // Extracts the v parameter from the current URL: "?v=" is searched first, then "&v=",
            // and the id runs to the next & or to the end. ".../watch?v=abc123&t=10" gives
            // "abc123", and ".../watch?list=x&v=XYZ" gives "XYZ".
            if (item.getExtra() == 13 && webView != null) {

                String address = webView.getUrl();
                String videoId = null;
                if (address != null) {

                    int addressLength = 0;
                    int indexFirst = address.indexOf("?v=");
                    if (indexFirst == -1) {

                        indexFirst = address.indexOf("&v=");
                        if (indexFirst == -1) {

                        } else {
                            addressLength = 3; // for length of &v=
                        }
                    } else {
                        addressLength = 3; // for length of ?v=
                    }

                    if (indexFirst != -1) {

                        // For first &
                        int indexNext = address.indexOf("&", indexFirst + addressLength);
                        if (indexNext != -1) {

                            videoId = address.substring(
                                    indexFirst + addressLength, indexNext);

                        } else {

                            // If it is the only argument, directly take rest of the
                            // string.
                            videoId = address.substring(indexFirst + addressLength);

                        }

                        FaLog.info("Index: {}-{}", indexFirst + addressLength, indexNext);
                    }
                }

                FaLog.info("URL: {}, ID: *{}*", address, videoId);
                // A URL with no v parameter, or no URL at all, leaves videoId null and shows a
                // message instead of launching anything.
                if (videoId == null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.app_youtube_open_only_video),
                            Toast.LENGTH_LONG).show();
                } else {
                    openVideo(videoId);
                }

            }

        }

    }

    @Override
    public View getView() {

        // The WebView is delivered through the initializer callback, so webView stays null until
        // that callback runs.
        rootView = FABrowser.getBrowserView(getContext(), navigationHelper, new WebViewInitializer() {
            @Override
            public void onWebViewReady(WebView webView) {

                YoutubeApp.this.webView = webView;
                navigationHelper.setWebView(webView);

            }
        }, this, false, true, "http://youtube.com", this, "youtube");

        return rootView;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(220, 300, true);
    }

    @Override
    public boolean shouldHandle(Context context, String text) {
        // Accepts every text.
        return true;
    }

    @Override
    public void onPageMessage(String title, String url) {

        // A title that is just "YouTube" clears the description; one ending in "- youtube" in any
        // case loses its last nine characters, so "Cats - YouTube" becomes "Cats". The url is not
        // used.
        if (title != null && title.trim().equalsIgnoreCase("youtube")) {
            this.title = null;
        } else if (title != null && title.trim().toLowerCase().endsWith("- youtube")) {
            this.title = title.substring(0, title.length() - 9).trim();
        } else {
            this.title = title;
        }

        // Refreshes the active windows list, including when the description has just become null.
        ActiveWindowsApp.refresh(true);

    }

    @Override
    public void onDismiss() {
        // Dismissal minimizes the window instead of closing it, so the loaded page remains.
        getWindow().minimize();
    }

    /**
     * No history list is kept here, so the holder is ignored.
     */
    @Override
    public void onHolderReady(com.selvalix.android.flapps.common.HistoryAdapter context) {}
}
