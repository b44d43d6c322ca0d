/*
 * Shows a social network's basic web stream inside a floating window by building the shared
 * browser view with a fixed start page. onPageMessage records the current URL and a shortened page
 * title, which is reported as the window's description in actives lists. The context menu offers
 * navigation and opening the current page outside the window. ClipboardMenu is given the WebView
 * once it is ready and gets the first chance at each menu selection. Links to other hosts are sent
 * to the floating service for the "browser" app.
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

public class GooglePlusApp extends AppWindowBase implements BrowserCallbacks {

	private View rootView = null;
	private WebView webView = null;
	/**
	 * Receives the WebView in onWebViewReady and adds and handles its own menu items.
	 */
	private ClipboardMenu browserController = new ClipboardMenu();
	private String pageTitle = null;
	private String pageUrl = null;


	@Override
	public String getCurrentDescription() {
		// This is null on the site's home page because onPageMessage clears that title.
		return pageTitle;
	}
	/**
	 * Extra actions for the BACK button.
	 */
	@Override
	public List<String> getBackButtonExtraActions() {
		List<String> l = new ArrayList<String>();
		l.add("go_back");
		return l;
	}


	@Override
	public void destroy() {
		browserController.clear();

		if (rootView != null)
			try {
				WebView webView = ((WebView)(rootView.findViewById(R.id.browser_webView)));
				// Pauses the WebView through reflection; any failure is ignored.
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			} catch (Exception e) {
			}
	}

	public Intent createBrowserIntent() {
		// Uses the URL from the last page message.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
	}

	@Override
	public WindowMenu getContextMenu() {

		final WindowMenu menu = new WindowMenu(getContext(), this);

		menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_browser_back)).setExtra(10)); // Back
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_browser_forward)).setExtra(11)); // Forward
		menu.addItem(new MenuItem2(15, getContext().getString(R.string.app_browser_reload)).setExtra(12)); // Reload
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_googleplus_open_main_app)).setExtra(13)); // Open Google+ app



		browserController.addMenuItems(getContext(), menu, false);

		menu.buildItems(true);		

		return menu;
	}

	@Override
	public void processContextMenu(MenuItem2 item) {
		// Selections that the clipboard controller handles skip the items below.
		if (browserController.onMenuItemSelected(item)) return;

		if (item.getExtra() == 10 && webView != null)
			webView.goBack();

		if (item.getExtra() == 11 && webView != null)
			webView.goForward();

		if (item.getExtra() == 12 && webView != null)
			webView.reload();

		if (item.getExtra() == 13)
			try {
				getContext().startActivity(createBrowserIntent());
				// The window is minimized only after the activity starts; a failure shows a toast
				// instead.
				getWindow().minimize();
			} catch (Exception e) {
				Toast.makeText(getContext(), "Cannot open Google+ app.", Toast.LENGTH_SHORT).show();
			}

	}

	@Override
	public View getView() {

		rootView = FABrowser.getBrowserView(getContext(), browserController, new WebViewInitializer() {
			@Override public void onWebViewReady(WebView view) {
				webView = view;
				browserController.setWebView(view);
			}
		}, this, false, true, "https://plus.google.com/app/basic/stream", this, "googleplus");
				
		return rootView;	
	}



	@Override
	public WindowDefaults getSettings() {
		return new WindowDefaults(300, 400, true);
	}

	@Override
	public boolean shouldHandle(Context context, String that) {
		// A link without the service's host is passed to the floating service as data for the
		// "browser" app, and false is returned so that this window does not load it.
		if (!that.contains("plus.google.com")) {
			
			Intent i = new Intent(context, FloatingService.class);
			i.putExtra("APPID", "browser");
			i.putExtra("APPDATA", that);
			context.startService(i);
			
			return false;
			

		} else return true;
	}

	@Override
	public void onPageMessage(String title, String url) {

		pageUrl = url;
		// A title that is only the site name gives no description. A title ending in "- google+"
		// loses those 9 characters; for example, "Photos - Google+" (16 characters) becomes
		// "Photos".
		if (title != null && title.trim().equalsIgnoreCase("google+"))
			pageTitle = null;
		
		else if (title != null && title.trim().toLowerCase().endsWith("- google+"))
			pageTitle = title.substring(0, title.length()-9).trim();

			else pageTitle = title;

		// A forced refresh makes actives lists show the new title immediately.
		ActiveWindowsApp.refresh(true);
	
	}

	@Override
	public void onHolderReady(HistoryAdapter adapter) {
		
	}

	@Override
	public void onDismiss() {
		// Dismissing the browser view minimizes the window instead of closing it.
		getWindow().minimize();
	}

	@Override
	public CustomPart getCustom1() {
		CustomPart p = new CustomPart();
		p.icon = ThemeUtils.getThemeDrawable(getContext(), R.attr.appIconLeft);
		// The left-hand custom button goes back in the WebView's history once the view is ready.
		p.action = new Callback() { @Override public void execute() {
			if (webView != null) webView.goBack(); 
		}};
		return p;
	}	

}
