/*
 * Copies text to the clipboard through the system clipboard service, then shows a short toast with
 * the common_copied string to confirm the copy.
 */
package com.selvalix.tools.clipboard;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.valejo.floatwindows.free.R;

/**
 * Puts text on the clipboard and tells the user so.
 */
public class ClipboardHelper {

    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
        Toast.makeText(context, context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
    }
}
