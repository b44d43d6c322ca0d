/*
 * getView loads the best score and deals the first round. newRound draws a size-by-size grid of
 * plain Views where only oddTile gets the odd colour. Each tile's click passes its index to tap,
 * which compares it with oddTile, updates score and best, and always deals a new round. score also
 * feeds the window description.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.Random;

/**
 * Colours game: one tile of the board has a slightly different colour. Finding it scores a point
 * and deals a bigger board with a closer colour; a wrong tile ends the game. The best score is
 * kept in the General pref APP42_BEST.
 */
public class ColorsGameApp extends AppWindowBase {

    private final Random random = new Random();
    int score = 0;
    int best = 0;
    /** Index (row * size + column) of the tile that differs. */
    int oddTile = -1;

    private LinearLayout board = null;
    private TextView scoreView = null;
    private TextView bestView = null;

    @Override
    public void destroy() {
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(false);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        return getContext().getString(R.string.app_game_score, score);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_42_colors, null);
        board = (LinearLayout) view.findViewById(R.id.app42_board);
        scoreView = (TextView) view.findViewById(R.id.app42_score);
        bestView = (TextView) view.findViewById(R.id.app42_best);
        best = FileSharedPreferences.getInstance(getContext(), "General").getInt("APP42_BEST", 0);
        newRound();
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(220, 260, false);
    }

    /** Deals a board of 2x2 up to 6x6 tiles; the odd colour is 80 down to 12 per channel lighter or darker. */
    private void newRound() {
        // Size grows every 4 points, with score 0–3 giving 2x2, 4–7 giving 3x3 and 16 or more
        // giving 6x6. diff falls 4 per point and stays at 12 from score 17.
        int size = Math.min(2 + score / 4, 6);
        int diff = Math.max(80 - score * 4, 12);
        int base = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
        // The odd tile is lighter, or darker when the base is too light for that.
        int shift = Math.max(Color.red(base), Math.max(Color.green(base), Color.blue(base))) + diff <= 255 ? diff : -diff;
        int odd = Color.rgb(Math.max(0, Color.red(base) + shift), Math.max(0, Color.green(base) + shift), Math.max(0, Color.blue(base) + shift));
        int margin = (int) (2 * getContext().getResources().getDisplayMetrics().density);
        // Uniform over all size*size tiles; the loop below uses the same row * size + column
        // numbering.
        oddTile = random.nextInt(size * size);

        board.removeAllViews();
        for (int y = 0; y < size; y++) {
            LinearLayout row = new LinearLayout(getContext());
            // Zero height with weight 1 shares the board height equally between rows; tiles share
            // row width the same way.
            board.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            for (int x = 0; x < size; x++) {
                final int index = y * size + x;
                View tile = new View(getContext());
                tile.setBackgroundColor(index == oddTile ? odd : base);
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tap(index);
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(margin, margin, margin, margin);
                row.addView(tile, lp);
            }
        }
        scoreView.setText(getContext().getString(R.string.app_game_score, score));
        bestView.setText(getContext().getString(R.string.app_game_best, best));
        ActiveWindowsApp.refresh(false);
    }

    private void tap(int index) {
        if (index == oddTile) {
            score++;
            // A new record is stored at once, so it survives the window closing mid-game.
            if (score > best) {
                best = score;
                FileSharedPreferences.getInstance(getContext(), "General").edit().putInt("APP42_BEST", best).commit();
            }
        } else {
            // A wrong tap resets score, so the next round is back to 2x2 with diff 80.
            Toast.makeText(getContext(), getContext().getString(R.string.app_game_colors_over, score), Toast.LENGTH_SHORT).show();
            score = 0;
        }
        newRound();
    }
}
