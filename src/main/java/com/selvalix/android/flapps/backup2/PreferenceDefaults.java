/*
 * Fills in default preference values without overwriting any key the preferences already hold,
 * since each put helper writes to the shared editor only when prefs lacks that key. writeDefaults
 * first covers each app from AppList, then each enabled .json descriptor in the directory, then
 * global settings. The editor is opened once in the constructor, and the staged values are saved
 * only through the final commit in writeDefaults.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppList;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.selvalix.android.flapps.common.FileSharedPreferences;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class PreferenceDefaults
{
  private Context context = null;
  private FileSharedPreferences prefs = null;
  private SharedPreferences.Editor editor = null;
  private File directory = null;
  
  public PreferenceDefaults(Context context, FileSharedPreferences prefs, File directory)
  {
    this.context = context;
    this.prefs = prefs;
    this.editor = prefs.edit();
    this.directory = directory;
  }
  
  public void writeDefaults()
  {
    // Default app values
    for(AppItem ai : AppList.getApps(context, false, false))
      writeAppDefaults(ai.getAppId(), false);
        
    // Imported apps
    File[] json = directory.listFiles();
    // listFiles returns null when the directory is missing or unreadable; then only the app-list
    // and global defaults are written.
    if(json != null)
    {
      for(File f : json)
      {
        // Files without a .json name are ignored, and disabled descriptors get no defaults.
        if(f.getName().endsWith(".json"))
        {
          AppDescriptor ad = new AppDescriptor(f);
          if(ad.isEnabled())
            writeAppDefaults(ad.getWidgetKey(), ad.isUrl());
        }
      }
    }
        
    putStringIfAbsent("BROWSER_HOMEPAGE", "-");
    
    putBooleanIfAbsent("COUNTDOWN_VIBRATE", true);
    putBooleanIfAbsent("COUNTDOWN_SOUND", false);
    
    putBooleanIfAbsent("VIDEO_REMEMBER", true);  
    putBooleanIfAbsent("VIDEO_HIDDEN", false);
    
    putBooleanIfAbsent("IMAGE_REMEMBER", true);
    putBooleanIfAbsent("IMAGE_HIDDEN", false);
    
    putBooleanIfAbsent("PDF_REMEMBER", true);
    putBooleanIfAbsent("PDF_HIDDEN", false);
    
    putBooleanIfAbsent("FILEMGR_REMEMBER", true);
    putBooleanIfAbsent("FILEMGR_OPENANY", true);
    putBooleanIfAbsent("FILEMGR_HIDDEN", false);
    
    putBooleanIfAbsent("ACTIVES_CLOSE_AUTO", true);
    
    putBooleanIfAbsent("notes_keep_open", false);
        
    putBooleanIfAbsent("MUSIC_SET_REPEATONE", false);
    putBooleanIfAbsent("MUSIC_SET_PLAYRANDOM", false);
        
    putBooleanIfAbsent("APP43_FIRST", true);
    
    putBooleanIfAbsent("UPLOAD_REMEMBER", true);
    
    
    putIntIfAbsent("VIDEO_VOLUME", 100);
    putIntIfAbsent("MUSIC_VOLUME", 100);
    
    putLongIfAbsent("APP_30_LIST_DESCRIPTION_IS_NEW", -1);
    
    
    putIntIfAbsent("POS_LAUNCHER_X", 0);
    putIntIfAbsent("POS_LAUNCHER_Y", 0);
    putIntIfAbsent("POS_POINT_X", 100);
    putIntIfAbsent("POS_POINT_Y", 0);
    
    editor.commit();
  }
  
  /**
   * Per-app keys are built by prefixing or suffixing the app key; for example, key youtube gives
   * ALLAPPS_F_youtube and youtube_width.
   */
  private void writeAppDefaults(String key, boolean isUrl)
  {
    int nIndex = -1;
    
    putBooleanIfAbsent("ALLAPPS_F_" + key, false);
    putBooleanIfAbsent("ALLAPPS_ALLOWED_" + key, true);
    putBooleanIfAbsent("ALLAPPS_CLOSE_BY_CLICK_" + key, false);
    putIntIfAbsent("ALLAPPS_COLOR_" + key, 0xff52BAFE);
    
    putBooleanIfAbsent("NOTIFY_" + key, false);
    putBooleanIfAbsent("FLOATM_" + key, false);
    putBooleanIfAbsent("OPEN_MINIMAL_" + key, false);
    
    putIntIfAbsent(key + "_width", -1);
    putIntIfAbsent(key + "_height", -1);
    putIntIfAbsent(key + "_x", -1);
    putIntIfAbsent(key + "_y", -1);
    
    // The listed built-in keys map to indexes 0..6, and every one of them gets the back-button
    // value go_back. Other keys stay at -1 and fall to the default, where URL descriptors get
    // go_back and the rest get nothing. For example, translate gives 4 and then go_back.
    switch(key) 
    {
      case "googleplus": nIndex = 5; break;
      case "youtube":    nIndex = 6; break;
      case "facebook":   nIndex = 1; break;
      case "twitter":    nIndex = 2; break;
      case "wikipedia":  nIndex = 3; break;
      case "translate":  nIndex = 4; break;
      case "browser":    nIndex = 0; break;
    }
    
    switch(nIndex)
    {
      case 0:   
        putStringIfAbsent("ALLAPPS_BACKBUTTON_" + key, "go_back"); 
        break;
        
      case 1: case 2: case 3: case 4: case 5: case 6: 
        putStringIfAbsent("ALLAPPS_BACKBUTTON_" + key, "go_back"); 
        break;
        
      default:
        if(isUrl)
          putStringIfAbsent("ALLAPPS_BACKBUTTON_" + key, "go_back"); 
        else
          putStringIfAbsent("ALLAPPS_BACKBUTTON_" + key, "nothing");
        break; 
    }
  }
  
  private void putIntIfAbsent(String key, int value)
  {
    // A key already present keeps its stored value, whatever its type.
    if(!prefs.contains(key))
      editor.putInt(key, value);
  }
  
  private void putLongIfAbsent(String key, long value)
  {
    if(!prefs.contains(key))
      editor.putLong(key, value);
  }
  
  private void putStringIfAbsent(String key, String value)
  {
    if(!prefs.contains(key))
      editor.putString(key, value);
  }
  
  private void putBooleanIfAbsent(String key, boolean value)
  {
    if(!prefs.contains(key))
      editor.putBoolean(key, value);
  }
}
