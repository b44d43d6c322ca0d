/*
 * Builds the settings screen from an XML preference resource and keeps the app-wide AppSettings
 * singleton and the floating service in step with each change. Each init method looks up
 * preferences by key and attaches listeners. A listener writes the new value into AppSettings and,
 * for some keys, sends a named command to the service. While the fragment is resumed, it is bound
 * to FloatingService and registered for shared-preference changes, so each persisted change also
 * sends the whole serialized AppSettings through a Messenger. onResume binds and registers,
 * onPause undoes both, and sendSettingsToService does nothing until the binding has delivered a
 * Messenger.
 */
package com.selvalix.android.flapps.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.backup.DeviceInfo;
import com.selvalix.android.flapps.common.AppSettings;
import com.selvalix.android.flapps.common.LanguageList;
import com.selvalix.lib.preference.SliderPreference;
import com.selvalix.lib.preference.VersionPreference;
import com.selvalix.tools.log.FaLog;

import java.io.ObjectOutputStream;

public class SettingsFragment extends PreferenceFragment {


    /**
     * Service connection state.
     */
    boolean serviceBound = false;
    /**
     * Wraps the service's binder. It is set in onServiceConnected and cleared in
     * onServiceDisconnected, so it is null before the first connection and after the service is
     * lost. sendSettingsToService uses it only while serviceBound is true.
     */
    Messenger serviceMessenger;

    /**
     * Preferences.
     */
    private SharedPreferences prefs = null;

    
    /**
     * ON CREATE
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(null);

        // Adjust language (for some devices)
        AppSettings.getInstance().reapplyLanguage (getActivity());

        // Load settings
        addPreferencesFromResource(com.valejo.floatwindows.free.R.xml.settings);

        // Get preferences
        prefs = getPreferenceManager().getSharedPreferences();

        // Inits
        initGeneralPrefs();
        // These calls must come after addPreferencesFromResource, because each one finds
        // preferences by key and casts them. A key absent from the XML makes findPreference return
        // null, and the listener setup then throws.
        initQuickLaunchPrefs();
        initFmenuPrefs();
        initMiniconPrefs();
        initWindowPrefs();
        initVersionPref();
    }


    
    /**
     * On Pause
     */
    @Override
    public void onPause() {
	
	    // Prepare actions
        super.onPause();

        // Disconnect from service
        if (serviceBound)
            getActivity().unbindService(serviceConnection);


        // Unregister from observer
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }



