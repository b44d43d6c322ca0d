/*
 * Plays 2048 in a floating window. board holds tile values by row then column, with 0 for an empty
 * cell. move() reads each row or column as a line ordered toward the slide side through row() and
 * col(), lets slide() compact and merge it, and writes it back. On any change it adds a tile,
 * updates the best score and checks canMove(). update() refreshes the score texts and redraws
 * BoardView, which paints the board and turns swipes into move() calls, as the arrow buttons do.
 * getView must run first, because newGame, move and hideHowTo use the prefs and views it sets.
 */
package com.selvalix.android.flapps.apps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.WindowDefaults;
import com.selvalix.android.flapps.WindowMenu;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.valejo.floatwindows.free.R;

import java.util.Arrays;
import java.util.Random;

/**
 * The 2048 game on a 4x4 board. Swipes or the arrow buttons slide every tile; two equal tiles
 * meeting merge once per move and add their sum to the score. Each move that changes the board adds
 * a 2 (or, one time in ten, a 4). The best score is kept in the General pref APP43_BEST, and the
 * how-to shows while APP43_FIRST is true.
 */
public class Game2048App extends AppWindowBase {

    /** Tile colours by log2 of the value; index 0 is an empty cell. */
    private static final int[] COLORS = { 0xFFCDC1B4, 0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563, 0xFFF67C5F,
            0xFFF65E3B, 0xFFEDCF72, 0xFFEDCC61, 0xFFEDC850, 0xFFEDC53F, 0xFFEDC22E, 0xFF3C3A32 };
    /** Directions of a move. */
    static final int LEFT = 0, UP = 1, RIGHT = 2, DOWN = 3;

    private final Random random = new Random();
    /**
     * board[y][x]: y is the row from the top and x the column from the left.
     */
    final int[][] board = new int[4][4];
    int score = 0;
    int best = 0;
    /**
     * Set when no move is left; move() then does nothing until newGame().
     */
    boolean over = false;

    private SharedPreferences prefs = null;
    private View boardView = null;
    private TextView scoreView = null;
    private TextView bestView = null;
    private TextView messageView = null;

    @Override
    public void destroy() {
    }

    @Override
    public WindowMenu getContextMenu() {
        WindowMenu menu = new WindowMenu(getContext(), this);
        menu.buildItems(true);
        return menu;
    }

    @Override
    public String getCurrentDescription() {
        return getContext().getString(R.string.app_game_score, score);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app_43_2048, null);
        scoreView = (TextView) view.findViewById(R.id.app43_score);
        bestView = (TextView) view.findViewById(R.id.app43_best);
        messageView = (TextView) view.findViewById(R.id.app43_message);
        boardView = new BoardView(getContext());
        ((FrameLayout) view.findViewById(R.id.app43_board)).addView(boardView, 0);

