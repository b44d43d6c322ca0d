/*
 * Base for a restore plan. A scan queues BackupAction entries with addAction, recount tallies them
 * per category and action type, and postSummary shows them in a RestoreSummary dialog. applyAction
 * carries out single steps, and restartServices reloads the app's services. Subclasses supply the
 * title resource and the enabled and locked flags. The getters return the list and arrays
 * themselves, so RestoreSummary reads the same state the plan fills, and recount must run before
 * postSummary for the totals to match the list.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Intent;

import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.activities.ServiceAccessibility;
import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter.BackupUi;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BackupPlan
{
  private List<BackupAction> actions = new LinkedList<>();
  /**
   * Rows are categories 0..10 and columns are action types 0..6; a code outside these bounds
   * throws in recount.
   */
  private int[][] counts = new int[11][7];
  /**
   * Per-category number of non-skip actions, which decides which summary lines and sections
   * appear.
   */
  private int[] totals = new int[11];
  private BackupRestorer host = null; 
    
  public BackupPlan(BackupRestorer host)
  {
    this.host = host;
  }
  
  public String getTitle()
  {
    return host.getContext().getString(getTitleRes());
  }
  
  public abstract boolean isEnabled();
  public abstract boolean isLocked();
  public abstract int getTitleRes();
  
  protected void recount()
  {
    // Both tables are zeroed first so that repeated calls do not add onto earlier tallies.
    for(int i=0; i<11; i++)
    {
      for(int j=0; j<7; j++)
        counts[i][j] = 0;
      totals[i] = 0;
    }
    
    int[][] conflicts = new int[11][7]; 
    
    for(BackupAction ba : actions)
    {
      FaLog.info("{}", ba);
      // Category 4 (My Apps): only the .json descriptors are counted
      if(ba.getCategory() == 4)
      {
        // For example, an app with foo.json and foo.png adds one to counts[4][type], while
        // totals[4] still grows by two unless the actions are skips.
        if(ba.getFile().getName().endsWith(".json"))
          counts[ba.getCategory()][ba.getType()]++;
      }
      else
        counts[ba.getCategory()][ba.getType()]++;
        
      // Skipped actions (type 1) do not count towards the totals
      if(ba.getType() != 1)
        totals[ba.getCategory()]++;
    }
  }
  
  /**
   * Shows the summary of the queued actions. It is built on the UI thread through the listener's
   * root view, while the scan that queued them runs on the calling thread.
   */
  protected void postSummary()
  {
    getConfig().getRootView().post(new Runnable()
    {
      @Override
      public void run()
      {
        RestoreSummary rd = new RestoreSummary(BackupPlan.this, getActions());
        rd.buildLayout();

        rd.addLine(R.string.backup_restore_action_backup);

        boolean addSpacer = false;

        // The config line appears when the import directory holds an internalData entry.
        if(new File(host.getImportDir(), "internalData").exists())
        {
          rd.addLine(R.string.backup_restore_action_config);
          addSpacer = true;
        }
        // Totals index 6 is the bookmarks category and 7 the history category.
        if(getTotals()[6] > 0)
        {
          rd.addLine(R.string.backup_restore_action_bookmarks);
          addSpacer = true;
        }
        if(getTotals()[7] > 0)
        {
          rd.addLine(R.string.backup_restore_action_history);
          addSpacer = true;
        }

        rd.addSpacer();

        boolean restore = addSpacer;
        restore |= rd.addSection((byte) 4, R.string.menu_myapps, true);
        restore |= rd.addSection((byte) 0, R.string.backup_export_notes, true);
        restore |= rd.addSection((byte) 1, R.string.backup_export_paints, true);
        restore |= rd.addSection((byte) 2, R.string.backup_export_playlists, true);
        restore |= rd.addSection((byte) 3, R.string.backup_export_recordings, true);
        restore |= rd.addSection((byte) 8, R.string.backup_export_photos, true);
        restore |= rd.addSection((byte) 9, R.string.backup_export_videos, true);
        restore |= rd.addSection((byte) 10, R.string.backup_export_todos, false);

        // With nothing to restore, no dialog is built; only a message appears under the plan's
        // title.
        if(restore)
          rd.showDialog();
        else
          getConfig().showMessage(getTitleRes(), R.string.backup_restore_sync_nothing);
      }
    });
  }

  /**
   * Carries out one file action: 2 and 3 copy the backup file over the target, 5 deletes the
   * target, 6 keeps the target as the extra (conflict) file before copying. Other types do
   * nothing. Returns false when the step failed.
   */
  protected boolean applyAction(BackupAction ba, TimestampStore timestampStore)
  {
    boolean ok = true;
    if(ba.getType() == 2 || ba.getType() == 3)
    {
      try
      {
        FileUtils.copyFile(ba.getFile(), ba.getTargetFile());
        // The store records the backup file's modification time for the new target, so it tracks
        // the restored version.
        timestampStore.setTimestamp(ba.getTargetFile(), ba.getFile().lastModified());
      }
      catch(Exception e)
      {
        FaLog.warn("Cannot copy file {} -> {}.", ba.getFile().getAbsolutePath(), ba.getTargetFile().getAbsolutePath(), e);
        ok = false;
      }
    }
    if(ba.getType() == 5)
    {
      try
      {
        // delete() reports failure by returning false rather than throwing, so its result becomes
        // ok directly.
        ok = ba.getTargetFile().delete();
      }
      catch(Exception e)
      {
        FaLog.warn("Cannot delete file {}.", ba.getTargetFile().getAbsolutePath(), e);
        ok = false;
      }
    }
    if(ba.getType() == 6)
    {
      try
      {
        // The existing target is copied aside to the extra file first. If a later step throws, ok
        // becomes false, but any copy already made stays in place.
        FileUtils.copyFile(ba.getTargetFile(), ba.getExtraFile());
        timestampStore.setTimestamp(ba.getExtraFile(), ba.getTargetFile().lastModified());
        FileUtils.copyFile(ba.getFile(), ba.getTargetFile());
        timestampStore.setTimestamp(ba.getTargetFile(), ba.getFile().lastModified());
      }
      catch(Exception e)
      {
        // Building the log message sits in its own try, so an exception there cannot escape; ok is
        // still set to false afterwards.
        try
        {
          FaLog.warn("Cannot resolve conflicting files {}, {}, {}.", ba.getFile().getAbsolutePath(), ba.getTargetFile().getAbsolutePath(), ba.getExtraFile().getAbsolutePath(), e);
        }
        catch(Exception ee)
        {
        }
        ok = false;
      }
    }
    return ok;
  }

  /**
   * Restarts FloatingService and has ServiceAccessibility refresh, once the restored files and
   * preferences are written.
   */
  protected void restartServices()
  {
    FloatingService.restartService(host.getContext());
    Intent refreshIntent = new Intent(host.getContext(), ServiceAccessibility.class);
    refreshIntent.putExtra("refresh", true);
    host.getContext().startService(refreshIntent);
  }

  /**
   * The host's listener supplies the context, root view and message display used by the summary
   * UI.
   */
  public BackupUi getConfig()
  {
    return host.getListener();
  }
  
  public BackupRestorer getHost()
  {
    return host;
  }
  
  public int[][] getCounts()
  {
    return counts;
  }
  
  public int[] getTotals()
  {
    return totals;
  }
  
  public void addAction(BackupAction ba)
  {
    actions.add(ba);
  }
  
  public List<BackupAction> getActions()
  {
    return actions;
  }
}
