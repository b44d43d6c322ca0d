/*
 * Implements a save/load dialog for documents with one extension in one storage directory; the
 * document content is read and written by a FileIoListener. The owning app adds menu items with
 * addMenuItems and passes selections to processContextMenu, which maps them to new, save, save as
 * and load. Save as, and a save with no current file, open the dialog in mode 0, a name prompt;
 * load opens it in mode 1, a filterable list of matching files. The dialog's result goes to the
 * callback set in the constructor, which resolves the File and calls saveFile or loadFile. A
 * successful load or save stores the file name in the "Files" preferences under the settings key,
 * and the constructor restores it as the current file.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileChooserDialog extends AbstractDialog {

	/**
	 * onReset clears the document, while onLoad and onSave read or write the content; this class
	 * opens and closes the streams.
	 */
	public interface FileIoListener {
		void onReset();
		void onLoad(InputStream in) throws IOException;
		void onSave(OutputStream out) throws IOException;
	};

	private Context context = null;
	/**
	 * Error dialogs for load and save failures are anchored to this parent.
	 */
	private AppWindowBase parentWindow2 = null;
	private File directory = null;
	private File file = null;
	private FileIoListener ioListener = null;
	private String extension = null;
	/**
	 * 0 means the save name prompt and 1 the load list; the mode selects the view, the window size
	 * and how the callback treats the result.
	 */
	private byte mode = 0;
	private int icon = 0;
	private String settingsKey = null;
	/**
	 * Full file names, extension included, that are left out of the load list.
	 */
	private ArrayList<String> excludedNames = new ArrayList<>();

	/**
	 * Constructor
	 * @param ctx context
	 * @param parent parent
	 * @param extension extension of accepted file
	 * @param storageDirectory directory
	 * @param appFolder is in APP folder
	 * @param noteIconRes icon resource of listed files
	 * @param settingsKey key under which the last used file name is remembered
	 * @param io io
	 */
	public FileChooserDialog(Context ctx, final AppWindowBase parent, String extension, String storageDirectory, boolean appFolder, int noteIconRes, String settingsKey, FileIoListener io) {
		super(ctx, parent);

		this.parentWindow2 = parent;
		this.context = ctx;
		this.extension  = extension;
		this.icon = noteIconRes;
		this.settingsKey = settingsKey;

		this.ioListener = io;
		if (appFolder) {
			this.directory = StorageFiles.getAppFolder(ctx, storageDirectory);
		} else {
			this.directory = StorageFiles.getFilesFile(ctx, storageDirectory);
		}

		if (this.settingsKey != null) {
			// The remembered file is not checked for existence; save writes to it and reloadFile
			// reads it as it stands.
			String last = FileSharedPreferences.getInstance(ctx, "Files").getString("AppStorageManager." + settingsKey, null);
			if (last != null) {
				this.file = new File(this.directory, last);
			}
		}

		setCallback(new ResultListener() {

			@Override
			public void onResult(Object param) { if (param != null) {
				if (FileChooserDialog.this.mode == 0) {						
					String fileName = (String) param;
					FileChooserDialog.this.file = new File(FileChooserDialog.this.directory, fileName + "." + FileChooserDialog.this.extension);
					saveFile();
				}
				if (FileChooserDialog.this.mode == 1) {
					FileChooserDialog.this.file = (File) param;
					loadFile(true);
				}
			} }
		});
	}

	/**
	 * Custom menu items
	 * @param ctx context
	 * @param menu output menu
	 * @param minew add new item
	 * @param miload add load item
	 * @param misave add save items
	 */
	public static void addMenuItems(Context ctx, final WindowMenu menu, boolean minew, boolean miload, boolean misave) {
		if (minew) {
			// Extras 8801 to 8804 are the codes processContextMenu matches; items with other
			// extras are ignored there.
			menu.addItem(new MenuItem2(6, ctx.getString(R.string.app_paint_new)).setExtra(8801));
		}
		if (miload) {
			menu.addItem(new MenuItem2(6, ctx.getString(R.string.app_paint_load)).setExtra(8802));
		}
		if (misave) {
			menu.addItem(new MenuItem2(6, ctx.getString(R.string.app_paint_save)).setExtra(8803));
			menu.addItem(new MenuItem2(6, ctx.getString(R.string.app_paint_save_as)).setExtra(8804));
		}
	}

	/**
	 * Process context menu items
	 * @param item
	 */
	@Override
	public void processContextMenu(MenuItem2 item) {
		if (item.getExtra() == 8801) { newDocument(); }
		if (item.getExtra() == 8803) { save(); }
		if (item.getExtra() == 8804) { saveAs(); }
		if (item.getExtra() == 8802) { load(); }
	}

	/**
	 * Exclude name
	 * @param excludedName name to exclude
	 */
	public void excludeName(String excludedName) {
		// Compared against File.getName, so the name must include its extension.
		this.excludedNames.add(excludedName);
	}

	/**
	 * Store filename to shared preferences engine 
	 */
	private void storeFileName() {
		// Does nothing without a settings key or a current file.
		if (this.settingsKey != null && this.file != null) {
			SharedPreferences.Editor ed = FileSharedPreferences.getInstance(this.context, "Files").edit();
			ed.putString("AppStorageManager." + this.settingsKey, this.file.getName());
			ed.commit();
		}
	}

	/**
	 * Reset file... new empty canvas
	 */
	public void newDocument() {
		// Clearing the file makes the next save prompt for a name.
		this.file = null;
		this.ioListener.onReset();
	}

	/**
	 * Save...
	 */
	public void saveAs() {
		showSaveDialog();
	}

	/**
	 * Save
	 */
	public void save() {
		if (this.file == null) {			
			showSaveDialog();		
		} else {
			saveFile();
		}
	}

	/**
	 * Load
	 */
	public void load() {
		showLoadDialog();
	}

	/**
	 * Reload current
	 */
	public void reloadFile() {
		if (this.file != null) {
			loadFile(false);
		}
	}

	/**
	 * Show save dialog to get filename from user
	 */
	private void showSaveDialog() {
		setMessage(this.context.getString(R.string.common_save));
		this.mode = 0;
		// Keeps the parent and callback after destroy, so this same instance can be shown again
		// for the next save or load.
		setCloseParentOnDestroy(false);
		showDialog();	
	}

	/**
	 * Show load dialog to get filename from user
	 */
	private void showLoadDialog() {
		setMessage(this.context.getString(R.string.common_load));
		this.mode = 1;
		setCloseParentOnDestroy(false);
		showDialog();	
	}

	/**
	 * Get filename
	 * @return filename
	 */
	public String getFileName() {
		// Strips as many characters as ".fap" has (four) from the end, so notes.fap gives "notes".
		return this.file == null ? null : this.file.getName().substring(0, this.file.getName().length()-".fap".length());
	}

	/**
	 * Load selected file
	 * @param error should show error message
	 */
	private void loadFile(boolean error) {
		// On any failure the current file is cleared, so the next save asks for a name. The error
		// dialog appears only when error is true, and reloadFile passes false, so reload failures
		// are only logged.
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(this.file));
			this.ioListener.onLoad(input);
			storeFileName();
		}
		catch (Exception e1) {
			this.file = null;
			FaLog.warn("Cannot load file.", e1);
			if (error) {
				MessageDialog dlg = new MessageDialog(this.context, this.parentWindow2);
				dlg.setMessage(this.context.getString(R.string.common_error));
				dlg.setMessage2(this.context.getString(R.string.common_error_load));
				dlg.showDialog();
			}
		}
		finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Save document to file
	 */
	private void saveFile() {
		BufferedOutputStream output = null;
		try {
			// Missing parent directories are created before the stream is opened.
			if (!this.file.getParentFile().exists()) {
				this.file.getParentFile().mkdirs();
			}
			output = new BufferedOutputStream(new FileOutputStream(this.file));
			this.ioListener.onSave(output);
			// Closing inside the try flushes the buffer there, so a failed write is reported as a
			// save error, and the name is stored only after a successful close.
			output.close();
			storeFileName();
		}
		catch (Exception e) {
			FaLog.warn("Cannot save file.", e);
			MessageDialog dlg = new MessageDialog(this.context, this.parentWindow2);
			dlg.setMessage(this.context.getString(R.string.common_error));
			dlg.setMessage2(this.context.getString(R.string.common_error_save));
			dlg.showDialog();
		}
		finally {
			// Releases the stream when saving failed before it was closed; failures here are only
			// printed.
			if (output != null) { 
				try {
					output.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public WindowDefaults getSettings() {
		// The theme height is in pixels and is divided by density to get units comparable to the
		// fixed sizes; for example, 192 px at density 2 gives 96.
		if (this.mode == 0) {
			DisplayMetrics s = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(s);

			int hmin = ThemeUtils.getAttrDimension(getContext(), R.attr.fsApp2RowsHeight);
			return new WindowDefaults(190, (int) (hmin / s.density), false);
		} else {
			return new WindowDefaults(220, 290, false);
		}
	}

	@Override
	public View getView() {

		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		View view;

		if (this.mode == 0) {
			/**
			 * Name input dialog
			 */
			view = inflater.inflate(R.layout.appd_prompt, null);

			final EditText et = (EditText)view.findViewById(R.id.appd_text);
			Button bt_ok = (Button)view.findViewById(R.id.appd_ok);
			Button bt_cancel = (Button)view.findViewById(R.id.appd_cancel);

			et.setHint(this.context.getString(R.string.common_name));
			EditTextMenu.attachLongClickMenu(et, this.getParentWindow(), this.getContext());

			bt_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = et.getText().toString();
					// The single | evaluates every check. A name is rejected if it contains any
					// listed character or is blank: "a.b" is rejected and "my notes" passes. The
					// error dialog is anchored to this dialog, which stays open.
					if (false
							| name.contains(".")
							| name.contains(":")
							| name.contains(";")
							| name.contains("/")
							| name.contains("\\")
							| name.contains("<")
							| name.contains(">")
							| name.contains("|")
							| name.contains("*")
							| name.contains("%")
							| name.contains("?")
							| name.contains("!")
							| name.contains("\"")
							| name.contains("'")
							| name.contains("@")
							| name.contains("&")
							| name.contains("~")
							|| name.trim().length() == 0) {
						MessageDialog dlg = new MessageDialog(FileChooserDialog.this.context, FileChooserDialog.this);
						dlg.setMessage(FileChooserDialog.this.context.getString(R.string.common_error));
						dlg.setMessage2(FileChooserDialog.this.context.getString(R.string.common_error_filename, ". : ; / \\ < > | ? * % \" ' @ & ~ !"));
						dlg.showDialog();
					} else {
						// Accepted names are passed untrimmed; the stored result reaches the
						// callback when the dialog is destroyed after close.
						setResult(et.getText().toString());
						getWindow().close();
					}
				}
			});
			bt_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A null result makes the callback do nothing.
					setResult(null);
					getWindow().close();
				}
			});
		} else {
			/**
			 * Load file selector
			 */
			view = inflater.inflate(R.layout.appd_list, null);
			ListView listview = (ListView) view.findViewById(R.id.appd_list);
			final EditText filter = (EditText) view.findViewById(R.id.appd_filter);
			filter.setVisibility(View.VISIBLE);

			// listFiles returns null for a missing or unreadable directory; that case is treated
			// as an empty list.
			File[] flist = this.directory.listFiles();
			if (flist == null) { flist = new File[] {}; }
			// allFiles stays the unfiltered source, while filteredFiles backs the adapter and is
			// rewritten on every filter pass.
			final List<File> allFiles = new ArrayList<File>();
			List<File> filteredFiles = new ArrayList<File>();
			for (File f : flist) {
				if (!f.isDirectory()
						&& f.getName().endsWith("." + this.extension)
						&& !this.excludedNames.contains(f.getName()))
				{
					allFiles.add(f);
					filteredFiles.add(f);
				}
			}
			// The extension plus its dot, e.g. 4 for "fap"; used to display base names and to
			// filter on the base name only.
			final int suffixLength = this.extension.length()+1;
			final int icc = ThemeUtils.getAttrColor(this.context, R.attr.appAccent);

			final ArrayAdapter<File> adapter = new ArrayAdapter<File>(this.context, R.layout.app_21_actives_oneapp, filteredFiles)
			{
				@Override
				public android.widget.Filter getFilter() {
					return new android.widget.Filter() {
						@Override
						protected FilterResults performFiltering(CharSequence constraint) {
							FilterResults results = new FilterResults();
							// Matches a case-insensitive substring of the base name, so "No"
							// matches notes.fap; an empty filter restores every file.
							if (constraint != null && constraint.length() != 0) { 
								String find = constraint.toString().toLowerCase();
								ArrayList<File> filteredItems = new ArrayList<File>(); 
								for (File item : allFiles) {
									if (item.getName().substring(0, item.getName().length()-suffixLength).toLowerCase().contains(find)) {
										filteredItems.add(item);
									}
								}
								results.count = filteredItems.size();
								results.values = filteredItems; 
							} else {
								results.count = allFiles.size();
								results.values = allFiles;
							}
							return results;
						}

						@Override
						protected void publishResults(CharSequence constraint, FilterResults results) {
							// Replaces the adapter's contents with the filter result, then
							// refreshes the list.
							clear();
							for (File item : (List<File>) results.values) {
								add(item);
							}
							notifyDataSetChanged();
						}
					};
				}

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {

					// Rows are recycled, so the label, icon and both listeners are rebound on
					// every call to act on the current item.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.app_21_actives_oneapp, null);
					}

					final File item =  this.getItem(position);

					// set label
					TextView label = (TextView)convertView.findViewById(R.id.app1_name2);
					label.setText(item.getName().substring(0, item.getName().length()-suffixLength));

					// set icon
					ImageView icon = (ImageView)convertView.findViewById(R.id.app1_icon);
					icon.setImageResource(FileChooserDialog.this.icon);
					icon.setColorFilter(icc, PorterDuff.Mode.SRC_IN);

					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
					((TextView)convertView.findViewById(R.id.app1_desc)).setText(df.format(new Date(item.lastModified())));
					convertView.findViewById(R.id.app1_name1).setVisibility(View.GONE);
					convertView.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);

					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setResult(item);
							getWindow().close();
						}
					});

					convertView.findViewById(R.id.app1_delete).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							ConfirmDeleteDialog.show(getContext(), FileChooserDialog.this, new ConfirmDeleteDialog.OnConfirmListener() {

								@Override
								public void onConfirm() {
									// The outcome of delete is not checked; the item is removed
									// from both lists either way, so later filter passes do not
									// show it again.
									try {
										item.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
									allFiles.remove(item);
									remove(item);
									DeleteTracker.startBackgroundUpdate(FileChooserDialog.this.context, false);
									notifyDataSetChanged();
								}
							});
						}
					});
					return convertView;
				}
			};

			filter.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void afterTextChanged(Editable s) {
					// Filtering is re-run after every text change.
					adapter.getFilter().filter(s.toString());
				}
			});

			listview.setAdapter(adapter);
		}

		return view;
	}
}
