/*
 * Keeps a process-wide registry of open floating windows and shows the background ones as a list
 * inside every open window whose header id is "actives". The static methods change the shared
 * lists under LOCK. Each change is pushed to every actives window through runnables posted to its
 * root view, and then refresh redraws those windows and updates the notifications. Each actives
 * instance keeps its own visibleItems, which is seeded from backgroundWindows when its view is
 * built and is read by its list adapter. Windows that have a dialog parent are never registered.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppNotification;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingLauncher;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ActiveWindowsApp extends AppWindowBase {

	public interface WindowVisitor {
		
		/**
		 * Called for each open window
		 */
		void visit(FloatWindow window);
		
		
	}
	
	/**
	 * Guards openWindows and backgroundWindows, and is also taken by the posted runnable in
	 * updateList; it is static, so every instance shares it.
	 */
	private static Object LOCK = new Object();
	/**
	 * Every registered window, including actives windows; its size is the count that refresh uses
	 * to show or hide the actives notification.
	 */
	private static ArrayList<FloatWindow> openWindows = new ArrayList<FloatWindow>();
	/**
	 * The subset of openWindows that actives lists display: windows whose header id is neither
	 * "actives" nor starts with "allapps".
	 */
	private static ArrayList<FloatWindow> backgroundWindows = new ArrayList<FloatWindow>();
	/**
	 * Timestamp of the last non-forced refresh that ran; forced refreshes neither read nor set it.
	 */
	private static long lastRefreshTime = 0L;
	private View rootView = null;
	private ListView listView = null;
	/**
	 * Starts at -1, which no list size can equal, so the first refreshView always sets the
	 * placeholder and list visibility.
	 */
	private int lastItemCount = -1;
	
	/**
	 * An exception thrown by a visitor is printed and stops the remaining visits.
	 */
	public static void forEachWindow(WindowVisitor visitor) {
		synchronized (LOCK) {
			try {
				if (visitor != null)
					// A copy, so a visitor may close the window it visits.
					for (FloatWindow fw : new ArrayList<FloatWindow>(openWindows))
						visitor.visit(fw);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * A window that is not in the lists changes nothing in them, but the notification update and
	 * forced refresh still run.
	 */
	public static void removeWindow(FloatWindow window) {

		// Remove from list
		synchronized (LOCK) {
			// The window is removed from both lists because it may be only in openWindows, as
			// actives and allapps windows are.
			openWindows.remove(window);
			backgroundWindows.remove(window);
			
			// Update all actives' views
			for (FloatWindow fw : openWindows)
				if (fw.window.listener.getHeader().getId().equals("actives"))
					((ActiveWindowsApp)(fw.window.listener)).removeFromList(window);
			
			// Update notify
			FloatingLauncher.updateNotify();
			
			// Update views
			ActiveWindowsApp.refresh(true);
		}
		
	}
	
	/**
	 * This instance's rows, which the adapter reads; it is changed only inside runnables posted to
	 * rootView.
	 */
	private ArrayList<FloatWindow> visibleItems = new ArrayList<FloatWindow>();
	
	public static void addWindow(FloatWindow window) {
		
		synchronized (LOCK) {
			
			// Skip dialog parent windows
			if (window.window.listener.getDialogParent() != null) {
				// A window with a dialog parent still causes a refresh, but it is not added, so
				// getWindowCount does not count it.
				refresh(true);
				return;
			}
			
			// The window is added before its id is checked, so actives and allapps windows still
			// count toward getWindowCount.
			openWindows.add(window);
			
			// If not actives, add
			if (!(window.window.listener.getHeader().getId().equals("actives"))
			 && !(window.window.listener.getHeader().getId().startsWith("allapps"))) {
				// Each actives window is given the whole background list; updateList skips entries
				// it already shows, so nothing is duplicated.
				backgroundWindows.add(window);
			
				// Update actives view
				for (FloatWindow fw : openWindows)
					if (fw.window.listener.getHeader().getId().equals("actives"))
						((ActiveWindowsApp)(fw.window.listener)).updateList(backgroundWindows);
			}
			
			// Update views
			ActiveWindowsApp.refresh(true);
		}
	}

	/**
	 * When force is false, calls that come within 700 ms of the last non-forced run are dropped.
	 * For example, a run at t=1000 stores 1000, a call at 1600 returns because 1600 <= 1700, and a
	 * call at 1701 runs.
	 */
	public static void refresh(boolean force) {
		try {
			// Prevent many refreshes
			if (!force) {
				if (System.currentTimeMillis() <= lastRefreshTime + 700)
					return;
				lastRefreshTime = System.currentTimeMillis();
			}
			
			// Update actives views
			for (FloatWindow fw : openWindows)
				if (fw.window.listener.getHeader().getId().equals("actives"))
					((ActiveWindowsApp)(fw.window.listener)).refreshView();
			
			// Update notify
			if (getWindowCount() == 0) AppNotification.hideActives();
			else AppNotification.showActives();
			// This is called after the actives notification is shown or hidden according to the
			// open window count.
			FloatingLauncher.updateNotify();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Windows are closed from a separate list so that closing cannot disturb the iteration over
	 * openWindows. Both lists are then cleared, whatever close did to them.
	 */
	public static void closeAll() {
		synchronized (LOCK) {
			try {
				Iterator<FloatWindow> it = openWindows.iterator();
				List<FloatWindow> l = new ArrayList<FloatWindow>();
				while (it.hasNext())
					l.add(it.next());
				for (FloatWindow fw : l)
					fw.close();
				openWindows.clear();
				backgroundWindows.clear();
				AppNotification.hideActives();
				ActiveWindowsApp.refresh(true);
				FloatingLauncher.updateNotify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public static int getWindowCount() {
		synchronized (LOCK) {
			return openWindows.size();
		}
	}


	/**
	 * Closes actives windows and minimizes every other window that has no child open; no window
	 * other than actives windows is closed.
	 */
	public static void closeAllWindows() {
		
		synchronized (LOCK) {

			// Take copy
			Vector<FloatWindow> list = new Vector<FloatWindow>(); 
			for (FloatWindow f : openWindows)
				list.add(f);
			
			// Close actives, minimize the rest
			for (FloatWindow fw : list)
				if (fw.window.listener.getHeader().getId().equals("actives")) fw.close();
				else {
					if (!fw.isChildOpen()) fw.minimize();
				}
		}
	}
	

	/**
	 * Calls unminimize on every open window, so it restores windows rather than hiding them.
	 */
	public static void hideAllWindows() {
		
		synchronized (LOCK) {

			// Take copy
			Vector<FloatWindow> list = new Vector<FloatWindow>(); 
			for (FloatWindow f : openWindows)
				list.add(f);
			
			// Restore all
			for (FloatWindow fw : list)
				fw.unminimize();
		}
	}	
	

	@Override
	public void destroy() {
		
		
	}
	
	/**
	 * Appends the given windows that are not yet shown, keeping their order. It does nothing until
	 * getView has set rootView. The work is posted, so it runs on the view's thread, after callers
	 * such as getView have finished.
	 */
	private void updateList(final ArrayList<FloatWindow> newWindows) {
		
		if (rootView != null) {
			
			rootView.post(new Runnable() { @Override public void run() {
				
				synchronized (LOCK) {
					
					for (FloatWindow w : newWindows)
						if (!visibleItems.contains(w))
							visibleItems.add(w);
					
					((BaseAdapter)(listView.getAdapter())).notifyDataSetChanged();
				}
			} });
		}
		
	}	
	
	
	/**
	 * Drops one window from this list on the view's thread; it is a no-op before getView.
	 */
	private void removeFromList(final FloatWindow window) {
		if (rootView != null) {
			
			rootView.post(new Runnable() { @Override public void run() {
				
				visibleItems.remove(window);
				((BaseAdapter)(listView.getAdapter())).notifyDataSetChanged();
			} });
		}
		
	}	
	
	/**
	 * Invalidates the rows so that minimized state and descriptions are redrawn. The "no content"
	 * placeholder and the list switch visibility only when the row count has changed since the
	 * last call.
	 */
	public void refreshView() {
		
		if (rootView != null) {
			
			rootView.post(new Runnable() { @Override public void run() {
				
				listView.invalidate();
				listView.invalidateViews();
				int currentItemCount = visibleItems.size();

				if (currentItemCount != lastItemCount) {
					if (currentItemCount == 0) {
						rootView.findViewById(R.id.app21_no_content).setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						rootView.findViewById(R.id.app21_no_content).setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					lastItemCount = currentItemCount;
				}
			} });
		}
		
	}


	/**
	 * Builds a fresh root view on each call, replacing rootView and listView, so posted list
	 * updates go to the latest view.
	 */
	@Override
	public View getView() {
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.app_21_actives_view, null);
		
		listView = (ListView)rootView.findViewById(R.id.app21_list);
		// This runs before setAdapter, which works only because updateList posts its work instead
		// of running it at once.
		updateList(backgroundWindows);
		listView.setItemsCanFocus(true);
		listView.setAdapter(new BaseAdapter() {

		    @Override public int getCount() {
		        return visibleItems.size();
		    }

		    @Override public Object getItem(int arg0) {
		        return visibleItems.get(arg0);
		    }

		    // The position is used as the id, so ids are not stable when rows are removed.
		    @Override public long getItemId(int arg0) {
		        return (long) arg0;
		    }


			
			private View.OnClickListener selectListener = new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The tag is the listed window's app, set in getView. Selecting a row restores
					// that window and then closes this actives window unless ACTIVES_CLOSE_AUTO is
					// false; the default is true.
					if (view.getTag() != null && view.getTag() instanceof AppWindowBase) {
						AppWindowBase a = (AppWindowBase)view.getTag();
						a.getWindow().unminimize();
						if (FileSharedPreferences.getInstance(getContext(), "General").getBoolean("ACTIVES_CLOSE_AUTO", true))
							closeWindow();
					}
				}
			};
			
			
			
			// Closes the listed window's app without restoring it first.
			private View.OnClickListener deleteListener = new View.OnClickListener() {
				@Override public void onClick(View view) {
					if (view.getTag() != null && view.getTag() instanceof AppWindowBase) {
						AppWindowBase a = (AppWindowBase)view.getTag();
						a.closeWindow();
					}
				}
			};



		    @Override public View getView(int position, View convertView, ViewGroup parent) {
		    	

		    	// Get app object
		    	AppWindowBase app = visibleItems.get(position).window.listener;
		    	

		    	// Make view
		        View v = inflater.inflate(R.layout.app_21_actives_oneapp, null);
		        // The row and its delete button are both made focusable because the list allows
		        // focusable items.
		        v.setClickable(true); v.setFocusable(true);
				v.setOnClickListener(selectListener);
		        v.setTag(app);
		        
		        // Delete button
				ImageView delete = (ImageView) v.findViewById(R.id.app1_delete);
				delete.setClickable(true); delete.setFocusable(true);
				delete.setOnClickListener(deleteListener);
				delete.setTag(app);
		        
		        // Set icon
		        ImageView icon = (ImageView) v.findViewById(R.id.app1_icon);
		        icon.setImageDrawable(app.getHeader().getIcon());
		        
		        // Set title
		        String name = app.getHeader().getName();
		        // Windows with the "quicknote" id show a localized title instead of their header
		        // name.
		        if (app.getHeader().getId().equals("quicknote")) name = getContext().getString(R.string.dialog_notes_one);
		        ((TextView)v.findViewById(R.id.app1_name1)).setText(name);
		        ((TextView)v.findViewById(R.id.app1_name2)).setText(name);
		        	
				// A minimized window with no description shows the default "minimized" text and
				// the minimized icon. When a description exists, name2 is shown beside it; when
				// there is none, only name1 is shown.
				String desc = app.getCurrentDescription();
		        TextView descTxt = ((TextView)v.findViewById(R.id.app1_desc));
		        if (app.getWindow().minimized) {
		        	if (desc == null) desc = getContext().getString(R.string.app_actives_minimized);
		        	v.findViewById(R.id.app1_desc_icon).setVisibility(View.VISIBLE); 
		        } else v.findViewById(R.id.app1_desc_icon).setVisibility(View.GONE); 
		        if (desc == null) { 
			        descTxt.setVisibility(View.GONE);
		        	v.findViewById(R.id.app1_name1).setVisibility(View.VISIBLE);
		        	v.findViewById(R.id.app1_name2view).setVisibility(View.GONE);
		        } else { 
		        	descTxt.setText(desc);
			        descTxt.setVisibility(View.VISIBLE);
		        	v.findViewById(R.id.app1_name1).setVisibility(View.GONE);
		        	v.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
		        }
		        return v;
		    }

		});
		// This is posted after updateList's runnable, so on the same queue it sees the seeded
		// list.
		refreshView();		

		return rootView;	
	}


	@Override
	public WindowMenu getContextMenu() {

		final WindowMenu menu = new WindowMenu(getContext(), this);
		MenuItem2 i;

		// Checkbox item whose extra of 0 toggles the auto-close preference; extras 10 and 11
		// select the restore and hide actions in processContextMenu.
		i = new MenuItem2(7, getContext().getString(R.string.app_actives_close_after_selection));
		i.setChecked(FileSharedPreferences.getInstance(getContext(), "General").getBoolean("ACTIVES_CLOSE_AUTO", true));
		i.setExtra(0); 
		menu.addItem(i);
		
		i = new MenuItem2(15, getContext().getString(R.string.app_actives_restore_all)); i.setExtra(10); menu.addItem(i);
		i = new MenuItem2(11, getContext().getString(R.string.app_actives_hide_all)); i.setExtra(11); menu.addItem(i);
		
		menu.buildItems(true);		
		
		return menu;
	}

	@Override
	public void processContextMenu(MenuItem2 item) {

		if (item.getType() == 7) 
			switch (item.getExtra()) {
				// The item's checked state is written straight to ACTIVES_CLOSE_AUTO, the key that
				// selectListener and the bulk actions read.
				case 0: FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("ACTIVES_CLOSE_AUTO", item.isChecked()).commit(); break;
			}
		
		
		// Acts on this list's visibleItems rather than on openWindows, and works from a copy so
		// that closing windows cannot disturb the loop.
		if (item.getExtra() == 10) {
			// Restore windows
			synchronized (LOCK) {

				// Take copy
				Vector<FloatWindow> list = new Vector<FloatWindow>(); 
				for (FloatWindow f : visibleItems)
					list.add(f);
				
				// Restore all, actives are closed if set
				for (FloatWindow fw : list)
					if (fw.window.listener.getHeader().getId().equals("actives")) {
						if (FileSharedPreferences.getInstance(getContext(), "General").getBoolean("ACTIVES_CLOSE_AUTO", true))
							fw.close();
					} else fw.unminimize();
			}
		}
		
		// Minimizes only windows with no child open, the same rule that closeAllWindows uses.
		if (item.getExtra() == 11) {
			// Hide all windows
			synchronized (LOCK) {

				// Take copy
				Vector<FloatWindow> list = new Vector<FloatWindow>(); 
				for (FloatWindow f : visibleItems)
					list.add(f);
				
				// Minimize all, actives are closed if set
				for (FloatWindow fw : list)
					if (fw.window.listener.getHeader().getId().equals("actives")) {
						if (FileSharedPreferences.getInstance(getContext(), "General").getBoolean("ACTIVES_CLOSE_AUTO", true))
							fw.close();
					} else {
						if (!fw.isChildOpen())
							fw.minimize();
					}
			}
		}

		
	}

	@Override
	public WindowDefaults getSettings() {
		// Initial window settings for this app: 225 and 300, then true.
		return new WindowDefaults(225, 300, true);
	}
	

}
