/*
 * A one-line search window: submitting text records it in a history store and asks FloatingService
 * to open a "browser" window on a Google search URL. The same history feeds the field's dropdown
 * suggestions and a picker dialog opened from the context menu. getView creates the history store,
 * so it must run before getContextMenu or a search. After every search the keyboard is hidden and
 * the window closes, whether or not the service could be started.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.apps.dialogs.FilteredListDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.common.HistoryStore;
import com.selvalix.android.flapps.common.InstantAutoComplete;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.net.URLEncoder;

public class GoogleSearchApp extends AppWindowBase {

    private InstantAutoComplete searchField = null;
    private HistoryStore history = null;

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        // The history item is disabled when there are no entries; its extra value 0 is what
        // processContextMenu looks for.
        menu.addItem(new MenuItem2(20, getContext().getString(R.string.app_browser_history)).setExtra(0).setDisabled(history.getEntries().size() <= 0));
        menu.buildItems(false);
        return menu;
    }

    @Override
    public void processContextMenu(MenuItem2 item) {

        if (item.getExtra() == 0) {
            FilteredListDialog fld = new FilteredListDialog(getContext(), this, history, 2);
            fld.setMessage(getContext().getString(R.string.app_browser_history));
            fld.setCallback(new ResultListener() {
                @Override
                public void onResult(Object data) {
                    // A null result means nothing was picked, so no search is run.
                    if (data != null)
                        search(data.toString());
                }
            });
            fld.showDialog();
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public WindowDefaults getSettings() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Converts the theme's one-row height from pixels to dp; for example, 96 px at density 2.0
        // gives 48 dp. Width is fixed at 200.
        int px = ThemeUtils.getDimension(getContext(), R.attr.fsApp1RowHeight);
        int dp = (int) (px /  dm.density);
        return new WindowDefaults(200, dp, false);
    }
	
	@Override
	public String getCurrentDescription() {
		// The description is the search label followed by the text currently in the field.
		return getContext().getString(R.string.app_wikipedia_search) + ": " + searchField.getText().toString();
	}
	
	@Override
	public View getView() {

        history = new HistoryStore(getContext(), "search_google", 50);

		LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.app_11_google_view, null);
		
		searchField = (InstantAutoComplete) view.findViewById(R.id.app11_searchField);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.app_common_dropdown_line, history.getUrls());
        searchField.setAdapter(adapter);
        // With a threshold of 1, suggestions from past queries appear after the first character.
        searchField.setThreshold(1);
		
		EditTextMenu.attachLongClickMenu(searchField, this, getContext());
		
		
		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Each key press refreshes the active windows list so the description stays
                // current. Returning false leaves the key to normal handling.
                ActiveWindowsApp.refresh(true);
				
				return false;
			}
	    });
		
		// Any editor action, such as the keyboard's go or enter key, runs the search and consumes
		// the event.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

                search(searchField.getText().toString());
				
				return true;
			}
		});

        // This local variable shadows the history field until the end of getView.
        ImageView history = (ImageView) view.findViewById(R.id.app11_history);
        history.setColorFilter(ThemeUtils.getColor(getContext(), R.attr.appText), PorterDuff.Mode.SRC_IN);

        history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                searchField.requestFocus();
                searchField.showHistory();

            }
        });

		return view;
	}

    private void search(String what) {
        try {
            // The query is recorded before the intent is built, so it is kept even if starting the
            // service fails.
            history.add(what);

            // The results are shown in the floating browser window
            Intent start = new Intent(getContext(), FloatingService.class);
            start.putExtra("APPID", "browser");
            // URLEncoder encodes spaces as '+' and escapes reserved characters, so "a b&c" becomes
            // "a+b%26c".
            start.putExtra("APPDATA", "https://www.google.com/search?q=" + URLEncoder.encode(what, "UTF-8"));
            getContext().startService(start);

        } catch (Exception ex) {
            // On failure only a toast is shown; the keyboard is still hidden and the window still
            // closes.
            Toast.makeText(getContext(), getContext().getString(R.string.app_wikipedia_error), Toast.LENGTH_LONG).show();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        closeWindow();
    }
}
