/*
 * A floating-window music player that keeps a playlist of local files and stream URLs, saves it as
 * M3U text in current.m3u8 after each edit, and plays it through a VlcPlayer. getView builds
 * everything: it reads the repeat and shuffle settings, wires the buttons and seek bars, starts a
 * 250 ms refresh timer, loads the saved playlist, takes a partial wake lock and registers a
 * call-state listener; destroy releases these. Every track change goes through playTrack, which
 * records history and index, and then playFile, which stops, prepares and starts the player. The
 * completion listener picks the next track by repeat, shuffle or list order. The songs Vector is
 * shared with the list adapter, and most methods use the views and player that getView sets up, so
 * getView has to run first.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.appdescriptors.MusicSelectorDescriptor;
import com.selvalix.android.flapps.apps.dialogs.FileChooserDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.apps.dialogs.TwoInputDialog;
import com.selvalix.android.flapps.apps.support.VlcPlayer;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;


/**
 * onSave and onLoad turn the playlist into M3U text and back; the class calls them itself for
 * current.m3u8 and also hands itself to the FileChooserDialog as its listener.
 */
public class MusicPlayer extends AppWindowBase implements FileChooserDialog.FileIoListener {
	
	/**
	 * Both flags are read from the "General" preferences in getView and written back whenever
	 * either menu toggle changes.
	 */
	private boolean repeatOne = false;
	private boolean shuffle = false;

	/**
	 * Rebuilt by the refresh timer as "name (mm:ss / mm:ss)".
	 */
	private String currentDescription = null;
	
	private ImageButton butPlay = null;
	private ImageButton butPrev = null;
	private ImageButton butNext = null;
	private SeekBar barProgress = null;
	private SeekBar barVolume = null;
	private TextView labPosition = null;
	private ListView viewSongs = null;
	/**
	 * This same Vector is the backing list of TrackAdapter, so changes show after invalidateViews,
	 * and sortTracks rewrites it in place through the adapter's clear and add.
	 */
	private Vector<Track> songs = new Vector<Track>();
	private VlcPlayer mp = null;
	private Timer progressTimer = null;
	/**
	 * A value of -1 means no track has been chosen yet; playTrack sets it from songs.indexOf,
	 * which also gives -1 for a Track object that is not in the list.
	 */
	private int currentIndex = -1;
	/**
	 * True while the user drags the progress bar, so the timer does not move the thumb under their
	 * finger.
	 */
	private boolean seeking = false;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Every played track is appended here; Prev in shuffle mode walks backwards through it.
	 */
	private LinkedList<Track> history = new LinkedList<Track>();
	private FileChooserDialog playlistManager = null;
	private File playlistFile = null;
	private CallStateListener phoneListener = null;
	/**
	 * Checked by the completion listener: when true, playback stops at the end instead of moving
	 * on; playTrack clears it.
	 */
	private boolean stopRequested = false;
	/**
	 * Null until playFile first runs, and while null the timer shows nothing and the play button
	 * does nothing.
	 */
	private String currentPath = null;
	/**
	 * pausePlayback sets both flags together and resume or play clear them; the play button
	 * resumes only when pausedForCall is set and otherwise restarts the file.
	 */
	private boolean pausedForCall = false;
	private boolean paused = false;
	/**
	 * Compared by identity in the adapter to colour the playing row.
	 */
	private Track currentTrack = null;

	@Override
	public String getCurrentDescription() {
		return currentDescription;
	}

	/**
	 * Each release runs in its own try, so a null player, timer or wake lock (for example when
	 * getView never ran) does not skip the steps after it; LISTEN_NONE unregisters the call
	 * listener.
	 */
	@Override
	public void destroy() {
		
		stopPlayback();
		
		try {
			mp.close();
		} catch (Exception e) {
		}
		// Clearing mp lets initPlayer build a new player if playFile runs again.
		mp = null;
		
		try {
			progressTimer.cancel();
		} catch (Exception e) {
		}
						
		try {
			wakeLock.release();
		} catch (Exception e) {
		}
		
		try {
			((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
		}
		
	}

	@Override
	public WindowMenu getContextMenu() {
		
		// Ids 0 and 1 are used for both the add items (type 9) and the toggles (type 7), so
		// processContextMenu checks the type first; the 88xx playlist items are handled only by
		// playlistManager.
		WindowMenu menu = new WindowMenu(getContext(), this);
		
		menu.addItem(new MenuItem2(9, getContext().getString(R.string.app_musicplayer_menu_addfiles)).setId(0));
		menu.addItem(new MenuItem2(9, getContext().getString(R.string.app_musicplayer_menu_addstream)).setId(1));

		menu.addItem(new MenuItem2(11, getContext().getString(R.string.app_musicplayer_menu_new_plist)).setId(8801));
		menu.addItem(new MenuItem2(14, getContext().getString(R.string.app_musicplayer_menu_load_plist)).setId(8802));
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_musicplayer_menu_save_plist)).setId(8803));
		menu.addItem(new MenuItem2(6, getContext().getString(R.string.app_musicplayer_menu_save_as_plist)).setId(8804));
		
		menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_musicplayer_menu_repeat)).setId(0).setChecked(repeatOne));
		menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_musicplayer_menu_random)).setId(1).setChecked(shuffle));
		
	    menu.setExtended(true);
	    
		return menu;
	}

    /**
     * Stream entries, meaning paths that contain "://", get an "#EXTINF:0,title" line so their
     * custom names survive a reload; local files do not need one, because Track(path) takes the
     * title from the file name again. For example, a stream titled Radio is written as
     * "#EXTINF:0,Radio" followed by its URL.
     */
    @Override
	public void onSave(OutputStream os) throws IOException {

    	BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
    	bw.write("#EXTM3U");
    	bw.newLine();
    	bw.newLine();
    	
    	for (Track t : songs) {
    		
    		if (t.path.contains("://")) {
    			bw.write("#EXTINF:0," + t.title);
        		bw.newLine();
    		}
			

			bw.write(t.path);
			bw.newLine();
			bw.newLine();
			
    	}

		bw.flush();
    	// Closing the writer also closes the stream it wraps, including the FileOutputStream from
    	// savePlaylistToFile.
    	bw.close();
    	
	}

    @Override
	public void onLoad(InputStream is) throws IOException {
		
    	// The old list is cleared before parsing, so a read that fails partway leaves only the
    	// entries read so far.
    	songs.removeAllElements();
    	history.clear();
    	stopPlayback();
    	
    	BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    	String line;
    	String name = null;
    	
    	while ((line = br.readLine()) != null) {
    		line = line.trim();
    		if (line.length() == 0) continue;
    		
    		// An #EXTINF line names the next non-comment line and then falls through to the skip
    		// below; a line with no comma keeps the earlier pending name.
    		if (line.startsWith("#EXTINF")) {
    			int ci = line.indexOf(",");
    			// Only the first comma splits, so "#EXTINF:0,Rock, Live" gives the name "Rock,
    			// Live".
    			if (ci != -1) name = line.substring(ci + 1).trim();
    		}
    		
    		if (line.startsWith("#")) continue;
    		
    		// The pending name is used once and then cleared; entries are kept in file order,
    		// duplicates included, and are not sorted.
    		if (name != null) {
    			songs.add(new Track(line, name));
    			name = null;
    		} else {
    			songs.add(new Track(line));
    		}
    		
    	}
    	
    	viewSongs.invalidateViews();
    	// The loaded list is written straight back to current.m3u8, even when current.m3u8 was the
    	// file just read.
    	savePlaylistToFile();
		
	}

	@Override
	public void onReset() {
		songs.removeAllElements();
    	history.clear();
		viewSongs.invalidateViews();
		savePlaylistToFile();
		stopPlayback();
	}

	@Override
	public void processContextMenu(MenuItem2 item) {
		
		// Every item goes to playlistManager first, whatever its type.
		playlistManager.processContextMenu(item);
		
		if (item.getType() == 9) {
			if (item.getId() == 0) {
				// Opens the music selector window and makes it a child of this window when it
				// opens.
				FloatWindow w = FloatingService.openHeaderWindow(new MusicSelectorDescriptor(getContext(), this));
				if (w != null) getWindow().addChild(w);
			}
			if (item.getId() == 1) {
				
				TwoInputDialog dlg = new TwoInputDialog(getContext(), this);
				dlg.setMessage(getContext().getString(R.string.app_musicplayer_menu_addstream));
				dlg.setHints(getContext().getString(R.string.common_name), getContext().getString(R.string.common_url));
				dlg.setCallback(new ResultListener(){

					@Override
					public void onResult(Object result) {
						if (result != null) {
							
							// The entries follow the order of setHints: s[0] is the name and s[1]
							// is the URL. Unlike addTrack, this does not sort.
							String[] s = (String[]) result;
							Track tt = new Track(s[1], s[0]);
							songs.add(tt);
							savePlaylistToFile();
					    	viewSongs.invalidateViews();
							
						}
						
					}
					
				});
				dlg.showDialog();
				
			}
		}
		
		if (item.getType() == 7) {
			// Both preferences are rewritten each time, so the stored pair always matches the two
			// fields.
			if (item.getId() == 0) repeatOne = item.isChecked();
			if (item.getId() == 1) shuffle = item.isChecked();
			SharedPreferences.Editor ed = FileSharedPreferences.getInstance(getContext(), "General").edit();
			ed.putBoolean("MUSIC_SET_REPEATONE", repeatOne);
			ed.putBoolean("MUSIC_SET_PLAYRANDOM", shuffle);
			ed.commit();
		}
		
	}
	
	/**
	 * Creates the player only once; later calls do nothing while mp is set.
	 */
	private void initPlayer() {
		if (mp == null) {
			
			mp = new VlcPlayer(getContext());
			mp.setListener(new VlcPlayer.PlaybackListener(){

				@Override
				public void onCompleted() {
					if (stopRequested) {
	    				stopPlayback();
	    			} else {
	    				if (repeatOne) {
	    					playFile(currentPath);
	    				} else {
	    					if (shuffle) {
	    						if (songs.size() > 0) {
	    							try {
	    								Random r = new Random();
	    								// Gives an index in 0..size-1, which can be the track that
	    								// just finished.
	    								int ind = Math.abs(r.nextInt(songs.size()));
	    								playTrack(songs.get(ind));
	    							} catch (Exception e) {
	    							}
	    						}
	    					} else {
	    						currentIndex++;
	    						// Wraps around: with 3 songs, index 2 becomes 3, which equals the
	    						// size, so it goes back to 0. If get throws, the exception is
	    						// swallowed and playback simply ends.
	    						if (currentIndex == songs.size()) currentIndex = 0;
	    						try {
	    							playTrack(songs.get(currentIndex));
	    						} catch (Exception e) {
	    						}
	    					}
	    				}
	    			}
				}
				
			});
			
		}
	}

	@Override
	public View getView() {
    	
    	// The autosave file's name is excluded from the chooser.
    	playlistManager = new FileChooserDialog(getContext(), this, "m3u8", "playlists", true, R.drawable.ico_music, "music", this);
    	playlistManager.excludeName("current.m3u8");
		
    	LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
    	repeatOne = prefs.getBoolean("MUSIC_SET_REPEATONE", false);
    	shuffle = prefs.getBoolean("MUSIC_SET_PLAYRANDOM", false);
		
		final View v = inflater.inflate(R.layout.app_33_music_view, null);
			
		butPlay = (ImageButton) v.findViewById(R.id.app33_play);
		butPrev = (ImageButton) v.findViewById(R.id.app33_prev);
		butNext = (ImageButton) v.findViewById(R.id.app33_next);
		barProgress = (SeekBar) v.findViewById(R.id.app33_seek);
		barVolume = (SeekBar) v.findViewById(R.id.app33_volume);
		labPosition = (TextView) v.findViewById(R.id.app33_time);
		viewSongs = (ListView) v.findViewById(R.id.app33_filelist);
		viewSongs.setDivider(null);
		viewSongs.setBackgroundColor(ThemeUtils.getThemedColor(getContext(), R.attr.appContent));
		
		try {
			// The constructor sorts songs, which is normally still empty at this point because the
			// playlist is loaded further down.
			TrackAdapter aa = new TrackAdapter(getContext());
			viewSongs.setAdapter(aa);
		} catch (Exception e) {
			e.printStackTrace();
		}

		initPlayer();
		
		// create event listeners
		butPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!mp.isTimerActive()) {
					// With nothing chosen, Prev starts at the last track; on an empty list get(-1)
					// throws and the exception is swallowed.
					if (currentIndex == -1) {
						currentIndex = songs.size() - 1;
						try {
							playTrack(songs.get(currentIndex));
						} catch (Exception e) {
						}
					} else {
						if (shuffle) {
							try {
								// Drops the current entry, takes the one before it, and removes
								// that too, because playTrack appends it again. History [A,B,C]
								// playing C becomes [A], then [A,B] while B plays. With only one
								// entry getLast throws, nothing plays and the history is left
								// empty.
								history.removeLast();
								Track f = history.getLast();
								history.removeLast();
								playTrack(f);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							currentIndex--;
							// Index 0 goes to -1 and then wraps to size-1.
							if (currentIndex < 0) currentIndex = songs.size() - 1;
							try {
								playTrack(songs.get(currentIndex));
							} catch (Exception e) {
							}
						}
					}
				}
				
			}
		});

		butNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!mp.isTimerActive()) {
					if (currentIndex == -1) {
						// With nothing chosen, Next starts at the first track.
						currentIndex = 0;
						try {
							playTrack(songs.get(currentIndex));
						} catch (Exception e) {
						}
					} else {
						if (shuffle) {
    						if (songs.size() > 0) {
    							try {
    								Random r = new Random();
    								int ind = Math.abs(r.nextInt(songs.size()));
    								playTrack(songs.get(ind));
    							} catch (Exception e) {
    							}
    						}
						} else {
			    			currentIndex++;
			    			if (currentIndex == songs.size()) currentIndex = 0;
			    			try {
			    				playTrack(songs.get(currentIndex));
			    			} catch (Exception e) {
			    			}
						}
					}
				}
				
			}
		});
		
		butPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Play toggles: a playing track pauses, a call-paused track resumes, and anything
				// else restarts currentPath from the beginning, which does nothing when it is
				// null.
				if (mp != null && mp.isPlaying()) {
					pausePlayback();
				} else if (mp != null && paused) {
					if (pausedForCall) {
						resumePlayback();
					} else {
						playFile(currentPath);
					}
				} else {
					playFile(currentPath);
				}
			}
		});
		
		
		progressTimer = new Timer();
		// The task runs on the Timer's own thread every 250 ms after a 250 ms delay, so all view
		// work is posted to v's UI thread.
		progressTimer.scheduleAtFixedRate(new TimerTask(){

			@Override
			public void run() {
				
				v.post(new Runnable(){

					@Override
					public void run() {
						
						try {

							if (currentPath != null) {
								if (!seeking) {
									
									// The bar uses the player's own time units, so the values that
									// onProgressChanged passes back to seekTo match them.
									barProgress.setMax((int) mp.getLength());
									barProgress.setProgress((int) mp.getTime());
									
									labPosition.setText(formatTime(mp.getTime()) + " / " + formatTime(mp.getLength()));

									// Keeps the text after the last '/', so "/sdcard/Music/a.mp3"
									// shows as "a.mp3 (01:05 / 03:20)".
									int inx = currentPath.lastIndexOf("/");
									String str = currentPath;
									if (inx != -1) str = currentPath.substring(inx + 1);
									currentDescription = str + " (" + formatTime(mp.getTime()) + " / " + formatTime(mp.getLength()) + ")";
									ActiveWindowsApp.refresh(false);
									
								}
							}
							
						} catch (Exception e) {
						}
						
					}
					
				});
				
				
			}
			
		}, 250, 250);
		
		barProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 @Override
			 public void onStopTrackingTouch(SeekBar arg0) {
				 seeking = false;
			 }
			 
			 @Override
			 public void onStartTrackingTouch(SeekBar arg0) {
				 seeking = true;
			 }
			 
			 @Override
			 public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				 // Seeks only on user changes; otherwise the timer's setProgress calls would make
				 // the player seek to where it already is.
				 if (arg2) {
					 try {
						 mp.seekTo((long) arg1);
					 } catch (Exception e) {
					 }
					 
				 }
			 }
		 });
		
		barVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			 @Override
			 public void onStopTrackingTouch(SeekBar bar) {
				 // The volume is applied live while dragging but stored only on release; playFile
				 // reads this stored value to start each new track.
				 SharedPreferences.Editor ed = FileSharedPreferences.getInstance(getContext(), "General").edit();
				 ed.putInt("MUSIC_VOLUME", bar.getProgress());
				 ed.commit();
			 }
			 
			 @Override
			 public void onStartTrackingTouch(SeekBar arg0) {
			 }
			 
			 @Override
			 public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				 if (arg2 && mp != null) mp.setVolume(arg1);
			 }
		 });
				
	    // This is not a user change, so the listener does not call setVolume; it only shows the
	    // saved level, which defaults to 100.
	    barVolume.setProgress(FileSharedPreferences.getInstance(getContext(), "General").getInt("MUSIC_VOLUME", 100));					
	    playlistFile = StorageFiles.getOrCreateAppFile(getContext(), "playlists", "current.m3u8");
	    if (!playlistFile.getParentFile().exists()) playlistFile.getParentFile().mkdirs();
		if (playlistFile.exists()) {
	    	try {
		    	onLoad(new FileInputStream(playlistFile));
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }

	    stopPlayback();
	    
	    
	    // When the window was opened for a file, the existing entry with the same path is reused
	    // (the last match wins), so the identity checks in indexOf and the row highlight match it.
	    // Otherwise the file is added and sorted, and the new entry is found by path. If addTrack
	    // fails, t is not in songs and currentIndex becomes -1.
	    if (this.getWindowSettings().filePath != null) {

	    	Track t = new Track(this.getWindowSettings().filePath);
	    	
	    	boolean wasThere = false;
	    	for (Track o : songs) {
	    		if (o.path.equals(t.path)) {
	    			wasThere = true;
	    			t = o;
	    		}
	    	}
	    	
	    	if (!wasThere) {
	    		this.addTrack(this.getWindowSettings().filePath);
	    		
		    	for (Track o : songs) {
		    		if (o.path.equals(t.path)) {
		    			t = o;
		    		}
		    	}
	    		
	    	}
	    	playTrack(t);
	    }
	    
	    // lock
	    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
	    try {
	    	// A partial wake lock keeps the CPU running with the screen off so playback continues;
	    	// destroy releases it.
	    	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getContext().getString(R.string.app_musicplayer));
	    	wakeLock.acquire();
	    } catch (Exception e) {
	    }
	    
	    // track incoming calls
	    phoneListener = new CallStateListener();
	    TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    
		return v;
    	
	}
	
	private void stopPlayback() {

		// The flags are cleared only if stop() succeeds. prepare() runs in its own try so it happens
		// even when stop() throws.
		try {
			// The icon is set before stop, so it shows play even if stop throws.
			butPlay.setImageDrawable(ThemeUtils.getThemedDrawable(getContext(), R.attr.icPlPlay));
			mp.stop();
			pausedForCall = false;
			paused = false;
		} catch (Exception e) {
		}
		
		try {
			mp.prepare();
		} catch (Exception e) {
		}

	}

	private void pausePlayback() {
		try {
			// Does nothing when not playing; setting pausedForCall makes the play button resume
			// rather than restart.
			if (mp.isPlaying()) {
				paused = true;
				pausedForCall = true;
				butPlay.setImageDrawable(ThemeUtils.getThemedDrawable(getContext(), R.attr.icPlPlay));
				mp.pause();
			}
		} catch (Exception e) {
		}
	}

	private void resumePlayback() {
		try {
			// The flags and icon change before resume, so they are updated even if resume throws.
			paused = false;
			pausedForCall = false;
			butPlay.setImageDrawable(ThemeUtils.getThemedDrawable(getContext(), R.attr.icPlPause));
			mp.resume();
		} catch (Exception e) {
		}
	}

	private void playFile(String path) {
		if (path != null) {
    		
    		butPlay.setImageDrawable(ThemeUtils.getThemedDrawable(getContext(), R.attr.icPlPause));
    		
			paused = false;
			pausedForCall = false;
    		
    		// Stop and prepare each have their own try, so a failing stop does not block prepare;
    		// initPlayer rebuilds mp if destroy cleared it.
    		try {
    			mp.stop();
    		} catch (Exception e) { }
    		
    		try {
    			mp.prepare();
    		} catch (Exception e) { }

    		try {
    			initPlayer();
   				mp.playWithVolume(path, FileSharedPreferences.getInstance(getContext(), "General").getInt("MUSIC_VOLUME", 100));
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
    		
    		// Set even when play throws, so the timer and the play button keep pointing at this
    		// path.
    		currentPath = path;

    	}
	}

	private void playTrack(Track track) {
		
		history.add(track);
		
		// Track does not override equals, so this finds the object by identity; a new Track with
		// the same path gives -1.
		currentIndex = songs.indexOf(track);
		viewSongs.smoothScrollToPosition(currentIndex);
		// Set before invalidateViews so the highlighted row changes in the same redraw.
		currentTrack = track;
		viewSongs.invalidateViews();
		stopRequested = false;
		playFile(track.path);
		
	}
	
	/**
	 * Synchronized so two saves on this instance do not write the file at once; FileOutputStream
	 * truncates it before writing.
	 */
	private synchronized void savePlaylistToFile() {
		try {
			onSave(new FileOutputStream(playlistFile));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	public WindowDefaults getSettings() {

    	return new WindowDefaults(220, 250, true);
    	
	}
    
    /**
     * Sorting rewrites songs and merges an entry with the same title and path. Exceptions are
     * swallowed: if the views do not exist yet, the track stays in songs but is not saved.
     */
    public void addTrack(String path) {
    	try {
    		
    		songs.add(new Track(path));
			viewSongs.invalidateViews();
			((TrackAdapter)viewSongs.getAdapter()).sortTracks();
			savePlaylistToFile();

    	} catch (Exception e) {
    		
    	}
    }

	private void scanDirectory(File f) {
		// listFiles returns null for unreadable paths or non-directories, and those are skipped.
		// The walk goes depth-first into subdirectories.
		File files[] = f.listFiles();
		if (files != null) {
			for (File file : files) {
				
				if (file.isDirectory()) {
					scanDirectory(file);
				} else {
				
					boolean ok = false;

			    	// The name is lowercased before the extension checks, so "SONG.MP3" also
			    	// matches.
			    	String s = file.getName().toLowerCase();

			    	if (s.endsWith(".aac")) ok = true;
			    	if (s.endsWith(".aiff")) ok = true;
			    	if (s.endsWith(".au")) ok = true;
			    	if (s.endsWith(".ts")) ok = true;
			    	if (s.endsWith(".flac")) ok = true;
			    	if (s.endsWith(".amr")) ok = true;
			    	if (s.endsWith(".3gp")) ok = true;
			    	if (s.endsWith(".m4a")) ok = true;
			    	if (s.endsWith(".mp3")) ok = true;
			    	if (s.endsWith(".mid")) ok = true;
			    	if (s.endsWith(".ogg")) ok = true;
			    	if (s.endsWith(".oga")) ok = true;
			    	if (s.endsWith(".wav")) ok = true;
			    	if (s.endsWith(".wm")) ok = true;
			    	if (s.endsWith(".wma")) ok = true;
			    	if (s.endsWith(".xm")) ok = true;
			    	if (s.endsWith(".mod")) ok = true;
			    	if (s.endsWith(".midi")) ok = true;
					
					if (ok) {
						
						try {							
							// Tracks are added unsorted; addFolder sorts and saves once after the
							// whole walk.
							songs.add(new Track(file.getCanonicalPath()));
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					
				}
			}
		}
	}
	
    public void addFolder(String directory) {
    	try {
    		
    		scanDirectory(new File(directory));
			viewSongs.invalidateViews();
			((TrackAdapter)viewSongs.getAdapter()).sortTracks();
			savePlaylistToFile();
			
    	} catch (Exception e) {
    		
    	}
    }
    
    /**
     * Turns milliseconds into mm:ss without capping minutes at 60: 3725000 gives 3725 s, which is
     * 62 min 5 s, shown as "62:05".
     */
    public String formatTime(long time) {
        long durationInSeconds = time / 1000;
        int duration = (int) durationInSeconds / 60;
        int durationInSeconds2 = (int) durationInSeconds % 60;
        String duration0 = String.valueOf(duration);
        String duration2 = String.valueOf(durationInSeconds2);

        if (duration0.length() < 2) {
            duration0 = "0" + duration0;
        }
        if (duration2.length() < 2) {
            duration2 = "0" + duration2;
        }

        return duration0 + ":" + duration2;
    }
	
	/**
	 * Backed directly by songs; each row shows a track title with a tap-to-play action and a
	 * delete button.
	 */
	private class TrackAdapter extends ArrayAdapter<Track> {
		
		public TrackAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, songs);
			sortTracks();
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are reused through convertView, so both click listeners are set again on every
			// bind to capture this row's track.
			final Track track = getItem(position);
			final View v;

			if (convertView == null) {
				
	            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.app_33_music_onefile, null);

	        } else {
	        	v = convertView;
	        }  
			
			TextView labName = (TextView)v.findViewById(R.id.app1_name1);
			labName.setText(track.title);
			
			if (track == currentTrack) {
				labName.setTextColor(ThemeUtils.getThemedColor(getContext(), R.attr.appTextGreen));
			} else {
				labName.setTextColor(ThemeUtils.getThemedColor(getContext(), R.attr.appText));
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mp.isTimerActive()) {
						playTrack(track);
					}
				}
			});
			
			((ImageView)v.findViewById(R.id.app1_delete)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Stops playback when the deleted path is the current one, compared by path,
					// then removes this object from songs and every copy of it from history so
					// Prev cannot return to it.
					if (track.path.equals(currentPath)) stopPlayback();
					
					songs.remove(track);
					while (history.removeFirstOccurrence(track)) {}
					
					viewSongs.invalidateViews();
					
					savePlaylistToFile();
					
				}
			});
			
	        return v;
	    }
		
		public void sortTracks() {
			
			// Only the position number is kept, not the item, so after sorting the selection may
			// land on a different track; -1 falls back to 0.
			int firstInx = MusicPlayer.this.viewSongs.getSelectedItemPosition();
			
			// Ordered by String.compareTo on titles, which is case-sensitive, so "Zed" sorts
			// before "apple". Equal titles fall back to the path, so only the same file twice
			// collapses into one entry.
			TreeSet<Track> sortedTracks = new TreeSet<Track>(new Comparator<Track>() {
	            @Override
	            public int compare(Track arg0, Track arg1) {
	                return compareTitles(arg0, arg1);
	            }
	            
	            public int compareTitles(Track arg0, Track arg1) {
	            	int byTitle = arg0.title.compareTo(arg1.title);
	            	return byTitle != 0 ? byTitle : arg0.path.compareTo(arg1.path);
	            }
	        });
			
			for (int i = 0; i < this.getCount(); i++) {
				sortedTracks.add(getItem(i));
			}
			
			// clear empties songs itself, because the adapter is backed by it, and the sorted
			// tracks are then added back in order.
			clear();
			for (Track track : sortedTracks) {
				this.add(track);
			}
			
			if (firstInx == -1) {
				MusicPlayer.this.viewSongs.setSelection(0);			
			} else {
				MusicPlayer.this.viewSongs.setSelection(firstInx);				
			}
			this.notifyDataSetChanged();
			
		}
		
	}
	
	/**
	 * No equals or hashCode, so list lookups and the highlight check compare objects by identity.
	 */
	private class Track {

		private String path = null;
		private String title = null;
		
		public Track(String path) {
			this.path = path;
			// Title is the file name without its last extension: "/m/Song.v2.mp3" gives "Song.v2",
			// a name with no dot stays as it is, and ".hidden" gives an empty title.
			this.title = new File(path).getName();
			int ind = this.title.lastIndexOf(".");
			if (ind != -1) this.title = this.title.substring(0, ind);
		}
		
		public Track(String path, String title) {
			this.path = path;
			this.title = title;
		}
	
	}
	
	/**
	 * resumeAfterCall remembers whether music was playing when the call began. RINGING records the
	 * current state and pauses; OFFHOOK ORs in the earlier value, because answering a ringing call
	 * finds the music already paused; IDLE resumes if the flag is set and then clears it. For
	 * example, playing, then RINGING, then OFFHOOK, then IDLE ends with playback resumed.
	 */
	private class CallStateListener extends PhoneStateListener {
		
		private boolean resumeAfterCall = false;

	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	            case TelephonyManager.CALL_STATE_IDLE: {
	                if (resumeAfterCall) resumePlayback();
	                resumeAfterCall = false;
	                break; 
	            }
	            case TelephonyManager.CALL_STATE_OFFHOOK: {
					resumeAfterCall = mp.isPlaying() || resumeAfterCall;
					pausePlayback();
					break; 
				}

	            case TelephonyManager.CALL_STATE_RINGING: {
					resumeAfterCall = mp.isPlaying();
					pausePlayback();
					break; 
				}
	        }
	    }
	}
	
}
