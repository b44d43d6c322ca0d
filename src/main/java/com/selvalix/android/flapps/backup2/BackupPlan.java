package com.selvalix.android.flapps.backup2;

import com.selvalix.android.flapps.backup.BackupRestorer;
import com.selvalix.android.flapps.backup.BackupWriter.BackupUi;
import com.selvalix.tools.log.FaLog;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class BackupPlan
{
  private List<BackupAction> actions = new LinkedList<>();
  /**
   * Indexed [category][action type]: categories must stay in 0..10 and types in 0..6, or recount
   * throws ArrayIndexOutOfBoundsException.
   */
  private int[][] counts = new int[11][7];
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
  
  /**
   * Rebuilds counts and totals from scratch from the action list, so call it after the last
   * addAction and before reading either array. In category 4, .png actions still add to totals but
   * not to counts.
   */
  protected void recount()
  {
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
  
  public BackupUi getConfig()
  {
    return host.getListener();
  }
  
  public BackupRestorer getHost()
  {
    return host;
  }
  
  /**
   * Returns the live array rather than a copy, so a later recount changes what callers hold.
   */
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
