/*
 * Records audio from a small floating window into a 3GP file with AMR-NB encoding, named after an
 * editable text field. getView loads the saved input source, inflates the layout and starts a 250
 * ms timer that shows the elapsed time and updates the window description. It also wires the
 * record button, which either prepares and starts a MediaRecorder or calls stopRecording. The
 * recording flag, recorder, baseName, outputPath and startTime are shared between the UI thread,
 * which changes them, and the timer thread, which reads them. stopRecording releases the recorder
 * and offers to open the file in a player. destroy cancels the timer and ends any recording
 * without showing a dialog.
 */
package com.selvalix.android.flapps.apps;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.dialogs.MessageDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.apps.dialogs.YesNoDialog;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * Very simple recorder.
 *
 */
public class RecorderApp extends AppWindowBase {

	/**
	 * Window description returned by getCurrentDescription; resetName, the text watcher and the
	 * timer all write it.
	 */
	private String description = null;

	private EditText filenameField = null;
	private ImageButton recordButton = null;
	private TextView timeView = null;
	
	private boolean recording = false;
	/**
	 * Mirrors the filename field's text, without extension; lastName holds the name used by the
	 * current or latest recording.
	 */
	private String baseName = null;

	private MediaRecorder recorder = null;
	private String outputPath = null;
	private String lastName = null;

	/**
	 * Start of the current recording in SystemClock.elapsedRealtime milliseconds, which keeps
	 * counting through deep sleep and ignores wall-clock changes.
	 */
	private long startTime = 0;
	
	private Timer timer = null;
	
	/**
	 * Stored choice 0 selects MIC and 1 selects VOICE_CALL; AudioSource.DEFAULT is 0, so without a
	 * stored choice the switch takes case 0 and records from the microphone.
	 */
	private int source = MediaRecorder.AudioSource.DEFAULT;
	
	@Override
	public WindowMenu getContextMenu() {
		
		WindowMenu menu = new WindowMenu(getContext(), this);
		menu.buildItems(false);
		return menu;
		
	}	
	
	/**
	 * Only extras 0 and 1 are input-source items; others are ignored. The choice is persisted and
	 * applied at the next recording start, the chosen item is checked, its counterpart unchecked,
	 * and choosing 1 also shows a notice.
	 */
	@Override
	public void processContextMenu(MenuItem2 menu) {

		// Store the selected input source
		if (menu.getExtra() >= 0 && menu.getExtra() <= 1) {
			SharedPreferences.Editor edit = FileSharedPreferences.getInstance(getContext(), "General").edit();
			edit.putInt("RECORDER_SOURCE", menu.getExtra());
			edit.commit();
			this.source = menu.getExtra();
		}		
		
		if (menu.getExtra() == 0) {

			menu.setChecked(true);

			for (MenuItem2 item : menu.getOwner().getItems()) {
				if (item.getExtra() == 1) {
					item.setChecked(false);;
				}
			}
			
		}		
		
		if (menu.getExtra() == 1) {
			
			menu.setChecked(true);
			
			for (MenuItem2 item : menu.getOwner().getItems()) {
				if (item.getExtra() == 0) {
					item.setChecked(false);;
				}
			}

			MessageDialog md = new MessageDialog(getContext(), this);
			md.setMessage(getContext().getString(R.string.app_recorder));
			md.setMessage2(getContext().getString(R.string.app_recorder_source_notice));
			md.showDialog();
			
		}
		
	}	
	
	@Override
	public String getCurrentDescription() {
		
		return description;
		
	}
	
	@Override
	public WindowDefaults getSettings() {
		
		return new WindowDefaults(230, 108, false);
		
	}

	@Override
	public void destroy() {

		// Cancelling stops further ticks, so no more updates are posted to the views of the
		// closing window.
		if (timer != null) {
			try {
				timer.cancel();
				timer = null;
			} catch (Exception e) {
			}
		}

		// A recording still running when the window closes is finished, and the microphone let go.
		if (recording) {
			// A failing stop is swallowed so that release still runs; stopRecording is not used
			// here, so no dialog appears on close.
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
			recording = false;
		}
		
	}
	
