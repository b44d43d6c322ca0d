/*
 * Describes the notes window to AppItem: the storage permissions as keywords, hidden through
 * isVisible, sort group 25 and id "notes", with a new App25_Notes from each createHolder call.
 * Among these descriptors, only it and QuickNoteApp also supply a subtitle and a description from
 * resources.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.App25_Notes;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class NotesApp extends AppItem {
    public NotesApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a new list on each call: the write storage permission, then the read one.
     */
    @Override
    public List<String> getKeywords() {
        List<String> l = new LinkedList<>();
        l.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        l.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        return l;
    }

    @Override
    public String getName() {
        return getContext().getString(R.string.app_notes);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_notes;
    }

    @Override
    public int getSortGroup() {
        return 25;
    }

    @Override
    public AppWindowBase createHolder() {
        return new App25_Notes();
    }

    @Override
    public String getAppId() {
        return "notes";
    }

    /**
     * Always false, so this entry reports itself hidden even though it carries a subtitle and a
     * description.
     */
    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * NotesApp and QuickNoteApp return the same subtitle and description strings, both looked up
     * through the context on each call.
     */
    @Override
    public String getSubtitle() {
        return getContext().getString(R.string.claim_new);
    }

    @Override
    public String getDescription() {
        return getContext().getString(R.string.claim_text_free_now);
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_notes;
    }
}
