/*
 * Lists the notes stored as .txt files in the app's "notes" folder in a floating window, with a
 * filter box, and lets the user open, focus or delete them. getView builds the list and installs a
 * NotesAdapter. The adapter loads notes through getNotes into two lists: the displayed one, which
 * sortAndRefresh orders, and allNotes, which NoteFilter searches as the filter text changes.
 * Tapping a row either brings an already open App24_Note window for that file to the front or asks
 * FloatingService to start a "quicknote" window for it, then closes this window unless the
 * "notes_keep_open" preference is set. Deleting a note closes any note windows showing it, removes
 * the file and rebuilds the adapter.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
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
import com.selvalix.android.flapps.apps.dialogs.ConfirmDeleteDialog;
import com.selvalix.android.flapps.backup.DeleteTracker;
import com.selvalix.android.flapps.common.BoxedValue;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.android.flapps.common.ThemeUtils;
import com.valejo.floatwindows.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class App25_Notes extends AppWindowBase {

    private View rootView = null;
    /**
     * Assigned in getView before any adapter is built; NotesAdapter.sortAndRefresh scrolls it, so
     * it must be set before a NotesAdapter is constructed.
     */
    private ListView listView;
    private EditText filterInput = null;

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(180, 250, true);
    }

    /**
     * Returns all notes.
     */
    public List<Note> getNotes() {
        // Returns an empty list when the folder is missing or listFiles() returns null. Only names
        // ending in ".txt" (any case) whose stored note loads without failure are listed. The order
        // is whatever listFiles() gives; sorting happens in the adapter.
        List<Note> array = new LinkedList<>();

        File dir = StorageFiles.getAppFolder(getContext(), "notes");

        if (dir.exists()) {

            File files[] = dir.listFiles();
            if (files != null) {
                for(File f : files) {

                    if (f.getName().toLowerCase().endsWith(".txt")) {

                        // The support Note reads the file to produce the display name and creation
                        // text; files it fails to load are skipped rather than listed.
                        com.selvalix.android.flapps.apps.support.Note note = new com.selvalix.android.flapps.apps.support.Note(getContext(), f);
                        if (!note.isLoadFailed()) {

                            // The inner Note keeps only what a row needs, plus the File, which is
                            // used for sorting, opening and deleting.
                            Note el = new Note();
                            el.file = f;
                            el.title = note.getDisplayName(getContext());
                            el.description = note.getCreatedText();

                            array.add(el);

                        }

                    }

                }
            }

        }

        return array;
    }

    /**
     * Returns menu for a window.
     */
    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);

        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        // The check mark mirrors the stored preference, so reopening the menu shows the last
        // choice; the default of false means the window closes after a note is opened.
        boolean keepOnClick = prefs.getBoolean("notes_keep_open", false);

        // Types 9 and 7 are the values processContextMenu dispatches on.
        menu.addItem(new MenuItem2(9, getContext().getString(R.string.app_addnote)));
        menu.addItem(new MenuItem2(7, getContext().getString(R.string.app_notes_keep_open)).setChecked(keepOnClick));

        menu.buildItems(true);

        return menu;
    }

    /**
     * Automatically close window.
     */
    private void closeUnlessKeptOpen() {
        // The preference is read on each call rather than cached, so a change made through the
        // menu applies to the very next click.
        SharedPreferences prefs = FileSharedPreferences.getInstance(getContext(), "General");
        boolean keepOnClick = prefs.getBoolean("notes_keep_open", false);
        if (!keepOnClick) {
            closeWindow();
        }
    }

    /**
     * Handle selected menu item.
     */
    @Override
    public void processContextMenu(MenuItem2 item) {

        if (item.getType() == 9) {

            // APPID "quicknote" with no APPDATA starts an empty note; the row click adds APPDATA
            // with a file path to open an existing note.
            Intent intent = new Intent(getContext(), FloatingService.class);
            intent.putExtra("APPID", "quicknote");
            getContext().startService(intent);

            closeUnlessKeptOpen();
        }
        if (item.getType() == 7) {

            SharedPreferences.Editor prefs = FileSharedPreferences.getInstance(getContext(), "General")
                    .edit();
            // Stores the item's checked state as the new preference value.
            prefs.putBoolean("notes_keep_open", item.isChecked());
            prefs.commit();

        }

        if (item.getType() == 5) {

        }
    }

    @Override
    public View getView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the bookmarks layout; its progress view is hidden and its main view shown at once
        // because notes are loaded synchronously in the adapter constructor.
        rootView = inflater.inflate(R.layout.app_28_bookmarks_view2, null);

        rootView.findViewById(R.id.app28_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.app28_mainView).setVisibility(View.VISIBLE);

        listView = (ListView) rootView.findViewById(R.id.app28_list);
        filterInput = (EditText) rootView.findViewById(R.id.app28_filter);

        listView.setDivider(null);
        listView.setBackgroundColor(getContext().getResources().getColor(R.color.fmenu_back));

        // If building the adapter throws, the error is printed and the list is left without a new
        // adapter.
        try {

            NotesAdapter adapter = new NotesAdapter(getContext());
            listView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }

        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the filter over the full allNotes list rather than the rows
                // currently shown, so deleting characters widens the result again.
                NotesAdapter adapter = (NotesAdapter)listView.getAdapter();
                adapter.getFilter().filter(s);
            }
        });

        return rootView;

    }

    /**
     * Class to store notes.
     */
    private class Note {
        public File file = null;
        public String title = null;
        public String description = null;

        /**
         * Compares the argument's file to this one, the reverse of File's natural order, so a
         * TreeSet using it yields paths in descending order; for a.txt and b.txt, b.txt comes
         * first.
         */
        public int compareByFile(Note note) {
            return note.file.compareTo(file);
        }
    }

    /**
     * Replaces the adapter with a new one, which rereads the folder and sorts again; if
     * construction throws, the exception is ignored and the old adapter stays.
     */
    public void refreshNotes() {

        try {
            NotesAdapter adapter = new NotesAdapter(getContext());
            listView.setAdapter(adapter);
        } catch (Exception e) {}

    }

    /**
     * Adapter to display notes.
     */
    private class NotesAdapter extends ArrayAdapter<Note> {

        private NoteFilter noteFilter = new NoteFilter();
        /**
         * Full note list that NoteFilter searches; filtering replaces only the displayed rows,
         * never this list.
         */
        private List<Note> allNotes = null;

        public NotesAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, getNotes());
            // A second getNotes call, so allNotes is a separate list from the one given to the
            // superclass, and clearing the displayed rows leaves it intact.
            allNotes = getNotes();
            // Needs listView to be set already, since sortAndRefresh calls setSelection on it.
            sortAndRefresh();
        }

        @Override
        public Filter getFilter() {
            return noteFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Note note = getItem(position);

            // Recycled rows are reused; every field below, including the description's visibility,
            // is set on each call, so a reused row shows nothing left over from its previous note.
            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.app_21_actives_oneapp, null);
            }

            TextView nameView = (TextView)view.findViewById(R.id.app1_name2);
            nameView.setText(note.title);

            ImageView imageView = (ImageView)view.findViewById(R.id.app1_icon);
            imageView.setImageResource(R.drawable.ico_note);
            imageView.setColorFilter(ThemeUtils.getAttributeColor(getContext(), R.attr.appAccent), PorterDuff.Mode.SRC_IN);

            TextView descView = (TextView)view.findViewById(R.id.app1_desc);
            // The description is the note's creation text; a row without it hides that line
            // instead of showing an empty one.
            if (note.description != null) {
                descView.setText(note.description);
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }

            view.findViewById(R.id.app1_name1).setVisibility(View.GONE);
            view.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A BoxedValue is used because the anonymous visitor cannot assign a local
                    // variable; it starts true and is cleared when any open note window already
                    // shows this file.
                    final BoxedValue startNote = new BoxedValue(true);

                    ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
                        @Override
                        public void visit(FloatWindow w) {
                            if (w.window.listener instanceof App24_Note) {
                                App24_Note instance = (App24_Note)w.window.listener;
                                // Windows are matched by File equality with the row's file; the
                                // visitor scans every window and unminimizes each match.
                                if (note.file.equals(instance.getNoteFile())) {

                                    // Make window visible
                                    w.unminimize();

                                    // Do not start new note
                                    startNote.setBoolean(false);

                                }
                            }
                        }
                    });

                    if (startNote.getBoolean()) {

                        Intent intent = new Intent(getContext(), FloatingService.class);
                        intent.putExtra("APPID", "quicknote");
                        // APPDATA carries the absolute path so the quicknote window opens this
                        // file.
                        intent.putExtra("APPDATA", note.file.getAbsolutePath());
                        getContext().startService(intent);

                        closeUnlessKeptOpen();

                    }

                }
            });

            ImageView deleteButton = (ImageView)view.findViewById(R.id.app1_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ConfirmDeleteDialog.show(getContext(), App25_Notes.this, new ConfirmDeleteDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {

                            // Note windows showing this file are closed before the file is
                            // deleted, so none of them is left editing a removed file.
                            ActiveWindowsApp.forEachWindow(new ActiveWindowsApp.WindowVisitor() {
                                @Override
                                public void visit(FloatWindow w) {
                                    if (w.window.listener instanceof App24_Note) {
                                        App24_Note instance = (App24_Note)w.window.listener;
                                        if (note.file.equals(instance.getNoteFile())) {
                                            w.close();
                                        }
                                    }
                                }
                            });

                            // The boolean result of delete() is ignored; refreshNotes rereads the
                            // folder, so a file that was not removed simply stays in the list.
                            note.file.delete();

                            // Refresh
                            DeleteTracker.startBackgroundUpdate(getContext(), false);
                            refreshNotes();

                        }
                    });

                }
            });

            return view;
        }

        /**
         * Sorts and refreshes current table.
         */
        private void sortAndRefresh() {

            // The TreeSet orders notes with Note.compareByFile and would keep only one of two
            // notes with equal files.
            TreeSet<Note> set = new TreeSet<>(new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByFile((Note)lhs, (Note)rhs);
                }
                public int compareByFile(Note prn1, Note prn2) {
                    return prn1.compareByFile(prn2);
                }
            });

            // Copies the rows currently shown, so the sort applies to the displayed list; allNotes
            // keeps the order getNotes returned.
            for (int i = 0; i < getCount(); i++) {
                set.add(getItem(i));
            }

            notifyDataSetChanged();
            // The displayed list is emptied and refilled from the sorted set in ascending set
            // order, which is descending path order.
            clear();
            for (Note el : set) {
                add(el);
            }
            notifyDataSetInvalidated();

            // Scrolls back to the first row after the rebuild.
            listView.setSelection(0);

        }

        /**
         * Filter notes.
         */
        private class NoteFilter extends Filter {

            /**
             * Filter runs performFiltering on a worker thread and publishResults on the UI thread;
             * only publishResults changes the adapter.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // A null constraint counts as empty, and the text is lowercased and trimmed, so "
                // Shop " matches the title "Shopping list".
                if (constraint == null) constraint = "";
                constraint = constraint.toString().toLowerCase().trim();

                FilterResults results = new FilterResults();

                // Empty text returns a copy of every note; otherwise only titles containing the
                // text are kept, in allNotes order, and a null title never matches.
                if (constraint != null && constraint.length() > 0) {

                    ArrayList<Note> found = new ArrayList<Note>();
                    for (Note app : allNotes) {
                        if (app.title != null && app.title.toLowerCase().contains(constraint)) {
                            found.add(app);
                        }
                    }

                    results.count = found.size();
                    results.values = new ArrayList<Note>(found);

                } else {

                    results.count = allNotes.size();
                    results.values = new ArrayList<Note>(allNotes);

                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                notifyDataSetChanged();
                clear();

                // performFiltering always stores an ArrayList<Note> in values, so this unchecked
                // cast holds.
                for (Note app : (ArrayList<Note>)results.values) {
                    add(app);
                }

                notifyDataSetInvalidated();

            }
        }
    }

    @Override
    public void destroy() {
    }
}
