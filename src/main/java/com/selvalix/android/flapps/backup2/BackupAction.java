/*
 * Holds one planned restore step: an action type, a content category, and either a backup file
 * with its target (plus an extra file for conflicts) or a plain text message. toString maps the
 * codes to labels: types 1 Skip, 2 Add, 3 Overwrite, 4 Widget Error, 5 Delete and 6 Conflict, and
 * categories 0 to 7 to content names. Any other code prints None.
 */
package com.selvalix.android.flapps.backup2;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class BackupAction
{
  /**
   * Used by BackupPlan as the column index of its counts table, so it must stay within 0..6.
   */
  private byte type = 0;
  /**
   * Used by BackupPlan as the row index of its counts and totals, so it must stay within 0..10.
   */
  private byte category = 0;
  private File file = null;
  private File targetFile = null;
  private File extraFile = null;
  private String text = null;
  
  public BackupAction(byte type, byte category, File file, File targetFile)
  {
    this.type = type;
    this.category = category;
    this.file = file;
    this.targetFile = targetFile;
  }
  
  public BackupAction(byte type, byte category, File file, File targetFile, File extraFile)
  {
    this.type = type;
    this.category = category;
    this.file = file;
    this.targetFile = targetFile;
    this.extraFile = extraFile;
  }
  
  /**
   * Text-only action: the file fields stay null, so getFile, getTargetFile and getExtraFile return
   * null for it.
   */
  public BackupAction(byte type, byte category, String text)
  {
    this.type = type;
    this.category = category;
    this.text = text;
  }
  
  public byte getType()
  {
    return type;
  }
  
  public byte getCategory()
  {
    return category;
  }
  
  public File getFile()
  {
    return file;
  }
  
  public File getTargetFile()
  {
    return targetFile;
  }
  
  public File getExtraFile()
  {
    return extraFile;
  }
  
  @Override
  public String toString()
  {
    String sAction = "None";
    switch(type)
    {
      case 2: sAction = "Add"; break;    
      case 3: sAction = "Overwrite"; break;    
      case 5: sAction = "Delete"; break;
      case 1: sAction = "Skip"; break;
      case 6: sAction = "Conflict"; break;
      case 4: sAction = "Widget Error"; break;
    }
    
    String sType = "None";
    switch(category)
    {
      case 0: sType = "Notes"; break;
      case 1: sType = "Paints"; break;
      case 5: sType = "Shortcuts"; break;
      case 6: sType = "Bookmarks"; break;
      case 7: sType = "History"; break;
      case 4: sType = "My Apps"; break;
      case 2: sType = "Playlists"; break;
      case 3: sType = "Recordings"; break;
    }
    
    // Text actions print their text. File actions print the backup file's name, so they need a
    // non-null file here.
    if(text != null)
      return "Action [" + sType + ", " + sAction + "]: " + text;
    else
      return "Action [" + sType + ", " + sAction + "]: " + file.getName();
  }
}
