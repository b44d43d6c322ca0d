/*
 * Provides the base for modal dialog windows that sit on top of a parent window. Views are built
 * with a themed context, and the header shows the dialog's message. showDialog opens the window
 * through FloatingService and makes it the owner of the parent's window. Subclasses record their
 * outcome with setResult, which keeps a value only while a callback is set. On destroy the parent
 * is shown and released, and the callback receives the stored result, which may be null. Unless
 * closeParentOnDestroy was cleared, the parent and callback references are then dropped, so a
 * dialog that is shown repeatedly must clear that flag first.
 */
package com.selvalix.android.flapps.apps.dialogs;

import android.content.Context;

import com.selvalix.android.flapps.AppItem;
import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.FloatWindow;
import com.selvalix.android.flapps.FloatingService;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

/**
 * Abstract dialog class
 */
public abstract class AbstractDialog extends AppWindowBase {

    private ResultListener callback = null;
    private AppWindowBase parentWindow = null;
    private String message = null;
    /**
     * Not reset in destroy, so a dialog kept for reuse holds its last result until setResult is
     * called again.
     */
    private Object result = null;
    private boolean closeParentOnDestroy = true;
    /**
     * Themed context returned by getContext, so views inflated through getContext pick up the
     * floating-window theme.
     */
    private Context context2 = null;

    /**
     * Constructor
     * @param ctx context
     * @param parent parent
     */
    public AbstractDialog(Context ctx, AppWindowBase parent) {
        this.context2 = FloatingService.getThemedContext(ctx);
        this.parentWindow = parent;
    }

    @Override
    public AppItem getHeader() {
        return new AppItem(getContext()) {

            @Override
            public String getName() {
                // trim removes the leading space that setMessage may add; a null message gives an
                // empty name.
                return AbstractDialog.this.message == null ? "" : AbstractDialog.this.message.trim();
            }

            @Override
            public int getIconRes() {
                return R.drawable.ico_custom;
            }

            @Override
            public int getNotifyIconRes() {
                return -1;
            }

            @Override
            public String getAppId() {
                return "dialog";
            }

            @Override
            public AppWindowBase createHolder() {
                return AbstractDialog.this;
            }

            @Override
            public int getSortGroup() {
                return 3333;
            }
        };
    }

    @Override
    public Context getContext() {
        return this.context2;
    }

    /**
     * Set message
     * @param msg message
     */
    public void setMessage(String msg) {
        // Example: without a settings button, setMessage("Save") stores " Save".
        if (getIsSettingsButton()) {
            this.message = msg;
        } else {
            this.message = " " + msg;
        }
    }

    /**
     * Set result
     * @param result result
     */
    protected void setResult(Object result) {
        // A result given before setCallback is discarded, so the callback must be set first.
        if (this.callback != null) {
            this.result = result;
        }
    }

    /**
     * Set callback
     * @param callback callback
     */
    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * Show dialog  
     */
    public void showDialog() {
        // If the window cannot be opened, the parent's owner is left unchanged.
        FloatWindow window = FloatingService.openAppWindow(this);
        if (window != null) {
            getParentWindow().getWindow().setOwner(window);
            window.applyLayout();
        }
    }

    @Override
    public String getOverrideBackButtonAction() {
        return "close";
    }

    /**
     * Set close parent on destroy
     * @param close close parent on destroy
     */
    public void setCloseParentOnDestroy(boolean close) {
        this.closeParentOnDestroy = close;
    }

    /**
     * Get parent window
     * @return parent window
     */
    protected AppWindowBase getParentWindow() {
        return this.parentWindow;
    }

    @Override
    public void destroy() {

        // The parent is shown and released before the callback runs, so the callback can open
        // another dialog on it, as FileChooserDialog does for error messages.
        this.parentWindow.getWindow().showWindowInternal(true, true);
        this.parentWindow.getWindow().setOwner((FloatWindow) null);

        if (this.callback != null) { 
            this.callback.onResult(this.result);
        }
        // Dropping the references makes this instance unusable for another showDialog.
        if (this.closeParentOnDestroy) {
        	this.parentWindow = null;
            this.callback = null;
        }
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public boolean getIsDialog() {
        return true;
    }

    @Override
    public AppWindowBase getDialogParent() {
        return this.parentWindow;
    }

    @Override
    public String getCurrentDescription() {
        String result = null;
        // Returns null when there is no parent or when reading its header fails.
        if (this.parentWindow != null) {
            try {
            	result = this.parentWindow.getHeader().getName().trim();
            }
            catch (Exception e) {}
        }
        return result;
    }

    @Override
    public boolean getIsMinimize() {
        return false;
    }
}
