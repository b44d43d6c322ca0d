/*
 * Shows a picker window through which the user chooses music for a MusicPlayer host. getView reads
 * the "General" preferences for remembering the path, showing hidden files and the last path,
 * picks a start directory, and builds a FileBrowser created with the "audio" argument. Picking an
 * audio file hands that track to the host, and long-clicking a folder hands over the whole folder;
 * both then close the window. Context menu items of type 6 jump to standard directories, and items
 * of type 7 toggle the two options, each of which is written back to preferences at once. When the
 * window is destroyed, the host window is released from ownership and shown again.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowser;
import com.selvalix.android.flapps.apps.filebrowser.FileBrowserListener;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

public class MusicChooserWindow extends AppWindowBase {

	private MusicPlayer host = null;
	private FileBrowser chooser = null;
	/**
	 * Both flags are overwritten from preferences in getView, so these initial values only matter
	 * before the view exists.
	 */
	private boolean rememberPath = true;
	private boolean showHidden = true;

	/**
	 * Constructor
	 * @param parent parent
	 */
	public MusicChooserWindow(MusicPlayer parent) {
		super();
		this.host = parent;
	}

	@Override
	public String getOverrideBackButtonAction() {
		return "close";
	}

	@Override
	public String getCurrentDescription() {
		return getContext().getString(R.string.app_musicplayer_select_tracks);
	}

	@Override
	public boolean getIsMinimize() {
		return false;
	}

	@Override
	public WindowMenu getContextMenu() {
		WindowMenu menu = new WindowMenu(getContext(), this);
		// Type 6 items are jumps whose extra (0, 1, 2, 4) selects the target in
		// processContextMenu; type 7 items are checkable toggles, where extra 0 means remember
		// path and extra 1 means show hidden.
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_root)).setExtra(0));
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_sdcard)).setExtra(1));
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_downloads)).setExtra(2));
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.context_goto_music)).setExtra(4));
		menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_remember_path)).setChecked(this.rememberPath).setExtra(0));
		menu.addItem(new MenuItem2(7, getContext().getString(R.string.context_show_hidden)).setChecked(this.showHidden).setExtra(1));
		menu.buildItems(false);
		return menu;
	}

	@Override
	public void destroy() {
		// Detaches this window as owner of the host's window and shows the host again, so control
		// returns to the player however this window was closed.
		this.host.getWindow().setOwner((FloatWindow) null);
		this.host.getWindow().show2();
	}

	@Override
	public void processContextMenu(MenuItem2 item) {
		if (item.getType() == 6) {
			// Navigation exceptions are ignored, so a missing or unavailable directory produces no
			// error message here.
			if (item.getExtra() == 0) {				
				try {
					this.chooser.navigateTo("/");
				} catch (Exception e) { }
			}
			if (item.getExtra() == 1) {
				try {
					this.chooser.navigateToFile(Environment.getExternalStorageDirectory());
				} catch (Exception e) { }
			}
			if (item.getExtra() == 2) {
				try {
					this.chooser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				} catch (Exception e) { }
			}
			if (item.getExtra() == 4) {
				try {
					this.chooser.navigateToFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
				} catch (Exception e) { }
			}
		}
		if (item.getType() == 7) {
			if (item.getExtra() == 0) {
				// Persists the toggled state with commit, so the next getView reads it back;
				// onDirectoryChanged checks the field itself, so the change applies at once.
				this.rememberPath = item.isChecked();
				FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("MUSIC_REMEMBER", this.rememberPath).commit();					
			}
			if (item.getExtra() == 1) {
				this.showHidden = item.isChecked();
				// Applies the toggle to the live browser as well as persisting it.
				this.chooser.setShowHidden(this.showHidden);
				FileSharedPreferences.getInstance(getContext(), "General").edit().putBoolean("MUSIC_HIDDEN", this.showHidden).commit();
			}
		}
	}

	@Override
	public WindowDefaults getSettings() {
		return new WindowDefaults(200, 290, true);
	}

	@Override
	public View getView() {
		SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
		// With nothing stored, remembering defaults to on and hidden files default to off.
		this.rememberPath = prefs.getBoolean("MUSIC_REMEMBER", true);
		this.showHidden = prefs.getBoolean("MUSIC_HIDDEN", false);
		// The start path is the root unless external storage is in one of the four listed states,
		// in which case it is the storage directory. A stored MUSIC_PATH overrides both: with
		// storage mounted and no stored path the browser opens the storage directory, and with
		// "/a/b" stored it opens "/a/b".
		String startPath = "/";
		switch (Environment.getExternalStorageState()) {
		case Environment.MEDIA_MOUNTED:
		case Environment.MEDIA_MOUNTED_READ_ONLY:
		case Environment.MEDIA_SHARED:
		case Environment.MEDIA_BAD_REMOVAL:
			startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			break;
		}
		startPath = prefs.getString("MUSIC_PATH", startPath);

		this.chooser = new FileBrowser(getContext(), new FileBrowserListener() {

			@Override
			public void onFileSelected(String path, boolean isDirectory) { }

			@Override
			public void onFolderLongClick(String path) {
				MusicChooserWindow.this.host.addFolder(path);
				closeWindow();
			}

			@Override
			public void onVideoFile(String path) { }

			@Override
			public void onImageFile(String path) { }

			@Override
			public void onDocumentFile(String path) { }

			@Override
			public void onDirectoryChanged(String path) { 
				// Records every directory the user enters, but only while remembering is on, so
				// the next opening can resume there.
				if (MusicChooserWindow.this.rememberPath) {
					FileSharedPreferences.getInstance(getContext(), "General").edit().putString("MUSIC_PATH", path).commit();
				}
			}

			@Override
			public void onAudioFile(String path) {
				MusicChooserWindow.this.host.addTrack(path);
				closeWindow();
			}
		}, "audio");

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		View view = inflater.inflate(R.layout.app_33_music_chooser_view, null);

		LinearLayout list = (LinearLayout)view.findViewById(R.id.app33a_list);        
		// With remembering off, the browser opens at "/" even when external storage is available.
		list.addView(this.chooser.createView(this.rememberPath ? startPath : "/"));

		this.chooser.setShowHidden(this.showHidden);
		return view;
	}
}