	@Override
	public View getView() {
		
		// Get the last input source
		this.source = FileSharedPreferences.getInstance(getContext(), "General").getInt("RECORDER_SOURCE", MediaRecorder.AudioSource.DEFAULT);
		
		View view = ((LayoutInflater)getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_45_recorder, null);
		
		filenameField = (EditText)view.findViewById(R.id.app45_filename);
		recordButton = (ImageButton)view.findViewById(R.id.app45_record);
		timeView = (TextView)view.findViewById(R.id.app45_time);
		
		// Ticks run on the Timer's own thread after a 250 ms delay and then every 250 ms; view
		// changes are posted to the UI thread.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				
				if (recording) {

					timeView.post(new Runnable() {
						
						@Override
						public void run() {

							// Calculate
						    long millis = SystemClock.elapsedRealtime() - startTime;
						    // For millis of 125000: 125000/1000/60 gives 2, and 125 % 60 gives 5,
						    // so the view shows "02:05".
						    String minutes = padTwo((int) (millis / 1000 / 60));
						    String seconds = padTwo((int) ((millis / 1000) % 60));
							timeView.setText(minutes + ":" + seconds);
							description = baseName + " (" + minutes + ":" + seconds + ")";
							ActiveWindowsApp.refresh(false);
							
						}
					});
					
				} else {
					
					timeView.post(new Runnable() {
						
						@Override
						public void run() {
							timeView.setText("00:00");
						}
					});
					description = baseName;
					ActiveWindowsApp.refresh(false);
					
				}
				
			}
			
		}, 250, 250);
		
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if (recording) {
					
					stopRecording(false);
					
				} else {
					
					try {
						
						// The file goes in the app's "recordings" folder, and the .nomedia marker
						// tells the media scanner to skip that folder.
						File target = StorageFiles.getOrCreateAppFile(getContext(), "recordings", baseName + ".3gp");
						File parent = target.getParentFile();
						File n = new File(parent, ".nomedia");
						if (!n.exists()) {
							n.createNewFile();
						}
						
						outputPath = target.getAbsolutePath();
						lastName = baseName;
						
						// The name is frozen while recording, so baseName stays equal to lastName
						// until stopRecording.
						filenameField.setEnabled(false);
						startTime = SystemClock.elapsedRealtime();
						
						recorder = new MediaRecorder();
						switch (source) {
							case 0: 
								recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
								break;
							case 1: 
								recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
								break;
							default:
								recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
								break;
						}							
						// MediaRecorder requires this order: source, then format, then output file
						// and encoder, then prepare before start; any step throwing lands in the
						// catch below.
						recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			        	recorder.setOutputFile(outputPath);
			        	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			        	recorder.prepare();
						recorder.start();
						
						// The flag is set only after start succeeds, and from the next tick the
						// timer shows elapsed time; a recorder error later runs the error path of
						// stopRecording.
						recording = true;
						recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

							@Override
							public void onError(MediaRecorder arg0, int arg1,
									int arg2) {
								stopRecording(true);
							}
							
						});
						
						recordButton.setImageDrawable(ThemeUtils.getThemeDrawable(getContext(), R.attr.icStop));
						
					} catch (Exception e) {

						// A recorder that failed to prepare or start is let go, and the name can be
						// edited again.
						if (recorder != null) {
							recorder.release();
							recorder = null;
						}
						filenameField.setEnabled(true);
						
						MessageDialog md = new MessageDialog(getContext(), RecorderApp.this);
						md.setMessage(getContext().getString(R.string.app_recorder));
						md.setMessage2(getContext().getString(R.string.app_recorder_error_prepare));
						md.showDialog();
						
					}
					
				}
				
			}
			
		});
		
		filenameField.addTextChangedListener(new TextWatcher() {
			
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	baseName = filenameField.getText().toString();;
		    	description = baseName;
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    @Override
		    public void afterTextChanged(Editable s) {
		    }
		});
		
		// Setting the field text also fires the watcher, which assigns the same name to baseName
		// and description again.
		this.resetName();
		
		return view;
		
	}


	/**
	 * Expects recorder to be non-null. The path is copied into a final local so the dialog
	 * callback keeps this recording's file even if outputPath changes later. A stop that fails,
	 * as before any audio came in or after a recorder error, is reported as an error.
	 */
	private void stopRecording(boolean isError) {

		// stop throws when no valid audio was captured, and that case is shown as an error.
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			isError = true;
		}
		recorder.release();
		recorder = null;
		
		if (isError) {

			final String savedPath = outputPath;
			
			YesNoDialog md = new YesNoDialog(getContext(), RecorderApp.this); 
			md.setMessage(getContext().getString(R.string.app_recorder));
			md.setMessage3(getContext().getString(R.string.app_recorder_error_during, outputPath));
			md.setCallback(new ResultListener(){

				@Override
				public void onResult(Object res) {
					if (res == "yes") {
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(savedPath)), "audio/*");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent r = Intent.createChooser(intent, getContext().getResources().getString(R.string.common_openwith));
							r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(r);
						} catch (Exception e) {
							FaLog.warn("Cannot open music player.", e);
						}	
					}
				}
				
			});
			md.showDialog();
			
		} else {

			final String savedPath = outputPath;

			YesNoDialog md = new YesNoDialog(getContext(), RecorderApp.this); 
			md.setMessage(getContext().getString(R.string.app_recorder));
			md.setMessage3(getContext().getString(R.string.app_recorder_saved, outputPath));
			md.setCallback(new ResultListener(){

				@Override
				public void onResult(Object res) {
					if (res == "yes") {
						try {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(savedPath)), "audio/*");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Intent r = Intent.createChooser(intent, getContext().getResources().getString(R.string.common_openwith));
							r.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(r);
						} catch (Exception e) {
							FaLog.warn("Cannot open music player.", e);
						}	
					}
				}
				
			});
			md.showDialog();
			
		}
		
		// Resets the controls; a fresh timestamp name is generated only when baseName still equals
		// the name this recording used.
		filenameField.setEnabled(true);
		
		recording = false;
		timeView.setText("00:00");
		if (lastName.equals(baseName)) {
			this.resetName();
		}
		recordButton.setImageDrawable(ThemeUtils.getThemeDrawable(getContext(), R.attr.icRecord));
	
	}
	
	/**
	 * Builds "recording_" followed by year, month, day, then hour, minute and second, each passed
	 * through padTwo. The month is zero-based, so March gives 2 + 1, which padTwo turns into "03".
	 * The hour comes from Calendar.HOUR, the 0 to 11 field.
	 */
	private void resetName() {
		
		Calendar now = Calendar.getInstance();
		baseName = "recording_" + padTwo(now.get(Calendar.YEAR)) + "-" + padTwo(now.get(Calendar.MONTH) + 1) + "-" + 
				padTwo(now.get(Calendar.DAY_OF_MONTH)) + "_" + padTwo(now.get(Calendar.HOUR)) + "-" + 
			    padTwo(now.get(Calendar.MINUTE)) + "-" + padTwo(now.get(Calendar.SECOND)); 
		description = baseName;
		filenameField.setText(baseName);
		filenameField.setSelection(filenameField.getText().length());
		
	}
	
	/**
	 * Prefixes a zero only to single-character values: 5 becomes "05", while 12 and a four-digit
	 * year pass through unchanged.
	 */
	private String padTwo(int value) {
		String v = String.valueOf(value);
		if (v.length() == 1) {
			return "0" + v;
		}
		return v;
	}
	
}