    /**
     * onResume
     */
    @Override
    public void onResume() {
	
	    // Prepare
        super.onResume();

        // Bind service
        Intent intent = new Intent (getActivity(), FloatingService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
        // asynchronously, so serviceMessenger stays null until onServiceConnected runs, and
        // changes made before then are not sent.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	
	    // Register in changes
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }
    


    /**
     * Service - ON CONNECTED
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * onServiceConnected
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            serviceBound = true;
            // Wrapping the binder in a Messenger gives the one-way channel that
            // sendSettingsToService posts to.
            serviceMessenger = new Messenger (iBinder);
        }



        /**
         * onServiceDisconnected
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService.
            // Clearing both fields stops sendSettingsToService from posting to a dead binder until
            // a new connection arrives.
            serviceMessenger = null;
            serviceBound = false;
        }
    };


    


    /**
     * Observer - preferences has been changed
     */
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Fires only after a value has been persisted, and only while registered between onResume
        // and onPause. The per-preference change listeners run before the value is saved, so one
        // toggle can produce two messages. Example: switching fmenu_enabled off first sends
        // "disable_fmenu" from its change listener, then this full-settings message for key
        // "fmenu_enabled".
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences preferences, String key) {

            // The key is passed through so that sendSettingsToService can flag a language change.
            // No command is attached here.
            sendSettingsToService(key, null);
        }
    };






    /**
     * Send settings to service
     */
    private void sendSettingsToService(String key, String command) {

        // Is service started?
        if (serviceBound) {

            // Prepare
            Message msg = Message.obtain(null, 1, 0, 0);
            // The message uses what = 1 with both args 0. The payload travels in this Bundle under
            // "prefsObject".
            Bundle bundle = new Bundle();

            try {
                org.apache.commons.io.output.ByteArrayOutputStream baos = new org.apache.commons.io.output.ByteArrayOutputStream();

                // Writes, in this order: the AppSettings object, a boolean that is true only for
                // the "general_language" key, a boolean telling whether a command follows, then
                // the command itself via writeUTF. The service has to read them back in the same
                // order. Example: sendCommand("refresh_fmenu") yields object, false, true,
                // "refresh_fmenu".
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                // writeObject needs AppSettings and everything it references to be Serializable.
                // Otherwise it throws NotSerializableException, which the catch below logs.
                oos.writeObject(AppSettings.getInstance());

                // The null check is needed because sendCommand always passes a null key.
                if (key != null && key.equals("general_language")) {
                    oos.writeBoolean(true);
                } else {
                    oos.writeBoolean(false);
                }

                if (command != null) {
                    oos.writeBoolean(true);
                    oos.writeUTF(command);
                } else {
                    oos.writeBoolean(false);
                }

                // ObjectOutputStream buffers block data internally. Flushing and closing before
                // toByteArray makes the trailing booleans and command reach the byte array.
                oos.flush();
                oos.close();

                bundle.putByteArray("prefsObject", baos.toByteArray());

            } catch (Exception e) {
                // The failure is logged, not rethrown, so a failed write does not end the
                // preference callback with an exception.
                FaLog.warn("Cannot transfer settings.", e);
            }



            msg.setData(bundle);
            try {
                // Messenger.send throws RemoteException when the service's process has died. It is
                // only printed here.
                serviceMessenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }







    /**
     * General settings - INIT
     */
    private void initGeneralPrefs() {

        // Enable
        CheckBoxPreference enabled = (CheckBoxPreference)findPreference("general_enabled");
        // AppSettings is updated before sendCommand, so the serialized object sent with
        // "fa_enable" or "fa_disable" already holds the new value. A CheckBoxPreference supplies a
        // Boolean, which makes the casts valid.
        enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppSettings.getInstance().setEnabled((Boolean) newValue);

                if ((Boolean)newValue)
                    sendCommand("fa_enable");
                else
                    sendCommand("fa_disable");

                // Returning true lets the preference store the value, which in turn fires
                // prefsListener. Returning false would reject the change.
                return true;
            }
        });


        // Notification
        CheckBoxPreference notification = (CheckBoxPreference)findPreference("general_notification");
        notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppSettings.getInstance().setNotificationEnabled((Boolean) newValue);
                // The command name reuses the preference key. The new flag travels inside the
                // serialized AppSettings.
                sendCommand("general_notification");
                return true;
            }
        });


        // Language
        Preference language = findPreference("general_language");
        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The summary is built from newValue because the stored value has not been written
                // yet when this listener runs.
                preference.setSummary (getLanguageSummary ((String) newValue));
                // No command is sent here. Once the value is persisted, prefsListener sends the
                // settings with the language flag set, because the key is "general_language".
                AppSettings.getInstance().setLanguage(getActivity(), (String) newValue, SettingsFragment.this.getActivity());
                return true;
            }
        });

        // Theme
        Preference theme = findPreference("general_theme");
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The theme travels to the service only through prefsListener's full-settings
                // message.
                preference.setSummary (getThemeSummary ((String)newValue));
                AppSettings.getInstance().setTheme((String) newValue);
                return true;
            }
        });

        // Font size
        Preference fontSize = findPreference("general_fontSize");
        fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary (getFontSizeSummary ((String)newValue));
                AppSettings.getInstance().setFontSize((String) newValue);
                return true;
            }
        });

        // INIT
        language.setDefaultValue(AppSettings.getInstance().getLanguage2());
        // The initial summary comes from AppSettings' language, not from the stored preference
        // string.
        language.setSummary (getLanguageSummary (AppSettings.getInstance().getLanguage2()));
        // Falls back to "normal" when nothing is stored. Any value other than "bigger" is shown as
        // the normal label.
        fontSize.setSummary(getFontSizeSummary(fontSize.getSharedPreferences().getString(fontSize.getKey(), "normal")));
        // An unrecognized or default theme code shows the light label, as getThemeSummary maps
        // every unlisted value to it.
        theme.setSummary(getThemeSummary(theme.getSharedPreferences().getString(theme.getKey(), "F5F5F5")));
    }


    /**
     * Window settings - INIT
     */
    private void initWindowPrefs() {

        // These four checkboxes only update AppSettings and send no command. The service learns of
        // them only through prefsListener's full-settings message.
        CheckBoxPreference maxicon = (CheckBoxPreference)findPreference ("winset_maxicon");
        CheckBoxPreference semitrans = (CheckBoxPreference)findPreference ("winset_semitrans");
        CheckBoxPreference navigationActionMode = (CheckBoxPreference)findPreference ("winset_normal_action_mode");
        CheckBoxPreference hwAudio = (CheckBoxPreference)findPreference ("winset_hw_audio");

        // Changed
        maxicon.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                AppSettings.getInstance().setWinsetMaxicon((Boolean) newValue);
                return true;
            }
        });

        // Changed
        semitrans.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                AppSettings.getInstance().setWinsetSemitrans ((Boolean) newValue);
                return true;
            }
        });

        // Changed
        navigationActionMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                AppSettings.getInstance().setWinsetNormalActionMode((Boolean) newValue);
                return true;
            }
        });

        // Changed
        hwAudio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                AppSettings.getInstance().setWinsetHwAudio((Boolean) newValue);
                return true;
            }
        });
    }



    /**
     * Fast menu settings - INIT
     */
    private void initFmenuPrefs() {

        // Preferences
        Preference configuration = findPreference("fmenu_configure");
        CheckBoxPreference enabled = (CheckBoxPreference)findPreference("fmenu_enabled");
        CheckBoxPreference right = (CheckBoxPreference)findPreference("fmenu_right");
        CheckBoxPreference fullPrefs = (CheckBoxPreference)findPreference("fmenu_fheight");
        CheckBoxPreference noswipePrefs = (CheckBoxPreference)findPreference("fmenu_noswipe");
	
      	// transparency
      	SliderPreference transparency = (SliderPreference)findPreference("fmenu_transparency");
      	SliderPreference backgroundTransparency = (SliderPreference)findPreference("fmenu_background_transparency");


        // Opens the fast-menu configuration activity. Returning true marks the click as handled.
        configuration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityFmenuConfig.start(getActivity());
                return true;
            }
        });


        // Enabled -
        enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setFmenuEnabled ((Boolean)newValue);

                // The command depends on the new value: true sends "enable_fmenu" and false sends
                // "disable_fmenu", each after AppSettings has been updated.
                if ((Boolean)newValue) {
                    sendCommand ("enable_fmenu");
                } else {
                    sendCommand ("disable_fmenu");
                }

                return true;
            }
        });


        // Right
        right.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setFmenuRight((Boolean) newValue);
                // Side and full-height changes both send "refresh_fmenu". The no-swipe option
                // below sends "refresh_fmenu_noshow" instead.
                sendCommand("refresh_fmenu");
                return true;
            }
        });



        // Full height
        fullPrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setFmenuFullHeight((Boolean) newValue);
                sendCommand("refresh_fmenu");
                return true;
            }
        });



        // No swipe dots
        noswipePrefs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setFmenuNoSwipe((Boolean) newValue);
                sendCommand("refresh_fmenu_noshow");
                return true;
            }
        });


        // Transparency
        transparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// The change listener only refreshes the summary and AppSettings. The service is
            	// told through prefsListener once the value is stored.
            	preference.setSummary(getPercentSummary((SliderPreference) preference, (Integer)newValue)); 
            	AppSettings.getInstance().setFmenuTransparency((Integer)newValue);
            	return true;
            }
        });
        
        // The slider callback updates AppSettings and sends "refresh_fmenu" directly, so the
        // service is refreshed from this path without waiting for the value to be stored.
        transparency.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {
			
			@Override
			public void onSliderChanged(int newValue) {
				AppSettings.getInstance().setFmenuTransparency(newValue);
				sendCommand("refresh_fmenu");
			}
		});

        
        

        // transparency
        backgroundTransparency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(getPercentSummary((SliderPreference) preference, (Integer)newValue));
                AppSettings.getInstance().setFmenuBackgroundTransparency((Integer)newValue);
                return true;
            }
        });

        backgroundTransparency.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {

            @Override
            public void onSliderChanged(int newValue) {
                AppSettings.getInstance().setFmenuBackgroundTransparency(newValue);
                sendCommand("refresh_fmenu");
            }
        });



        // Show the stored values
        transparency.setSummary (getStoredPercentSummary (transparency, 70));
        // Summaries start from the stored values, falling back to 70 and 100, expressed as a
        // percentage of each slider's range.
        backgroundTransparency.setSummary (getStoredPercentSummary (backgroundTransparency, 100));
    }






    /**
     * Quick launch settings - INIT
     */
    private void initQuickLaunchPrefs() {

        Preference hiddenAppsPref = (Preference)findPreference("qlaunch_hiddenapps");
        CheckBoxPreference enabledPref = (CheckBoxPreference)findPreference("qlaunch_enabled");
        CheckBoxPreference fmenuPref = (CheckBoxPreference)findPreference("qlaunch_fmenu");
        CheckBoxPreference lockPref = (CheckBoxPreference)findPreference("qlaunch_lock");

        // Stock size - status bar height, for new users only
        int defaultHeight = 32;
        // getIdentifier returns 0 when the platform has no such dimension, which keeps 32 as the
        // fallback. Otherwise the status bar height is used, in pixels.
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            defaultHeight = getActivity().getResources().getDimensionPixelSize(resourceId);
        }

        // Sliders
        SliderPreference sizePref = (SliderPreference)findPreference("qlaunch_size");
        SliderPreference transparencyPref = (SliderPreference)findPreference("qlaunch_transparency");

        hiddenAppsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                ActivityHiddenAppsConfig.start(getActivity());
                return true;
            }
        });



        // Enabled -
        enabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setQlaunchEnabled((Boolean) newValue);

                // Sends "enable_qlaunch" or "disable_qlaunch" after AppSettings holds the new
                // value.
                if ((Boolean)newValue) {
                    sendCommand ("enable_qlaunch");
                } else {
                    sendCommand ("disable_qlaunch");
                }

                return true;
            }
        });



        // FMENU -
        fmenuPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                // These two checkboxes send no command of their own.
                AppSettings.getInstance().setQlaunchFmenu ((Boolean)newValue);
                return true;
            }
        });


        // lock -
        lockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setQlaunchLock((Boolean) newValue);
                return true;
            }
        });



        // Size -
        sizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary (getPercentSummary ((SliderPreference) preference, (Integer)newValue));
                AppSettings.getInstance().setQlaunchSize((Integer)newValue);
                return true;
            }
        });
        sizePref.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {

            @Override
            public void onSliderChanged(int newValue) {
                // Like the fast-menu sliders, this callback pushes the value and sends
                // "refresh_qlaunch" directly.
                AppSettings.getInstance().setQlaunchSize(newValue);
                // send new preference to service
                sendCommand("refresh_qlaunch");
            }
        });


        // Transparency -
        transparencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(getPercentSummary((SliderPreference) preference, (Integer)newValue));
                AppSettings.getInstance().setQlaunchTransparency((Integer)newValue);
                return true;
            }
        });

        transparencyPref.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {

            @Override
            public void onSliderChanged(int newValue) {
                AppSettings.getInstance().setQlaunchTransparency(newValue);
                // send new preference to service
                sendCommand("refresh_qlaunch");
            }
        });



        // Sizes - set defaults
        if (sizePref.getSharedPreferences().getInt(sizePref.getKey(), -1) == -1) {
            // -1 serves as the "nothing stored" sentinel, so the size is seeded with the status
            // bar height only when no size has been saved yet.
            sizePref.setValue (defaultHeight);
        }

        // Show the stored values
        sizePref.setSummary (getStoredPercentSummary (sizePref, defaultHeight));
        // The transparency summary falls back to 90 when no value is stored.
        transparencyPref.setSummary (getStoredPercentSummary (transparencyPref, 90));
    }



    /**
     * Minicon settings - INIT
     */
    private void initMiniconPrefs() {

        // Follows the quick-launch setup under minicon_ keys, with its own status-bar default. Its
        // sliders also send "refresh_qlaunch".
        CheckBoxPreference lockPref = (CheckBoxPreference)findPreference("minicon_lock");

        // Stock size - status bar height, for new users only
        int defaultHeight = 32;
        int resourceId = getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            defaultHeight = getActivity().getResources().getDimensionPixelSize(resourceId);
        }

        // Sliders
        SliderPreference sizePref = (SliderPreference)findPreference("minicon_size");
        SliderPreference transparencyPref = (SliderPreference)findPreference("minicon_transparency");


        // lock -
        lockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

            public boolean onPreferenceChange (Preference pref, Object newValue) {

                AppSettings.getInstance().setMiniconLock((Boolean) newValue);
                return true;
            }
        });



        // Size -
        sizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary (getPercentSummary ((SliderPreference) preference, (Integer)newValue));
                AppSettings.getInstance().setMiniconSize((Integer)newValue);
                return true;
            }
        });
        sizePref.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {

            @Override
            public void onSliderChanged(int newValue) {
                AppSettings.getInstance().setMiniconSize(newValue);
                // send new preference to service
                sendCommand("refresh_qlaunch");
            }
        });


        // Transparency -
        transparencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(getPercentSummary((SliderPreference) preference, (Integer)newValue));
                AppSettings.getInstance().setMiniconTransparency((Integer)newValue);
                return true;
            }
        });

        transparencyPref.setOnSliderChangeListener(new SliderPreference.OnSliderChangeListener() {

            @Override
            public void onSliderChanged(int newValue) {
                AppSettings.getInstance().setMiniconTransparency(newValue);
                // send new preference to service
                sendCommand("refresh_qlaunch");
            }
        });



        // Sizes - set defaults
        if (sizePref.getSharedPreferences().getInt(sizePref.getKey(), -1) == -1) {
            // Same sentinel check as the quick-launch size: seeding happens only when minicon_size
            // has no stored value.
            sizePref.setValue (defaultHeight);
        }

        // Show the stored values
        sizePref.setSummary (getStoredPercentSummary (sizePref, defaultHeight));
        transparencyPref.setSummary (getStoredPercentSummary (transparencyPref, 90));
    }



    /**
     * Show version and debug info
     */
    @SuppressLint("NewApi")
	private void initVersionPref() {
        // The preference declared under this key must be a VersionPreference, or the cast below
        // throws.
        Preference verPref = findPreference("other_version");

        try {
            // Inserts the app's own versionName into the main_m_version format string. If the
            // package lookup throws NameNotFoundException, the unknown-version string is shown
            // instead.
            verPref.setSummary(getActivity().getString (com.valejo.floatwindows.free.R.string.main_m_version,
            		getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            verPref.setSummary(getActivity().getString (com.valejo.floatwindows.free.R.string.main_m_version_uknown));
        }
        
        ((VersionPreference)verPref).setDialogMessage(DeviceInfo.buildDebugInfo(getActivity(), false));
    }






    

    /**
     * Send basic command to service.
     */
    private void sendCommand(String command) {
        // The key is always null here, so commands never carry the language flag.
        sendSettingsToService(null, command);
    }





    /**
     * Update percent summary.
     * Gets current values from shared preferences.
     */
    private String getStoredPercentSummary(SliderPreference p, int defaultValue){
        // Reads the stored int, or the default when none is stored. It maps that value to 100 ×
        // (value − min) / (max − min) in float, clamps the result to 0–100 and truncates. Example:
        // min 0, max 200, value 70 gives 35%; value 250 gives 125, which is clamped to 100%.
        int value = p.getSharedPreferences().getInt(p.getKey(), defaultValue);
        int min = p.getMin();
        int max = p.getMax();

        float percent = 100f * (value - min) / (max - min);

        if (percent > 100)
            percent = 100;

        if (percent < 0)
            percent = 0;

        // The int cast truncates toward zero, so 33.9 shows as "33%".
        return String.valueOf ((int)percent) + "%";
    }


    /**
     * Refresh percent summary.
     * Gets max and min from preference itself.
     */
    private String getPercentSummary(SliderPreference p, int newValue){
        int min = p.getMin();
        int max = p.getMax();

        // Same formula as the stored variant, applied to the incoming value. Example: min 10, max
        // 110, newValue 5 gives −5, which is clamped to 0%.
        float percent = 100f * (newValue - min) / (max - min);

        if (percent > 100)
            percent = 100;

        if (percent < 0)
            percent = 0;

        return String.valueOf ((int)percent) + "%";
    }




    /**
     * Get language name.
     */
    private String getLanguageSummary (String language) {

        // Splits the code on a hyphen: "pt-BR" gives "pt" and "BR", while "de" gives "de" with a
        // null second part. The parts are passed to LanguageList.findIndex, whose index selects
        // the display name.
        String[] lang = language.split("\\-");

        // Return summary
        return LanguageList.getName(LanguageList.findIndex(lang[0], lang.length > 1 ? lang[1] : null));
    }


    /**
     * Get theme name.
     */
    private String getThemeSummary (String theme) {

        // The constant is compared first, so a null theme is null-safe. Only three codes get their
        // own label; anything else falls through to the light label.
        if ("525252".equals(theme))
            return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_theme_dark);

        if ("016CB2".equals(theme))
            return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_theme_blue);

        if ("151515".equals(theme))
            return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_theme_black);

        return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_theme_light);
    }




    /**
     * Get font size name.
     */
    private String getFontSizeSummary (String size) {

        // Only "bigger" has its own label. Null or any other value shows the normal label.
        if ("bigger".equals(size))
            return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_fontSize_bigger);

        return getActivity().getString (com.valejo.floatwindows.free.R.string.settings_general_fontSize_normal);
    }

}
