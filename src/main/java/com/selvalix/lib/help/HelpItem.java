/*
 * Each createView call builds a new vertical layout with a title and a body from string resources.
 * The click listener sits on the whole layout, so a tap on the title or on the open text toggles
 * the body.
 */
package com.selvalix.lib.help;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One help entry: a title that shows or hides its text when tapped.
 */
public class HelpItem {

    private final Context context;
    private final int titleRes;
    private final int textRes;

    public HelpItem(Context context, int titleRes, int textRes) {
        this.context = context;
        this.titleRes = titleRes;
        this.textRes = textRes;
    }

    /**
     * Builds the entry. The text starts collapsed.
     */
    public View createView() {
        // 12dp in pixels; for example density 3 gives 36, so the title-to-text gap is 18.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setText(titleRes);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        // setTextSize takes sp by default, so the title follows the user's font scale.
        title.setTextSize(16);

        final TextView text = new TextView(context);
        text.setText(textRes);
        text.setPadding(0, pad / 2, 0, 0);
        text.setVisibility(View.GONE);

        layout.addView(title);
        layout.addView(text);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE, not INVISIBLE, so the collapsed text takes no space.
                text.setVisibility(text.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        return layout;
    }
}
