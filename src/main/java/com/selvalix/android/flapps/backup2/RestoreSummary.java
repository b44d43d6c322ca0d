/*
 * Builds the restore summary dialog for a BackupPlan. buildLayout must run first: it reads the
 * screen density and creates the vertical content layout. Then addLine, addSpacer and addSection
 * append views, and showDialog wraps the content in a padded ScrollView inside an AlertDialog.
 * Proceed starts the restore on the plan's host, and Cancel clears its cache. addSection lists one
 * category's actions as icon rows, naming each file through describeFile.
 */
package com.selvalix.android.flapps.backup2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selvalix.android.flapps.apps.support.Note;
import com.selvalix.android.flapps.backup.BackupWriter.BackupUi;
import com.selvalix.android.flapps.common.AppDescriptor;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.List;

@SuppressWarnings("deprecation")
public class RestoreSummary
{
  private BackupPlan plan = null;
  private BackupUi host = null;
  private List<BackupAction> actions = null;
  private int paddingHorizontal, paddingVertical, spacing;
  private LinearLayout content;
  /**
   * Stays 0 until buildLayout runs, and addRow sizes its icons from it.
   */
  private double density = 0;
  
  public RestoreSummary(BackupPlan plan, List<BackupAction> actions)
  {
    this.plan = plan;
    this.host = plan.getConfig();
    this.actions = actions;
  }
  
  public void buildLayout()
  {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) host.getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    density = dm.density;

    // Converts dp to px by a truncating multiply; for example, density 1.5 gives 36, 24 and 12 px.
    paddingHorizontal = (int)(24 * dm.density);
    paddingVertical = (int)(16 * dm.density);
    spacing = (int)(8 * dm.density);

