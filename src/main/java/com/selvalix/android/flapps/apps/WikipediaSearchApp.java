/*
 * Offers a single search field whose query opens as a Wikipedia search in a separate floating
 * browser window. getView creates the history store, the field with autocomplete over past entries
 * and the history button, so it must run before getContextMenu, getCurrentDescription or a search,
 * which all read those fields. A search starts from the keyboard's editor action or from a history
 * entry picked in the menu dialog. searchWikipedia then records the query, sends the search URL to
 * FloatingService, hides the keyboard and closes this window.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WikipediaSearchApp extends AppWindowBase {

    /**
     * Both fields are set in getView and stay null before it runs.
     */
    private InstantAutoComplete searchField = null;
    private HistoryStore searchHistory = null;

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu ret = new WindowMenu(getContext(), this);

        // The history entry is disabled while the store holds no entries; reading searchHistory
        // here requires that getView has already run.
        ret.addItem(new MenuItem2(20, getContext().getString(R.string.app_browser_history)).setExtra(0).setDisabled(searchHistory.getEntries().size() <= 0));

        ret.buildItems(false);

        return ret;
    }

    public void processContextMenu(MenuItem2 selectedItem) {
        // Extra 0 is the only item that getContextMenu adds.
        if (selectedItem.getExtra() == 0) {
            FilteredListDialog dialog = new FilteredListDialog(getContext(), this, searchHistory, 2);
            dialog.setMessage(getContext().getString(R.string.app_browser_history));
            dialog.setCallback(new ResultListener() {
                @Override
                public void onResult(Object data) {
                    // A null result starts no search.
                    if (data != null) {
                        String result = (String) data;
                        searchWikipedia(result);
                    }
                }
            });
            dialog.showDialog();
        }
    }

    @Override
    public java.util.List<String> getBackButtonExtraActions() {
        List<String> ret = new ArrayList<String>();
        ret.add("go_back");
        return ret;
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getCurrentDescription() {
        // The localized app label plus the current field text, e.g. "<label>: cats"; reading
        // searchField requires getView.
        return getContext().getString(R.string.app_wikipedia_search) + ": " + searchField.getText().toString();
    }

    private void searchWikipedia(String searchFor) {
        try {

            Intent intent = new Intent(getContext(), FloatingService.class);
            intent.putExtra("APPID", "browser_wikipedia");

            String lang = Locale.getDefault().getLanguage();
            if (lang == null) {
                lang = "en";
            }
            if (lang.length() == 0) {
                lang = "en";
            }
            // Added to history before the URL is built, so the query is kept even if encoding or
            // starting the service fails.
            searchHistory.add(searchFor);
            // APPDATA carries the full search URL to the window opened with APPID
            // "browser_wikipedia".
            intent.putExtra("APPDATA", "https://" + lang + ".wikipedia.org/w/index.php?search=" + URLEncoder.encode(searchFor, "UTF-8"));
            getContext().startService(intent);
        } catch (Exception e) {
            // After the toast, the keyboard is still hidden and the window still closed below.
            e.printStackTrace();
            Toast.makeText(getContext(), getContext().getString(R.string.app_wikipedia_error), Toast.LENGTH_LONG).show();
        }
        // The keyboard is hidden through the field's window token before this window closes.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        closeWindow();
    }

    @Override
    public View getView() {

        // A new store is created each time the view is built, under the "search_wikipedia" key.
        searchHistory = new HistoryStore(getContext(), "search_wikipedia", 50);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView = inflater.inflate(R.layout.app_11_google_view, null);

        searchField = (InstantAutoComplete) rootView.findViewById(R.id.app11_searchField);
        searchField.setHint(getContext().getString(R.string.app_wikipedia));

        EditTextMenu.attachLongClickMenu(searchField, this, getContext());

        // Suggestions come from the history as it stands when the view is built; a threshold of 1
        // shows them after one typed character.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.app_common_dropdown_line, searchHistory.getUrls());
        searchField.setAdapter(adapter);
        searchField.setThreshold(1);

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Refreshes on every key event and returns false so the key still reaches the
                // field.
                ActiveWindowsApp.refresh(true);
                return false;
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action searches the current text, even when it is empty, and consumes
                // the action.
                searchWikipedia(searchField.getText().toString());
                return true;
            }
        });

        ImageView imgReload = (ImageView) rootView.findViewById(R.id.app11_history);
        imgReload.setColorFilter(ThemeUtils.resolveColor(getContext(), R.attr.appText), PorterDuff.Mode.SRC_IN);
        imgReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Focus is taken first, then the autocomplete field shows its history list.
                searchField.requestFocus();
                searchField.showHistory();
            }
        });

        return rootView;
    }

    @Override
    public WindowDefaults getSettings() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // The theme row height is divided by the display density, e.g. 144 at density 3.0 gives a
        // window height of 48.
        int newHeight = ThemeUtils.resolveDimension(getContext(), R.attr.fsApp1RowHeight);

        return new WindowDefaults(250, (int) (newHeight / metrics.density), false);
    }


}
