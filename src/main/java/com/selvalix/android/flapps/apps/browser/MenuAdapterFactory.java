/*
 * Builds a MenuAdapter from one flat text description of a select menu. createAdapter walks the
 * entries in order, tracking whether it is inside a group and whether that group is disabled. It
 * turns each group start and each option into a SelectOption whose type tells MenuAdapter how to
 * draw it.
 */
package com.selvalix.android.flapps.apps.browser;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Vector;

public class MenuAdapterFactory {

    private Context context = null;

    public MenuAdapterFactory(Context context2) {
        context = context2;
    }

    /**
     * Parses a menu description: entries are separated by ":~:", fields by ":|:".
     * "GS:" starts a group, "GE" ends it and "I:" describes an option.
     */
    public static BaseAdapter createAdapter(Context context, String str) {

        // The regex escapes match the literal separator, so "GS:A:~:I:0:|:x" splits into two
        // entries.
        String[] arr = str.split("\\:\\~\\:");
        Vector<SelectOption> options = new Vector<SelectOption>();
        String[] tmp;
        // Holds 1 while inside a group and 0 otherwise, and decides whether options become type 1
        // or type 2.
        int mod = 0;
        // The disabled state of the current group, inherited by every option until GE resets it.
        boolean disabled = false;

        for (String s : arr) {

            // Whitespace around an entry is dropped, and an entry matching none of the three
            // prefixes adds nothing.
            s = s.trim();
            if (s.startsWith("GS:")) {
                tmp = s.split("\\:\\|\\:");
                // A group is enabled only when it has a second field equal to null, false or
                // undefined. "GS:Fruits:|:false" gives an enabled header, while a bare "GS:Fruits"
                // gives a disabled one.
                if (tmp.length != 1 && (tmp[1].equals("null") || tmp[1].equals("false") || tmp[1].equals("undefined"))) {
                    disabled = false;
                } else {
                    disabled = true;
                }
                // The label drops the GS: prefix, and index -1 marks the row as a header.
                options.add(new SelectOption(0, tmp[0].substring(3), -1, disabled));
                mod = 1;
            }

            if (s.startsWith("GE")) {
                mod = 0;
                disabled = false;
            }

            if (s.startsWith("I:")) {
                // For "I:3:|:Apple:|:false" the fields are I:3, Apple and false. An option with
                // only two fields is disabled, and because split drops trailing empty strings,
                // "I:3:|:Apple:|:" counts as two fields. A single field throws
                // ArrayIndexOutOfBoundsException.
                tmp = s.split("\\:\\|\\:");
                // an option inside a disabled group is disabled too
                boolean itemDisabled = (tmp.length == 2
                        || !tmp[2].equals("null") && !tmp[2].equals("false") && !tmp[2].equals("undefined")) | disabled;

                // The number after I: becomes the option index, so "I:3" gives 3 and a non-numeric
                // value throws NumberFormatException.
                options.add(new SelectOption((mod==1)?1:2, tmp[1], Integer.parseInt(tmp[0].substring(2)), itemDisabled));
            }
        }

        return new MenuAdapter(context, options);
    }
}
