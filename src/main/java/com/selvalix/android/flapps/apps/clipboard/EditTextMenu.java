/*
 * Gives an EditText a long-press menu with paste, copy all and clear, shown inside a floating app
 * window. The menu is placed near the field's top-left corner by adding up view offsets. Each
 * item's enabled state is fixed when the menu opens, based on the clipboard and the field's
 * length.
 */
package com.selvalix.android.flapps.apps.clipboard;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.MenuItem2;
import com.selvalix.android.flapps.WindowMenu;
import com.valejo.floatwindows.free.R;

public class EditTextMenu {

    public static void attachLongClickMenu(EditText editText, AppWindowBase window, Context context) {
        editText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Read at long-press time, so paste inserts at the cursor position as it was when
                // the menu opened.
                final int selectionStart = editText.getSelectionStart();

                // locate editText on the screen
                View ev = editText;
                int sLeft = 0;
                int sTop = 0;

                // Adds each view's top and left while walking up the parent chain, giving the
                // field's offset from the root view.
                do {
                    sTop += ev.getTop();
                    sLeft += ev.getLeft();
                    if (ev.getParent() instanceof View) {
                        ev = (View) ev.getParent();
                    } else {
                        ev = null;
                    }
                } while (ev != null);

                DisplayMetrics metrics = new DisplayMetrics();
                window.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // A 4dp inset. At density 2 this is 8px, so a field at left 20, top 100 yields 28,
                // 108 before the window's own position is added at show time.
                int px = (int)(4 * metrics.density);

                int xPos = px + sLeft;
                int yPos = px + sTop;

                final WindowMenu menu = new WindowMenu(context, window, false);
                final ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                menu.addItem(new MenuItem2(6, context.getString(R.string.common_paste)).setDisabled(!clipboard.hasText()));
                menu.addItem(new MenuItem2(9, context.getString(R.string.common_copy_all)).setDisabled(editText.getText().length() == 0));
                menu.addItem(new MenuItem2(11, context.getString(R.string.common_clear)).setDisabled(editText.getText().length() == 0));

                menu.setListener(new WindowMenu.MenuItemListener() {
                    @Override
                    public void onMenuItemSelected(MenuItem2 item) {

                        // paste from clipboard
                        if (item.getType() == 6) {
                            try {
                                String pasteData = clipboard.getText().toString();
                                if (pasteData != null) {
                                    // Rebuilds the text as before, pasted, after, then puts the
                                    // cursor after the insert. Example: abcd with cursor 2 and XY
                                    // pasted gives abXYcd with cursor 4. Any exception is
                                    // swallowed and the text stays as it was.
                                    editText.setText(editText.getText().subSequence(0, selectionStart) + pasteData + editText.getText().subSequence(selectionStart, editText.getText().length()));
                                    editText.setSelection(selectionStart + pasteData.length());
                                }
                            } catch (Exception e) {

                            }
                        }

                        // copy all
                        if (item.getType() == 9) {
                            try {
                                clipboard.setText(editText.getText().toString());
                                Toast.makeText(context, context.getString(R.string.common_copied), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        }

                        // clear all
                        if (item.getType() == 11) {
                            try {
                                editText.setText("");
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                menu.show(xPos + window.getWindow().getPositionX(), yPos + window.getWindow().getPositionY(), 500);

                // Returning true consumes the long press.
                return true;
            }
        });
    }
}
