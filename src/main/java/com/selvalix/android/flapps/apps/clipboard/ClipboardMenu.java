/*
 * Adds a copy item, plus cut and paste for editable content, to a WindowMenu and handles their
 * selection for a WebView, only on API level 16 and above. Cut and paste go to the
 * ClipboardListener. Copy posts a script whose alert carries the selection after a BCTC: prefix,
 * the prefix that handleBridgeMessage parses before writing the text to the clipboard. BCT:
 * messages enable or disable copy and cut depending on whether the selection is empty.
 * addMenuItems must run first because it stores the context used for the clipboard and toasts, and
 * copy does nothing until setWebView has run.
 */
package com.selvalix.android.flapps.apps.clipboard;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.tools.log.FaLog;
import com.valejo.floatwindows.free.R;

public class ClipboardMenu {


    /**
     * Null until addMenuItems runs; handleBridgeMessage checks each one before toggling it.
     */
    private MenuItem2 copyItem = null;
    private MenuItem2 cutItem = null;
    private MenuItem2 pasteItem = null;
    private WebView webView = null;
    private Context context = null;

    public interface ClipboardListener {
        void onCut();
        void onPaste();
    }

    private ClipboardListener listener = null;

    public void setListener(ClipboardListener listener) {
        this.listener = listener;
    }

    public ClipboardMenu() {

    }

    /**
     * Adds the "copy" menu item
     *
     * @param context to show messages
     * @param menu to add items to
     * @param isEditable if true - also items "cut" and "paste" will be added
     */
    public void addMenuItems(Context context, WindowMenu menu, boolean isEditable) {
        // this option is available only in newer versions of Android
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }

        this.context = context;
        copyItem = new MenuItem2(17, context.getString(R.string.common_copy)).setExtra(333);
        copyItem.setDisabled(false);
        menu.addItem(copyItem);

        if (isEditable) {
            cutItem = new MenuItem2(18, context.getString(R.string.common_cut)).setExtra(334);
            pasteItem = new MenuItem2(19, context.getString(R.string.common_paste)).setExtra(335);
            cutItem.setDisabled(false);
            pasteItem.setDisabled(false);
            menu.addItem(cutItem);
            menu.addItem(pasteItem);
        }

    }


    /**
     * Items are told apart by their extra value: 333 is copy, 334 cut, 335 paste. Cut and paste
     * are only consumed when a listener is set, otherwise they fall through to false. Copy is
     * consumed even when no WebView is set.
     */
    public boolean onMenuItemSelected(MenuItem2 item) {
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }

        if (item.getExtra() == 334 && listener != null) {
            listener.onCut();
            return true;
        }

        if (item.getExtra() == 335 && listener != null) {
            listener.onPaste();
            return true;
        }

        if (item.getExtra() == 333) {
            if (webView != null) {
                // Posting queues loadUrl on the WebView's UI thread instead of running it in the
                // caller.
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl( "javascript:alert('BCTC:' + window.getSelection().toString());" );
                    }
                });
            }
            return true;
        }
        return false;
    }

    public void clear() {


    }

    public void setWebView(WebView webView) {
        if (Build.VERSION.SDK_INT < 16) {
            return;
        }

        this.webView = webView;
    }

    public boolean handleBridgeMessage(String message) {

        // this option is available only in newer versions of Android
        if (Build.VERSION.SDK_INT < 16 || message == null) {
            return false;
        }

        // we have any selected text and copy menu should be available to click
        if (message.startsWith("BCT:")) {
            String txt = message.substring(4);

            // Blank text, and the two-character string made of a pair of double quotes, both count
            // as no selection and disable copy and cut.
            boolean hasData = txt != null;
            if (txt.trim().length() == 0) { hasData = false; }
            if (txt.equals("\"\"")) { hasData = false; }

            if (hasData) {
                if (copyItem != null) { copyItem.setDisabled(false); }
                if (cutItem != null) { cutItem.setDisabled(false); }
            } else {
                if (copyItem != null) { copyItem.setDisabled(true); }
                if (cutItem != null) { cutItem.setDisabled(true); }
            }
            return true;
        }

        // BCT: is tested first. The prefixes never overlap, since the fourth character is ':' in
        // one and 'C' in the other.
        if (message.startsWith("BCTC:")) {
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

            try {
                String txt = message.substring(5);

                // Strips one surrounding quote on each side and turns escaped backslash-n pairs
                // into real newlines, so BCTC:"a\nb" copies a and b on two lines.
                if (txt.startsWith("\"")) {
                    txt = txt.substring(1);
                }
                if (txt.endsWith("\"")) {
                    txt = txt.substring(0, txt.length()-1);
                }

                txt = txt.replace("\\n", "\n");

                // Blank text shows the no-selection toast and still reports the message as
                // handled.
                if (txt.trim().length() == 0) {
                    Toast.makeText(context, this.context.getString(R.string.common_no_text_selected), Toast.LENGTH_SHORT).show();
                    return true;
                }

                clipboard.setText(txt);

                if (context != null) {
                    Toast.makeText(context, this.context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                FaLog.warn("Cannot copy data from browser.", e);
            }
            return true;
        }

        // no result
        return false;
    }
}