        prefs = FileSharedPreferences.getInstance(getContext(), "General");
        best = prefs.getInt("APP43_BEST", 0);
        if (prefs.getBoolean("APP43_FIRST", true)) {
            messageView.setText(R.string.app_game_2048_howto);
            messageView.setVisibility(View.VISIBLE);
        }
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the message counts as a first interaction. When it shows game over, the
                // tap also starts a new game.
                hideHowTo();
                if (over) {
                    newGame();
                }
            }
        });

        int[] buttons = { R.id.app43_left, R.id.app43_up, R.id.app43_right, R.id.app43_down };
        for (int i = 0; i < buttons.length; i++) {
            // A fresh copy for each iteration, because the listener captures it. The indexes
            // follow LEFT, UP, RIGHT, DOWN in the same order as the buttons array.
            final int direction = i;
            view.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(direction);
                }
            });
        }
        view.findViewById(R.id.app43_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newGame();
            }
        });
        // Called after prefs and messageView are set, since newGame reads both.
        newGame();
        return view;
    }

    @Override
    public WindowDefaults getSettings() {
        return new WindowDefaults(220, 300, true);
    }

    void newGame() {
        for (int[] row : board) {
            Arrays.fill(row, 0);
        }
        score = 0;
        over = false;
        // While the how-to is pending it stays visible. Otherwise any game-over message from the
        // last game is hidden.
        if (!prefs.getBoolean("APP43_FIRST", true)) {
            messageView.setVisibility(View.GONE);
        }
        addTile();
        addTile();
        update();
    }

    /**
     * Slides every line toward the given side. If the board changed, a new tile comes and the
     * game ends when no move is left. Returns whether anything moved.
     */
    boolean move(int direction) {
        hideHowTo();
        if (over) {
            return false;
        }
        boolean moved = false;
        int[] line = new int[4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Copies line i so that index 0 is the cell on the side being slid toward.
                line[j] = board[row(direction, i, j)][col(direction, i, j)];
            }
            int[] before = line.clone();
            score += slide(line);
            for (int j = 0; j < 4; j++) {
                board[row(direction, i, j)][col(direction, i, j)] = line[j];
            }
            // Only lines whose contents changed count, so a swipe that moves nothing adds no tile.
            moved |= !Arrays.equals(before, line);
        }
        if (moved) {
            addTile();
            // best is stored as soon as the score passes it, so it survives a game that is left
            // unfinished.
            if (score > best) {
                best = score;
                prefs.edit().putInt("APP43_BEST", best).commit();
            }
            // Checked after the new tile, since that tile may fill the last empty cell.
            if (!canMove()) {
                over = true;
                messageView.setText(R.string.app_game_2048_over);
                messageView.setVisibility(View.VISIBLE);
            }
            update();
        }
        return moved;
    }

    /**
     * Slides one line toward index 0: zeros are dropped and two equal neighbours merge, each tile
     * at most once, e.g. 2 2 2 2 gives 4 4 0 0 and 4 4 8 0 gives 8 8 0 0. Returns the merged sums.
     */
    static int slide(int[] line) {
        int[] out = new int[line.length];
        int count = 0;
        int points = 0;
        // True when the last tile in out came straight from the input and may still merge. A merge
        // clears it, so a merged tile cannot merge again in the same slide.
        boolean canMerge = false;
        for (int value : line) {
            if (value == 0) {
                continue;
            }
            // Example: 2 0 2 4 skips the zero, merges the second 2 into 4 for 4 points, then
            // writes the 4 after it, giving 4 4 0 0.
            if (canMerge && out[count - 1] == value) {
                out[count - 1] *= 2;
                points += out[count - 1];
                canMerge = false;
            } else {
                out[count++] = value;
                canMerge = true;
            }
        }
        // out starts as zeros, so every cell past count becomes empty.
        System.arraycopy(out, 0, line, 0, line.length);
        return points;
    }

    /** Cell j (0 = the side slid toward) of line i, for a move in the given direction. */
    private static int row(int direction, int i, int j) {
        return direction == LEFT || direction == RIGHT ? i : (direction == UP ? j : 3 - j);
    }

    private static int col(int direction, int i, int j) {
        return direction == UP || direction == DOWN ? i : (direction == LEFT ? j : 3 - j);
    }

    /**
     * Any empty cell or pair of equal neighbours means a move exists. Checking only the right and
     * lower neighbour of each cell still covers every adjacent pair.
     */
    boolean canMove() {
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                if (board[y][x] == 0 || (x < 3 && board[y][x] == board[y][x + 1]) || (y < 3 && board[y][x] == board[y + 1][x])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addTile() {
        int empty = 0;
        for (int[] row : board) {
            for (int value : row) {
                if (value == 0) empty++;
            }
        }
        if (empty == 0) {
            return;
        }
        int pick = random.nextInt(empty);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // pick-- equals 0 only at the chosen empty cell and is negative afterward, so
                // exactly one cell is filled. Example: with three empty cells and pick 1, the
                // first is skipped (1 becomes 0) and the second is filled.
                if (board[y][x] == 0 && pick-- == 0) {
                    // One draw in ten gives a 4; the rest give a 2.
                    board[y][x] = random.nextInt(10) == 0 ? 4 : 2;
                }
            }
        }
    }

    private void hideHowTo() {
        // The first interaction clears APP43_FIRST for good and hides the how-to.
        if (prefs.getBoolean("APP43_FIRST", true)) {
            prefs.edit().putBoolean("APP43_FIRST", false).commit();
            messageView.setVisibility(View.GONE);
        }
    }

    private void update() {
        scoreView.setText(getContext().getString(R.string.app_game_score, score));
        bestView.setText(getContext().getString(R.string.app_game_best, best));
        boardView.invalidate();
        ActiveWindowsApp.refresh(false);
    }

    /** Draws the board and turns a swipe of at least 20 dp into a move. */
    class BoardView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float density;
        private float downX, downY;

        BoardView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Cells fill the largest centred square, and the gap insets each tile by 2 dp on every
            // side.
            float size = Math.min(getWidth(), getHeight());
            float cell = size / 4;
            float left = (getWidth() - size) / 2;
            float top = (getHeight() - size) / 2;
            float gap = 2 * density;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    int value = board[y][x];
                    // For a power of two the trailing zero count is log2: 2 gives 1 and 2048 gives
                    // 11. Larger tiles share the last colour, so 8192 (13) uses 12.
                    int level = value == 0 ? 0 : Math.min(Integer.numberOfTrailingZeros(value), COLORS.length - 1);
                    paint.setColor(COLORS[level]);
                    rect.set(left + x * cell + gap, top + y * cell + gap, left + (x + 1) * cell - gap, top + (y + 1) * cell - gap);
                    canvas.drawRoundRect(rect, 3 * density, 3 * density, paint);
                    if (value != 0) {
                        paint.setColor(value <= 4 ? 0xFF776E65 : 0xFFFFFFFF);
                        // More digits get smaller text: below 100 the size is cell / 2.2, below
                        // 1000 cell / 2.8, and otherwise cell / 3.6.
                        paint.setTextSize(cell / (value < 100 ? 2.2f : value < 1000 ? 2.8f : 3.6f));
                        // ascent is negative, so subtracting half of descent plus ascent centres
                        // the glyphs vertically. For example, ascent -30 and descent 8 move the
                        // baseline 11 px below the cell centre.
                        canvas.drawText(String.valueOf(value), rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // The larger axis must reach 20 dp and also picks the direction. For example, at
                // density 2, dx 50 and dy -30 pass 40 px and give RIGHT. Equal axes count as
                // vertical.
                if (Math.max(Math.abs(dx), Math.abs(dy)) >= 20 * density) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        move(dx > 0 ? RIGHT : LEFT);
                    } else {
                        move(dy > 0 ? DOWN : UP);
                    }
                }
            }
            // Returning true for every event, ACTION_DOWN included, keeps the following ACTION_UP
            // coming to this view.
            return true;
        }
    }
}
