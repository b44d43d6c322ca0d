/*
 * Keeps a list of bookmarks in a floating window, stored in "bookmarks.html" in the app's
 * "bookmarks" folder through BookmarkFile. getView opens the store and builds BookmarkAdapter,
 * which sorts the bookmarks, filters them by the text field and handles opening and deleting.
 * Adding goes through showAddDialog and saveBookmark, which write to the file, and deleting also
 * saves. After either, notifyBookmarksChanged makes every open BookmarksApp window re-read the
 * file via reload, so several windows stay in step.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.apps.clipboard.EditTextMenu;
import com.selvalix.android.flapps.apps.dialogs.ConfirmDeleteDialog;
import com.selvalix.android.flapps.apps.dialogs.ResultListener;
import com.selvalix.android.flapps.apps.dialogs.TwoInputDialog;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.selvalix.tools.bookmarks.Bookmark;
import com.selvalix.tools.bookmarks.BookmarkFile;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

    public class BookmarksApp extends AppWindowBase {

        private ListView list;
        private EditText filterField = null;
        private View view = null;

        /**
         * Opened from disk in getView and again in reload; the adapter reads it in its constructor
         * and writes through it on delete.
         */
        private BookmarkFile store = null;

        @Override
        public void destroy() {
        }

        /**
         * The menu holds one item of type 9, which processContextMenu maps to the add dialog.
         */
        @Override
        public WindowMenu getContextMenu(){
            WindowMenu menu = new WindowMenu(getContext(),this);
            menu.addItem(new MenuItem2(9, getContext().getString(R.string.app_addbookmark)));
            menu.buildItems(true);
            return menu;
        }

        /**
         * Resolved on every call, so saves and reads always target the same file.
         */
        private static File bookmarksFile(Context ctx) {
            return StorageFiles.getOrCreateAppFile(ctx, "bookmarks", "bookmarks.html");
        }

        // Reloads every open bookmarks window
        private static void notifyBookmarksChanged() {
            ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
                @Override
                public void visit(FloatWindow fw) {
                    if (fw.window.listener instanceof BookmarksApp) {
                        ((BookmarksApp) fw.window.listener).reload();
                    }
                }
            });
        }

        /**
         * Loads the file when it exists or starts an empty BookmarkFile otherwise; any exception
         * is swallowed and null is returned.
         */
        private static BookmarkFile openStore(Context context) {
            BookmarkFile store = null;
            File bookmarksFile = bookmarksFile(context);
            try {
                if (bookmarksFile.exists()) {
                    store = new BookmarkFile(context, bookmarksFile);
                } else {
                    store = new BookmarkFile(context, null);
                }
            } catch (Exception e){
            }
            return store;
        }

        /**
         * With a null store the file is opened afresh, so the new bookmark is added on top of what
         * is on disk; errors from adding or saving are discarded.
         */
        public static void saveBookmark(Context ctx, String title, String url, BookmarkFile store){

            if (store==null) store  = openStore(ctx);

            try {
                store.add(title, url);
                store.save(ctx, bookmarksFile(ctx));
            } catch (Exception e){
            }

        }

        /**
         * Opens a two-field dialog prefilled with the given title and URL; both may be null, as
         * from the context menu.
         */
        public static void showAddDialog(final Context context, String displayTitle, String url, final AppWindowBase w){
            TwoInputDialog old = new TwoInputDialog(context,w);
            old.setMessage(context.getString(R.string.app_addbookmark));
            old.setHints(context.getString(R.string.common_title),"http://");
            old.setTexts(displayTitle,url);
            old.setCallback(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    // A null result skips saving; otherwise the result is read as a String array
                    // with title first and URL second, saved, and all windows reload.
                    if (result!=null){
                        String[] res = (String[]) result;
                        String title = res[0];
                        String url = res[1];
                        saveBookmark(context, title, url, null);
                        notifyBookmarksChanged();
                    }
                }
            });
            old.showDialog();
        }

        @Override
        public void processContextMenu(MenuItem2 item){
            if (item.getType() == 9){
                showAddDialog(getContext(), null,null,this);
            }
        }

        @Override
        public View getView() {
            // The store must be open before BookmarkAdapter is built, since its constructor reads
            // the bookmarks from it.
            store = openStore(getContext());

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.app_28_bookmarks_view2, null);

            // The list view is shown straight away and the progress view hidden.
            view.findViewById(R.id.app28_progress).setVisibility(View.GONE);
            view.findViewById(R.id.app28_mainView).setVisibility(View.VISIBLE);


            // list is assigned before the adapter because sortItems calls list.setSelection.
            list = (ListView) view.findViewById(R.id.app28_list);
            filterField = (EditText) view.findViewById(R.id.app28_filter);
            EditTextMenu.attachLongClickMenu(filterField, this, getContext());

            list.setDivider(null);
            list.setBackgroundColor(ThemeUtils.getThemeColor(getContext(), R.attr.appContent));

            BookmarkAdapter adapter;
            try {
                adapter = new BookmarkAdapter(getContext());
                list.setAdapter(adapter);
            } catch (Exception e ){
                e.printStackTrace();
            }

            filterField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit reruns the adapter's filter on the full text; a null adapter, left
                    // after a failed build, is skipped.
                    BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
                    if (adapter != null) adapter.getFilter().filter(s);
                }
            });

            return view;
        }

        /**
         * Re-reads the file and replaces the adapter, then reapplies the current filter text so
         * the window keeps its search. Failures are ignored and leave the old list in place.
         */
        public void reload(){
            try {
                store = openStore(getContext());
                BookmarkAdapter adapter = new BookmarkAdapter(getContext());
                list.setAdapter(adapter);
                BookmarkAdapter adpt = (BookmarkAdapter)list.getAdapter();
                adpt.getFilter().filter(filterField.getText());
            } catch (Exception e ){
            }
        }

        @Override
        public WindowDefaults getSettings() {
            return new WindowDefaults(220,300,true);
        }

        /**
         * Displays bookmarks in sorted order, and items holds the store's list used as the
         * unfiltered source for the filter and for delete positions.
         */
        private class BookmarkAdapter extends ArrayAdapter<Bookmark> {

            public BookmarkAdapter(Context context) {
                super(context,android.R.layout.simple_list_item_1, store.getAllBookmarks());
                // items is taken from getBookmarkList, apart from the list handed to the super
                // constructor, so clearing the adapter during sort or filtering works on the
                // displayed list.
                BookmarkAdapter.this.items = store.getBookmarkList();
                sortItems();
            }

            private List<Bookmark> items = null;

            private BookmarkFilter filter = new BookmarkFilter();

            @Override
            public Filter getFilter(){
                return filter;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Each row shows the title, the URL as description and a fixed file icon from the
                // theme.
                final Bookmark t = getItem(position);

                if (convertView==null){
                    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.app_21_actives_oneapp, null);
                }

                TextView name = (TextView)convertView.findViewById(R.id.app1_name2);
                name.setText(t.getTitle());

                ImageView icon = (ImageView)convertView.findViewById(R.id.app1_icon);
                icon.setImageDrawable(ThemeUtils.getThemeDrawable(getContext(), R.attr.ifFile));

                TextView desc = (TextView)convertView.findViewById(R.id.app1_desc);
                desc.setText(t.getUrl());
                desc.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.app1_name1).setVisibility(View.GONE);
                convertView.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);

                // Tapping a row starts FloatingService with "browser" as APPID and the bookmark
                // URL as APPDATA, then closes this window.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getContext(), FloatingService.class);
                        i.putExtra("APPID", "browser");
                        i.putExtra("APPDATA", t.getUrl());
                        getContext().startService(i);
                        closeWindow();
                    }
                });

                ImageView delete = (ImageView)convertView.findViewById(R.id.app1_delete);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After confirmation, the bookmark's position in items is passed to
                        // store.remove, the file is saved, and every open bookmarks window
                        // reloads, this one included.
                        ConfirmDeleteDialog.show(getContext(), BookmarksApp.this, new ConfirmDeleteDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                try {
                                    store.remove(items.indexOf(t));
                                    store.save(getContext(), bookmarksFile(getContext()));
                                } catch (Exception e){
                                }
                                notifyBookmarksChanged();
                            }
                        });
                    }
                });

                return convertView;
            }

            /**
             * Runs the displayed items through a TreeSet ordered by Bookmark.compareTo and refills
             * the adapter in that order, then scrolls to the top.
             */
            private void sortItems(){

                // Sort
                TreeSet<Bookmark> t = new TreeSet<>(new Comparator<Bookmark>() {
                    @Override
                    public int compare(Bookmark bookmark1, Bookmark bookmark2) {
                        return bookmark1.compareTo(bookmark2);
                    }
                });

                for (int i=0; i<getCount(); i++){
                    t.add(getItem(i));
                }

                notifyDataSetChanged();
                clear();

                for (Bookmark item : t){
                    add(item);
                }

                notifyDataSetInvalidated();

                list.setSelection(0);

            }

            /**
             * performFiltering runs off the UI thread and only reads items; publishResults then
             * replaces the adapter's contents on the UI thread.
             */
            private class BookmarkFilter extends Filter {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // A null constraint is treated as empty, which shows every bookmark.
                    if (constraint==null) constraint="";
                    String text = constraint.toString().toLowerCase().trim();

                    FilterResults result = new FilterResults();
                    if (text != null && text.length() > 0){

                        ArrayList<Bookmark> filt = new ArrayList<>();

                        for (Bookmark source : items){

                            // Matches a case-insensitive substring of title or URL; for example
                            // "wiki" matches a title "Wikipedia". Bookmarks with a null title or
                            // URL never match a non-empty filter.
                            if (source.getTitle()!=null && source.getUrl()!=null &&
                                    (source.getTitle().toLowerCase().contains(text) || source.getUrl().toLowerCase().contains(text))){
                                filt.add(source);
                            }

                        }
                        result.count = filt.size();
                        result.values = new ArrayList<Bookmark>(filt);
                    }
                    else {
                        // The full list is copied, so the results never share storage with items.
                        result.count = items.size();
                        result.values = new ArrayList<Bookmark>(items);
                    }

                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    BookmarkAdapter.this.notifyDataSetChanged();
                    BookmarkAdapter.this.clear();
                    List<Bookmark> filteredList = (ArrayList<Bookmark>) results.values;
                    for (Bookmark pkg : filteredList){
                        BookmarkAdapter.this.add(pkg);
                    }
                    BookmarkAdapter.this.notifyDataSetInvalidated();
                }

            }

        }



    }
