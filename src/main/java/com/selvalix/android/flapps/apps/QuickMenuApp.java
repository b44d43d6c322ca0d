/*
 * Shows a floating list of quick actions and carries out the one tapped. getView fills menuItems
 * from the current AppSettings flags and shows each item as a themed TextView row. Tapping a row
 * closes the window and acts on the item's numeric action id. The action opens the main activity,
 * runs a window-wide command through ActiveWindowsApp, toggles one of two settings, or asks
 * FloatingService to open another window. A toggle writes the "Settings" preferences file, mirrors
 * the value in AppSettings and then notifies the service, so the next build of the menu shows the
 * opposite label.
 */
package com.selvalix.android.flapps.apps;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;

/**
 *
 * Menu of quick actions.
 *
 */
public class QuickMenuApp extends AppWindowBase {

	// Menu items
	private ArrayList<QuickMenuItem> menuItems = new ArrayList<QuickMenuItem>();
	
	/**
	 * The context menu is a WindowMenu filled by its own buildItems with the flag true;
	 * RecorderApp passes false for its menu.
	 */
	@Override
	public WindowMenu getContextMenu() {
		
		WindowMenu menu = new WindowMenu(getContext(), this);
		menu.buildItems(true);
		return menu;
		
	}
	
	/**
	 * This window offers a close button and a settings button, but no minimize button.
	 */
	@Override
	public boolean getIsClose() {
		return true;
	}
	@Override
	public boolean getIsMinimize() {
		return false;
	}	
	
	@Override
	public boolean getIsSettingsButton() {
		return true;
	}	
	
	@Override
	public WindowDefaults getSettings() {
		
		// Default window geometry handed to the framework; the third argument is true here and
		// false in RecorderApp.
		return new WindowDefaults(220, 280, true);
		
	}

	@Override
	public void destroy() {
	}

	
	/**
	 * Appends eight items in a fixed order, so list positions run 0 to 7 while ids are not in that
	 * order; the click handler must therefore branch on actionId, not on the index. Each toggle
	 * pair adds only the label opposite to the current state: with quick launch enabled, id 7
	 * (disable) is added and id 6 is not.
	 */
	private void addMenuItems() {
		
		menuItems.add(new QuickMenuItem(1, getContext().getString(R.string.app_qa_show_apps)));
		menuItems.add(new QuickMenuItem(10, getContext().getString(R.string.app_qa_show_actives)));
		if (AppSettings.getInstance().isQlaunchEnabled()) {
			menuItems.add(new QuickMenuItem(7, getContext().getString(R.string.app_qa_disable_qlaunch)));
		} else {
			menuItems.add(new QuickMenuItem(6, getContext().getString(R.string.app_qa_enable_qlaunch)));
		}
		if (AppSettings.getInstance().isFmenuEnabled()) {
			menuItems.add(new QuickMenuItem(9, getContext().getString(R.string.app_qa_disable_fmenu)));
		} else {
			menuItems.add(new QuickMenuItem(8, getContext().getString(R.string.app_qa_enable_fmenu)));
		}
		
		menuItems.add(new QuickMenuItem(3, getContext().getString(R.string.app_qa_minimize_all)));
		menuItems.add(new QuickMenuItem(4, getContext().getString(R.string.app_qa_restore_all)));
		menuItems.add(new QuickMenuItem(5, getContext().getString(R.string.app_qa_close_all)));
		menuItems.add(new QuickMenuItem(2, getContext().getString(R.string.app_qa_settings)));
	
	}
	
