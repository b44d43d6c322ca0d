/*
 * ActionMode that only logs each call and keeps no title, subtitle, custom view or menu. Every
 * getter other than getMenuInflater returns null, and the setters change nothing. Its one real
 * action is finish, which forwards to the callback's onDestroyActionMode.
 */
package com.selvalix.android.flapps.apps.clipboard;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.selvalix.tools.log.FaLog;

public class LoggingActionMode extends ActionMode {

        private View view = null;
        private Callback callback = null;

        public LoggingActionMode(View view, Callback call) {
            this.view = view;
            this.callback = call;
            FaLog.info("ActionMode.constructor: {}", view);
        }

        @Override
        public void setTitle(int resId) {
            FaLog.info("ActionMode.setTitle: {}", resId);
        }

        @Override
        public void setTitle(CharSequence title) {
            FaLog.info("ActionMode.setTitle: {}", title);
        }

        @Override
        public void setSubtitle(int resId) {
            FaLog.info("ActionMode.setSubtitle: {}", resId);
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            FaLog.info("ActionMode.setSubtitle: {}", subtitle);
        }

        @Override
        public void setCustomView(View view) {
            FaLog.info("ActionMode.setCustomView: {}", view);
        }

        @Override
        public void invalidate() {
            FaLog.info("ActionMode.invalidated");
        }

        @Override
        public CharSequence getTitle() {
            FaLog.info("ActionMode.getTitle");
            return null;
        }

        @Override
        public CharSequence getSubtitle() {
            FaLog.info("ActionMode.getSubtitle");
            return null;
        }

        @Override
        public MenuInflater getMenuInflater() {
            FaLog.info("ActionMode.getMenuInflater");
            // Builds a new inflater from the view's context on each call, so the view given to the
            // constructor must not be null.
            return new MenuInflater(view.getContext());
        }

        @Override
        public Menu getMenu() {
            FaLog.info("ActionMode.getMenu");
            return null;
        }

        @Override
        public View getCustomView() {
            FaLog.info("ActionMode.getCustomView");
            return null;
        }

        @Override
        public void finish() {
            // Any exception from the callback, including a null callback, is ignored so the finish
            // log line still runs.
            try {
                callback.onDestroyActionMode(this);
            } catch (Exception e) { }
            FaLog.info("ActionMode.finish");
        }
    }
