/*
 * Tests seven windows: calculator, countdown, clock, compass, two games and paint. They are driven
 * through their views and menus, and some package-visible fields and static helpers are called
 * directly. Time is moved forward with idleFor on the main looper, sensor readings go through the
 * shadow SensorManager, and touches are MotionEvents dispatched to the views. Native graphics mode
 * makes drawing real, so bitmap pixels can be read back and compared. Preference asserts read the
 * "General" FileSharedPreferences the games and settings write.
 */
package com.selvalix.android.flapps.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvalix.android.flapps.AppWindowBase;
import com.selvalix.android.flapps.common.FileSharedPreferences;
import com.selvalix.android.flapps.common.StorageFiles;
import com.selvalix.tools.drawableview.DrawableView;
import com.valejo.floatwindows.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** The seven tool and game windows, opened through FloatingService as a tap on their icon does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsAppsTest extends MiniAppTestBase {

    /**
     * Location permissions are granted before every test here, on top of the base class grants.
     */
    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Shorthand for opening a window with no APPDATA.
     */
    private static AppWindowBase open(String id) {
        return open(id, null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Keys are pressed in the given order and found by their visible text. Labels must therefore
     * match what the keys show, including the ×, − and ÷ characters.
     */
    private static void press(View keys, String... labels) {
        for (String label : labels) {
            View key = findButton(keys, label);
            assertNotNull("key " + label, key);
            key.performClick();
        }
    }

    /**
     * Depth-first search that returns the first Button, in child order, whose text equals the
     * label, or null.
     */
    private static View findButton(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are the current uptime, with meta state 0. The
        // event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Exactly one move lies between down and up, so the view sees a single jump from start to end.
     */
    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    @Test
    public void calculatorKeysEvaluateTheExpression() {
        AppWindowBase calc = open("calculator");
        View root = content(calc);
        // Trace: 12+3×(4−1) = 12+3×3 = 21. The expression keeps the display symbols, and the
        // result line gets "= " in front.
        press(root, "1", "2", "+", "3", "\u00d7", "(", "4", "\u2212", "1", ")", "=");
        assertEquals("12+3\u00d7(4\u22121)", text(root, R.id.app4_expression));
        assertEquals("= 21", text(root, R.id.app4_result));
        assertEquals("21", calc.getCurrentDescription());

        // Two DELs remove ")" and "1", and ÷ then gives "12+3×(4−÷", which cannot be evaluated. On
        // an error, the description shows the expression instead of a result.
        press(root, "DEL", "DEL", "\u00f7", "=");
        assertEquals(app.getString(R.string.app_calculator_error), text(root, R.id.app4_result));
        assertEquals("12+3\u00d7(4\u2212\u00f7", calc.getCurrentDescription());
        press(root, "C");
        assertEquals("", text(root, R.id.app4_expression));
    }

    @Test
    public void calculatorRules() {
        // Multiplication binds tighter: 1+2*3 = 7. A leading minus applies to the bracket, so
        // -(3)÷2 = -1.5.
        assertEquals(7.0, CalculatorContent.evaluate("1 + 2 * 3"), 0);
        assertEquals(-1.5, CalculatorContent.evaluate("-(1+2)\u00f72"), 0);
        // A − right after × is a sign: 2×(−3)×(−1) = 6.
        assertEquals(6.0, CalculatorContent.evaluate("2\u00d7\u22123\u00d7\u22121"), 0);
        // 0.1+0.2 evaluates just above 0.3 in floating point, and format prints it as "0.3".
        assertEquals("0.3", CalculatorContent.format(CalculatorContent.evaluate("0.1+0.2")));
        // Each of these must throw IllegalArgumentException: empty input, a trailing operator, an
        // unclosed bracket, an unopened bracket, a double dot, division by zero and the letter x.
        for (String bad : new String[] { "", "1+", "(2", "2)", "1..2", "1\u00f70", "2x3" }) {
            try {
                CalculatorContent.evaluate(bad);
                fail("no error for " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void countdownReachesZeroAndVibrates() {
        AppWindowBase countdown = open("countdown");
        View root = content(countdown);
        ((EditText) root.findViewById(R.id.app8_seconds)).setText("2");
        root.findViewById(R.id.app8_startButton).performClick();
        idle();
        // Right after start, the description is the time left as mm:ss.
        assertEquals("00:02", countdown.getCurrentDescription());

        // 2100 ms covers the two seconds with some margin. On reaching zero, the default settings
        // vibrate and play no tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00", text(root, R.id.app8_time));
        assertEquals("00:00", countdown.getCurrentDescription());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void countdownPausesResetsAndSoundsInsteadOfVibrating() {
        AppWindowBase countdown = open("countdown");
        // Both menu rows are toggles: vibration goes from on to off and sound from off to on.
        pick(countdown, app.getString(R.string.app_countdown_vibrate)); // off
        pick(countdown, app.getString(R.string.app_countdown_sound)); // on
        View root = content(countdown);
        View start = root.findViewById(R.id.app8_startButton);
        ((EditText) root.findViewById(R.id.app8_minutes)).setText("1");
        ((EditText) root.findViewById(R.id.app8_seconds)).setText("5");
        // 1:05 runs for 3 s to 01:02. The second click pauses, and a further 60 s leave it at
        // 01:02.
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals("01:02", countdown.getCurrentDescription());

        // Resuming for 63 s reaches zero. Exactly one tone plays and there is no vibration.
        start.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(63000));
        assertEquals("00:00", countdown.getCurrentDescription());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // Reset restores the entered 01:05, not the time left.
        root.findViewById(R.id.app8_resetButton).performClick();
        assertEquals("01:05", text(root, R.id.app8_time));
    }

    @Test
    public void clockShowsTheCurrentTimeAndDate() {
        AppWindowBase clock = open("clock");
        View root = content(clock);
        Date now = new Date();
        // The date line uses the full date format of the default locale.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(now), text(root, R.id.app40_date));
        // It ticks while open.
        ((TextView) root.findViewById(R.id.app40_time)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(text(root, R.id.app40_time).isEmpty());
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(now), clock.getCurrentDescription());
    }

    @Test
    public void compassShowsHeadingAndLowAccuracy() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the window opens so it can find them when it starts
        // listening.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetic);
        AppWindowBase compass = open("compass");
        View root = content(compass);

        // Lying flat with magnetic north to the device's right: it points west.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f })
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // Gravity lies along z and the field along +x, which gives the 270 W heading. At HIGH
        // accuracy the warning stays hidden.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 20, 0, -40 })
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertEquals("270\u00b0 W", text(root, R.id.app41_heading));
        assertEquals("270\u00b0 W", compass.getCurrentDescription());
        assertEquals(View.GONE, root.findViewById(R.id.app41_accuracy).getVisibility());

        // A field along +y gives 0 N. The LOW accuracy on this event shows the warning.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 })
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        assertEquals("0\u00b0 N", compass.getCurrentDescription());
        assertEquals(View.VISIBLE, root.findViewById(R.id.app41_accuracy).getVisibility());

        // Closing the window unregisters its listeners from the SensorManager.
        compass.closeWindow();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void colorsGameScoresTheOddTileAndKeepsTheBest() {
        ColorsGameApp game = (ColorsGameApp) open("game-colors");
        View root = content(game);
        ViewGroup board = (ViewGroup) root.findViewById(R.id.app42_board);
        // oddTile is the index of the tile whose colour differs; other is any index that is not
        // the odd one.
        int other = game.oddTile == 0 ? 1 : 0;
        assertNotEquals(((ColorDrawable) tile(board, other).getBackground()).getColor(),
                ((ColorDrawable) tile(board, game.oddTile).getBackground()).getColor());
        // Tapping the odd tile scores 1, and the best score is saved under APP42_BEST at once.
        tile(board, game.oddTile).performClick();
        assertEquals(app.getString(R.string.app_game_score, 1), text(root, R.id.app42_score));
        assertEquals(1, FileSharedPreferences.getInstance(app, "General").getInt("APP42_BEST", 0));

        // A wrong tile resets the score to 0, while the best score shown stays 1.
        tile(board, game.oddTile == 0 ? 1 : 0).performClick();
        assertEquals(app.getString(R.string.app_game_score, 0), text(root, R.id.app42_score));
        assertEquals(app.getString(R.string.app_game_best, 1), text(root, R.id.app42_best));
    }

    private static View tile(ViewGroup board, int index) {
        int size = board.getChildCount();
        // The board holds rows of tiles and is square, so its child count also gives the row
        // length. With 4 rows, index 6 is row 1, column 2.
        return ((ViewGroup) board.getChildAt(index / size)).getChildAt(index % size);
    }

    @Test
    public void game2048SwipeMergesAndHidesTheHowTo() {
        Game2048App game = (Game2048App) open("game-2048");
        View root = content(game);
        // The how-to message shows until the first move.
        assertEquals(View.VISIBLE, root.findViewById(R.id.app43_message).getVisibility());
        // The board is cleared and row 0 set by hand, so the outcome does not depend on the random
        // start tiles.
        for (int[] row : game.board) java.util.Arrays.fill(row, 0);
        game.board[0] = new int[] { 2, 2, 4, 0 };
        View boardView = ((ViewGroup) root.findViewById(R.id.app43_board)).getChildAt(0);
        // A swipe from x 150 to x 20, with only 5 px of vertical drift, is read as a left move.
        // 2,2,4 becomes 4,4 and scores 4.
        swipe(boardView, 150, 50, 20, 55);
        // Only the first two cells are checked, because a new tile may appear in any empty cell
        // after the move.
        assertEquals(4, game.board[0][0]);
        assertEquals(4, game.board[0][1]);
        assertEquals(app.getString(R.string.app_game_score, 4), text(root, R.id.app43_score));
        // The first move hides the message and stores APP43_FIRST as false, and the best of 4 is
        // saved.
        assertEquals(View.GONE, root.findViewById(R.id.app43_message).getVisibility());
        assertFalse(FileSharedPreferences.getInstance(app, "General").getBoolean("APP43_FIRST", true));
        assertEquals(4, FileSharedPreferences.getInstance(app, "General").getInt("APP43_BEST", 0));

        for (int[] row : game.board) java.util.Arrays.fill(row, 0);
        // Two 2s sit in column 2, rows 1 and 3. The Up button merges them into row 0 as 4,
        // bringing the score to 8.
        game.board[1][2] = game.board[3][2] = 2;
        root.findViewById(R.id.app43_up).performClick();
        assertEquals(4, game.board[0][2]);
        // New resets the score to 0, while the best keeps 8.
        root.findViewById(R.id.app43_new).performClick();
        assertEquals(app.getString(R.string.app_game_score, 0), text(root, R.id.app43_score));
        assertEquals(app.getString(R.string.app_game_best, 8), text(root, R.id.app43_best));
    }

    @Test
    public void game2048Rules() {
        int[] line = { 2, 2, 2, 2 };
        // slide() works in place toward index 0 and returns the points gained. In 2,2,2,2 each
        // pair merges once: 4,4 for 4+4 = 8 points.
        assertEquals(8, Game2048App.slide(line));
        assertArrayEquals(new int[] { 4, 4, 0, 0 }, line);
        line = new int[] { 4, 4, 8, 0 };
        // The 8 made from 4+4 does not merge again with the 8 already in the line: 8,8 for 8
        // points.
        assertEquals(8, Game2048App.slide(line));
        assertArrayEquals(new int[] { 8, 8, 0, 0 }, line);
        line = new int[] { 0, 2, 0, 2 };
        // Gaps are closed before merging, so 0,2,0,2 becomes 4 for 4 points.
        assertEquals(4, Game2048App.slide(line));
        assertArrayEquals(new int[] { 4, 0, 0, 0 }, line);
        line = new int[] { 2, 4, 2, 4 };
        // With no equal neighbours nothing moves and 0 is returned.
        assertEquals(0, Game2048App.slide(line));
        assertArrayEquals(new int[] { 2, 4, 2, 4 }, line);

        // The last free cell fills after a left move and nothing can merge: the game is over.
        Game2048App game = (Game2048App) open("game-2048");
        // The only empty cell is at the bottom left. Right cannot move anything, so move returns
        // false.
        int[][] stuck = { { 2, 4, 2, 4 }, { 4, 2, 4, 2 }, { 2, 4, 2, 8 }, { 0, 16, 32, 64 } };
        for (int y = 0; y < 4; y++) game.board[y] = stuck[y].clone();
        assertFalse(game.move(Game2048App.RIGHT));
        // Left slides row 3 into 16,32,64 and frees its last cell for the new tile. Once the board
        // is full and nothing can merge, over is set and the message changes.
        assertTrue(game.move(Game2048App.LEFT));
        assertTrue(game.over);
        assertEquals(app.getString(R.string.app_game_2048_over), text(content(game), R.id.app43_message));
        // Once the game is over, moves are refused.
        assertFalse(game.move(Game2048App.UP));
    }

    @Test
    public void paintDrawsUndoesSavesAndLoadsThroughTheMenu() throws Exception {
        PaintApp paint = (PaintApp) open("paint");
        View root = content(paint);
        DrawableView canvas = (DrawableView) root.findViewById(R.id.app37_canvas);
        // A 200×150 layout gives the canvas a size, so strokes land where the coordinates say.
        canvas.layout(0, 0, 200, 150);
        ((ViewGroup) root.findViewById(R.id.app37_colors)).getChildAt(2).performClick();
        swipe(canvas, 20, 40, 180, 40);
        assertEquals(0xFFE53935, canvas.getPicture().getPixel(100, 40));
        // Undo removes the whole stroke, and the stroke is drawn again so the save has something
        // in it.
        root.findViewById(R.id.app37_undo).performClick();
        assertEquals(Color.WHITE, canvas.getPicture().getPixel(100, 40));
        swipe(canvas, 20, 40, 180, 40);

        // Save as: the name prompt writes paints/sketch.fap, a deflated PNG.
        pick(paint, app.getString(R.string.app_paint_save_as));
        ((EditText) shown(R.id.appd_text)).setText("sketch");
        shown(R.id.appd_ok).performClick();
        idle();
        File file = new File(StorageFiles.getAppFolder(app, "paints"), "sketch.fap");
        // The .fap file is inflated and then decoded as an ordinary PNG.
        Bitmap saved = BitmapFactory.decodeStream(new InflaterInputStream(new FileInputStream(file)));
        assertEquals(0xFFE53935, saved.getPixel(100, 40));
        assertEquals("sketch", paint.getCurrentDescription());

        // New clears the canvas and forgets the file.
        pick(paint, app.getString(R.string.app_paint_new));
        // After New, the canvas is white again and there is no file name to describe.
        assertEquals(Color.WHITE, canvas.getPicture().getPixel(100, 40));
        assertEquals(null, paint.getCurrentDescription());

        // Load lists sketch; a tap on it brings the drawing back.
        pick(paint, app.getString(R.string.app_paint_load));
        ListView list = (ListView) shown(R.id.appd_list);
        // Row 0 is sketch, the only saved file, and tapping it reloads the drawing and the name.
        list.getAdapter().getView(0, null, list).performClick();
        idle();
        assertEquals(0xFFE53935, canvas.getPicture().getPixel(100, 40));
        assertEquals("sketch", paint.getCurrentDescription());
    }

    @Test
    public void paintLoadsMigratedPicturesAndRejectsOthers() throws Exception {
        PaintApp paint = (PaintApp) open("paint");
        DrawableView canvas = (DrawableView) content(paint).findViewById(R.id.app37_canvas);
        // A picture deflated as LegacyMigration writes old paints.
        Bitmap picture = Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF1E88E5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(bytes);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        paint.onLoad(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(0xFF1E88E5, canvas.getPicture().getPixel(30, 25));

        // Bytes that are not a deflated picture make onLoad throw IOException, and the canvas
        // keeps its previous picture.
        try {
            paint.onLoad(new ByteArrayInputStream("not a paint".getBytes("UTF-8")));
            fail("loaded a broken file");
        } catch (java.io.IOException expected) {
        }
        assertEquals(0xFF1E88E5, canvas.getPicture().getPixel(30, 25));
    }
}