    content = new LinearLayout(host.getContext());
    content.setOrientation(LinearLayout.VERTICAL);
  }
  
  public void showDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(host.getContext(), R.style.MyDialog);
    builder.setTitle(plan.getTitleRes());

    ScrollView scroller = new ScrollView(host.getContext());
    // content comes from buildLayout, which must have run before showDialog.
    scroller.addView(content);
    scroller.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
    builder.setView(scroller);
    
    builder.setPositiveButton(R.string.backup_restore_proceed, 
    new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        plan.getHost().startRestore();
        dialog.dismiss();
      }
    });
    
    builder.setNegativeButton(R.string.common_cancel,
    new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        plan.getHost().clearCache();
        dialog.dismiss();
      }
    });
    
    builder.show();
  }
  
  public void addHeader(int id)
  {
    TextView t = new TextView(host.getContext(), null, android.R.style.TextAppearance_DeviceDefault);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    t.setTextColor(0xff222222);
    t.setText(id);
    // Bold is applied over the current typeface, so the font family is kept.
    t.setTypeface(t.getTypeface(), Typeface.BOLD);
    t.setPadding(0, 0, 0, 0);
    
    content.addView(t);
  }
  
  public void addLine(int id)
  {
    TextView t = new TextView(host.getContext(), null, android.R.style.TextAppearance_DeviceDefault);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    t.setTextColor(0xff222222);
    t.setText(id);
    t.setPadding(0, 0, 0, 0);
    
    content.addView(t);
  }
  
  public void addCountLine(int text, int count)
  {
    TextView t = new TextView(host.getContext(), null, android.R.style.TextAppearance_DeviceDefault);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    t.setTextColor(0xff222222);
    // The string resource is formatted with count as its argument.
    t.setText(host.getContext().getString(text, count));
    t.setPadding(0, 0, 0, 0);
    
    content.addView(t);
  }
  
  
  public void addSpacer()
  {
    View t = new View(host.getContext());
    // The spacer's height equals the vertical padding, 16 dp.
    t.setMinimumHeight(paddingVertical);
    content.addView(t);
  }
  
  /**
   * action picks the icon: 0 add, 1 overwrite (clock), 2 delete and 3 conflict. Any other value
   * leaves the ImageView empty, but it still takes its 18 dp slot.
   */
  public void addRow(byte action, String value)
  {
    LinearLayout ll = new LinearLayout(host.getContext());
    ll.setOrientation(LinearLayout.HORIZONTAL);
    ll.setGravity(Gravity.CENTER);
    ll.setWeightSum(1.0f);
      LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
    
    TextView t = new TextView(host.getContext(), null, android.R.style.TextAppearance_DeviceDefault);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
    t.setSingleLine(true);
    t.setEllipsize(TextUtils.TruncateAt.END);
    t.setTextColor(0xff222222);
    t.setText(value);
    t.setPadding(0, 0, 0, 0);
    
    ImageView i = new ImageView(host.getContext());    
    if(action == 0)
    {
      i.setImageResource(R.drawable.ic_add_circle_outline_black_24dp);
      i.setColorFilter(0xff26A65B, PorterDuff.Mode.SRC_IN);
    }
    if(action == 1)
    {
      i.setImageResource(R.drawable.ic_access_time_black_24dp);
      i.setColorFilter(0xff4183D7, PorterDuff.Mode.SRC_IN);
    }
    if(action == 2)
    {
      i.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
      i.setColorFilter(0xffEF4836, PorterDuff.Mode.SRC_IN);
    }
    if(action == 3)
    {
      i.setImageResource(R.drawable.ic_error_outline_black_24dp);
      i.setColorFilter(0xffEF4836, PorterDuff.Mode.SRC_IN);
    }
    LinearLayout.LayoutParams i_params = new LinearLayout.LayoutParams(
      (int)(18 * density), (int)(18 * density));
    
    i_params.weight = 0.0f;
    i_params.rightMargin = (int)(4 * density);

    // Zero width with weight 1 lets the text fill the rest of the row, and the single-line end
    // ellipsis cuts long names.
    LinearLayout.LayoutParams t_params = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT);
    t_params.weight = 1.0f;
      
    ll.addView(i, i_params);
    ll.addView(t, t_params);
    
    content.addView(ll, llParams);
  }
  
  public boolean addSection(byte type, int id, boolean addSpacer)
  {
    boolean anySection = false;
    // A section appears whenever the category's total is above zero, yet rows come only from types
    // 2, 3, 5 and 6 whose file gives a non-null name.
    if(plan.getTotals()[type] > 0)
    {
      anySection = true;
      addHeader(id);
      for(BackupAction ba : actions)
      {
        if(ba.getCategory() == type)
        {
          // Add
          if(ba.getType() == 2)
          {
            String value = describeFile(type, ba.getFile());
            if(value != null)
              addRow((byte)0, value);
          } 
          // Overwrite
          if(ba.getType() == 3)
          {
            // Overwrites are named after the target file; the other types use the backup file.
            String value = describeFile(type, ba.getTargetFile());
            if(value != null)
              addRow((byte)1, value);
          }
          // Delete
          if(ba.getType() == 5)
          {
            String value = describeFile(type, ba.getFile());
            if(value != null)
              addRow((byte)2, value);
          }
          // Conflict
          if(ba.getType() == 6)
          {
            String value = describeFile(type, ba.getFile());
            if(value != null)
              addRow((byte)3, value);
          }
        }
      }
      // Widget errors (action 4) of My Apps (category 4)
      if(type == 4 && plan.getCounts()[type][4] > 0)
        addCountLine(R.string.backup_restore_action_widget_error, plan.getCounts()[type][4]);
        
      if(addSpacer)
        addSpacer();
    }
    return anySection;
  }
  
  private String describeFile(byte type, File f)
  {
    String value = null;
    
    // Strips the extension and its dot by length; for example, take.3gp has 8 chars, minus 3 minus
    // 1 leaves take. The name is expected to end in that extension.
    if(type == 3)
      value = f.getName().substring(0, f.getName().length() - "3gp".length() - 1);
    
    else if(type == 2)
      value = f.getName().substring(0, f.getName().length() - "m3u8".length() - 1);
    
    else if(type == 1)
      value = f.getName().substring(0, f.getName().length() - "fap".length() - 1);
    
    else if(type == 4)
    {
      // .png files are skipped and disabled descriptors give null, so neither produces a row.
      if(!f.getName().endsWith(".png"))
      {
        AppDescriptor ad = new AppDescriptor(f);
        if(ad.isEnabled())
          value = ad.getName();
      }
    }
    else if(type == 0)
    {
      // Notes are named by loading them; a failed load gives null and no row.
      Note n = new Note(host.getContext(), f);
      if(!n.isLoadFailed())
        value = n.getDisplayName(host.getContext());
    }
    
    // Categories 5 to 10 have no branch and always return null, so their sections show a header
    // but no file rows.
    return value;
  }
}