	@Override
	public View getView() {
		
		// Read once per getView and captured as final, so every row's padding uses the same
		// density.
		final DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)getContext().getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);        	
		
		ListView list = new ListView(getContext());
		list.setDivider(null);
		list.setBackgroundColor(ThemeUtils.getThemeColor(getContext(), R.attr.appContent));
		
		// Items are added before the adapter is attached, so getCount already sees the full list.
		this.addMenuItems();
				
		list.setAdapter(new BaseAdapter(){

			@Override
			public int getCount() {
				return menuItems.size();
			}

			@Override
			public Object getItem(int position) {
				return menuItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View existingView, ViewGroup owner) {
				// A recycled row view is reused and a TextView is created only when none is passed
				// in; every property is set again on each call because a recycled view may still
				// carry another row's text.
				TextView text = (TextView)existingView;
				if (existingView == null) {
					text = new TextView(getContext());
				}
				
				QuickMenuItem it = (QuickMenuItem)this.getItem(position);
				
				text.setText(it.label);
				text.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.appText));
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14); 
	            text.setBackgroundResource(R.drawable.common_highlight);
	            // Padding is given in dp and converted to pixels for left, top, right and bottom;
	            // at density 2.0 this gives 16, 12, 8 and 16.
	            text.setPadding(
	            		
	            		(int)(8 * metrics.density), 
	            		(int)(6 * metrics.density), 
	            		(int)(4 * metrics.density), 
	            		(int)(8 * metrics.density));

				return text;
			}
			
		});
		
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index, long r) {

				// Kill the window
				getWindow().close();
				
				// Process the action
				QuickMenuItem m = menuItems.get(index);
				// The window is already closed here; index equals the menuItems position because
				// getItemId and getItem map positions one to one, and at most one of the following
				// id checks matches a given item.
				if (m.actionId == 2) {
					Intent window = new Intent();
					// The activity is named by class string within this package; NEW_TASK is
					// required when starting an activity from a non-activity context, and
					// CLEAR_TOP with SINGLE_TOP reuses an instance already on top instead of
					// stacking another.
					window.setComponent(new ComponentName(getContext().getPackageName(), "com.selvalix.android.flapps.activities.ActivityMain"));    
					window.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
					window.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					window.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);   
					getContext().startActivity(window);    
				}	
				
				// Ids 3, 4 and 5 each call a different static method on ActiveWindowsApp.
				if (m.actionId == 3) {
					ActiveWindowsApp.closeAllWindows();
				}
				
				if (m.actionId == 4) {
					ActiveWindowsApp.hideAllWindows();
				}
				
				if (m.actionId == 5) {
					ActiveWindowsApp.closeAll();
				}
				
				if (m.actionId == 8) {
					// The preference is committed synchronously before the service is notified;
					// enabling sends "enable_fmenu_quiet", while disabling below sends
					// "disable_fmenu".
					SharedPreferences sp = FileSharedPreferences.getInstance(getContext(), "Settings");
	            	SharedPreferences.Editor e = sp.edit();
	                e.putBoolean("fmenu_enabled", true);
	                e.commit();
					AppSettings.getInstance().setFmenuEnabled(true);
					
					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "enable_fmenu_quiet");    
					getContext().startService(ss);
				}				
				
				if (m.actionId == 9) {
					SharedPreferences sp = FileSharedPreferences.getInstance(getContext(), "Settings");
	            	SharedPreferences.Editor e = sp.edit();
	                e.putBoolean("fmenu_enabled", false);
	                e.commit();
					AppSettings.getInstance().setFmenuEnabled(false);
					
					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "disable_fmenu");    
					getContext().startService(ss);
				}				
				
				// The quick launch toggle follows the same three steps as the fmenu toggle, using
				// the key "qlaunch_enabled".
				if (m.actionId == 6) {
					SharedPreferences sp = FileSharedPreferences.getInstance(getContext(), "Settings");
	            	SharedPreferences.Editor e = sp.edit();
	                e.putBoolean("qlaunch_enabled", true);
	                e.commit();
					AppSettings.getInstance().setQlaunchEnabled(true);
					
					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "enable_qlaunch");    
					getContext().startService(ss);
				}				
				
				if (m.actionId == 7) {
					SharedPreferences sp = FileSharedPreferences.getInstance(getContext(), "Settings");
	            	SharedPreferences.Editor e = sp.edit();
	                e.putBoolean("qlaunch_enabled", false);
	                e.commit();
					AppSettings.getInstance().setQlaunchEnabled(false);
					
					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "disable_qlaunch");    
					getContext().startService(ss);
				}				
				
				if (m.actionId == 1) {

					// Ids 1 and 10 only send an APPID to FloatingService and change no settings.
					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "allapps");    
					getContext().startService(ss);
					
				}

				if (m.actionId == 10) {

					Intent ss = new Intent(getContext(), FloatingService.class);
					ss.putExtra("APPID", "actives");    
					getContext().startService(ss);
					
				}
				
			}
			
		});
		
		return list;
		
	}
	
	
	/**
	 * Menu item for this app.
	 *
	 */
	public class QuickMenuItem {
		
		private String label = null;
		private int actionId = 0;
		
		/**
		 * An inner class whose private fields the enclosing class reads directly as label and
		 * actionId.
		 */
		public QuickMenuItem(int actionId, String label) {
			this.actionId = actionId;
			this.label = label;
		}
		
	}	
	
}
