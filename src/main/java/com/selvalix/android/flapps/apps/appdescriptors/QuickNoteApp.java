/*
 * Describes the quick-note window to AppItem: the storage permissions as keywords, sort group 24,
 * id "quicknote", and a new App24_Note from each createHolder call. Unlike NotesApp it keeps the
 * base isVisible, though it returns the same subtitle and description strings.
 */
package com.selvalix.android.flapps.apps.appdescriptors;

import android.Manifest;
import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.apps.App24_Note;
import com.valejo.floatwindows.free.R;

import java.util.LinkedList;
import java.util.List;

public class QuickNoteApp extends AppItem {
    public QuickNoteApp(Context ctx) {
        super(ctx);
    }

    /**
     * Builds a fresh list on each call: WRITE_EXTERNAL_STORAGE, then READ_EXTERNAL_STORAGE.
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
        return getContext().getString(R.string.app_addnote);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ico_note;
    }

    @Override
    public int getSortGroup() {
        return 24;
    }

    @Override
    public AppWindowBase createHolder() {
        return new App24_Note();
    }

    @Override
    public String getAppId() {
        return "quicknote";
    }

    /**
     * Returns the same R.string.claim_new as NotesApp, fetched from the context on each call.
     */
    @Override
    public String getSubtitle() {
        return getContext().getString(R.string.claim_new);
    }

    /**
     * Returns the same description string that NotesApp returns.
     */
    @Override
    public String getDescription() {
        return getContext().getString(R.string.claim_text_free_now);
    }

    @Override
    public int getNotifyIconRes() {
        return R.drawable.dico_note;
    }
}
