/*
 * Runs GameActivity end to end under Robolectric. Each test first writes a config, and sometimes a
 * saved board, into the app database, then launches the activity and either feeds it synthetic
 * touches or lets machine players run, polling with await while it idles the main looper. Touch
 * points come from projecting board coordinates through the renderer's own matrices, so they land
 * where the board is drawn. The game and selector controllers are kept in fields so that a test
 * can call leave to make the activity save, read the database back, and still rely on the @After
 * step to close whatever is open.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4-7: a local game in GameActivity, machine players, the game's end, leaving and resuming. */
@RunWith(RobolectricTestRunner.class)
public class LocalGameTest {

    ActivityController<GameActivity> game;

    @After
    public void leave() {
        // Pause, stop and destroy follow the lifecycle order; tests call this directly because
        // leaving is what writes the board and config they then read back.
        if (game != null) game.pause().stop().destroy();
        game = null;
        // The selector field is static, so it is cleared here to keep one test's selector from
        // reaching the next.
        if (selector != null) selector.pause().stop().destroy();
        selector = null;
    }

    /** Edits and saves the app's config (past the first-time tutorial), as the selector and settings would. */
    static GameConfig config(Consumer<GameConfig> edit) {
        // Uses its own adapter on the application context and closes it before returning, so the
        // returned object is only for reading fields. A no-op edit (c -> { }) just reads back what
        // is saved, though it saves again with veryFirstTime cleared.
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        config.veryFirstTime = false;
        edit.accept(config);
        config.saveConfigs();
        db.close();
        return config;
    }

    /** Seats in player[] encoding: -1 Human, -2..-4 the machine levels, 0.. named players. */
    static void seats(GameConfig config, int seat0, int seat1) {
        config.player[0] = seat0;
        config.player[1] = seat1;
    }

    /**
     * Builds the device setup from StartTest before the activity exists; setup() drives it through
     * create, start and resume in one call.
     */
    static ActivityController<GameActivity> launch() {
        StartTest.deviceWithGles2();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Polls while driving the main looper, as the UI thread would run the game's posts. */
    static void await(String what, long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time. Each pass idles the main looper so the game's posted
        // runnables run, then sleeps 10 ms so other threads can make progress; the final idle
        // flushes anything posted just as the condition turned true.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen point of a board point, through the renderer's own camera (board plane at height 0.11). */
    static float[] onScreen(GameRenderer r, float x, float y) {
        float[] pv = new float[16];
        float[] p = new float[4];
        // pv is projection times view, and board point (x, y) becomes world (x, 0.11, -y), so
        // board y runs along negative z. Dividing by w gives coordinates from -1 to 1; these are
        // scaled to pixels and y is flipped because screen y grows downward, so (0, 0) maps to the
        // screen centre and y = 1 maps to the top row.
        Matrix.multiplyMM(pv, 0, r.mProjectionMatrix, 0, r.mViewMatrix, 0);
        Matrix.multiplyMV(p, 0, pv, 0, new float[] {x, 0.11f, -y, 1}, 0);
        return new float[] {(p[0] / p[3] + 1) / 2 * r.screenWidth, r.screenHeight - (p[1] / p[3] + 1) / 2 * r.screenHeight};
    }

    static void touch(View frame, int action, float[] at) {
        // A single pointer whose down time and event time are both now, with no meta state; it is
        // recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        frame.dispatchTouchEvent(e);
        e.recycle();
    }

    static void pinch(View frame, int action, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        // Pointers 0 and 1 sit a third of the way down the frame, centred and span pixels apart;
        // on a 1080-wide frame, span 100 puts them at x 490 and 590.
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = frame.getWidth() / 2f + (i == 0 ? -span : span) / 2;
            coords[i].y = frame.getHeight() / 3f;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers, with button state 0, precision 1 on both axes, and device, edge flags,
        // source and flags all 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        frame.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap on seat 0's baseline places the striker there. The surface gets the frame's size. */
    static void placeStriker(GameActivity.PlaceholderFragment f, float x) throws InterruptedException {
        final GameRenderer r = f.gameRenderer;
        View frame = f.getView();
        // Called by hand so the renderer's screen size matches the frame, which onScreen relies on
        // to turn board points into pixels.
        r.onSurfaceChanged(null, frame.getWidth(), frame.getHeight());
        Thread.sleep(100);
        // Board y -0.62 is seat 0's baseline; a down and up at the same point make a tap.
        touch(frame, MotionEvent.ACTION_DOWN, onScreen(r, x, -0.62f));
        touch(frame, MotionEvent.ACTION_UP, onScreen(r, x, -0.62f));
        // Done once the striker is within 0.01 of the tapped x and is no longer raised.
        await("the striker on the tapped spot", 5000, () -> Math.abs(r.xposPieces[0] - x) < 0.01f && !r.zRaised[0]);
    }

    /** Job 4: place the striker, double-tap, drag and release to shoot; pinch and drag move the camera. */
    @Test
    public void humanPlacesAimsAndShootsAndTheBoardFollows() throws Exception {
        // Two human seats, so no machine move interrupts the scripted touches.
        config(c -> seats(c, -1, -1));
        game = launch();
        final GameActivity.PlaceholderFragment f = game.get().childFragment;
        final GameEngine engine = f.engine;
        final GameRenderer r = f.gameRenderer;
        View frame = f.getView(); // the FrameLayout; the <fragment> tag gives it its own id
        // White moves first: its arrow shows and its score starts at 0.
        assertEquals(View.VISIBLE, f.leftArrowView.getVisibility());
        assertEquals("0", f.whiteScoreView.getText().toString());

        placeStriker(f, -0.2f);

        // a double tap on it aims
        float[] striker = onScreen(r, r.xposPieces[0], r.yposPieces[0]);
        // Two tap pairs in quick succession make the double tap.
        for (int i = 0; i < 2; i++) {
            touch(frame, MotionEvent.ACTION_DOWN, striker);
            touch(frame, MotionEvent.ACTION_UP, striker);
        }
        await("shooting mode", 5000, () -> r.shootingMode);

        // drag back, away from the centre, and release
        float sx = r.xposPieces[0], sy = r.yposPieces[0];
        // len is the striker's distance from the board centre, so adding 0.3 along (sx, sy)/len
        // pulls straight away from the centre; a striker at (-0.2, -0.62) has len about 0.651 and
        // is dragged to about (-0.292, -0.906).
        float len = (float) Math.hypot(sx, sy);
        touch(frame, MotionEvent.ACTION_DOWN, striker);
        touch(frame, MotionEvent.ACTION_MOVE, onScreen(r, sx + sx / len * 0.3f, sy + sy / len * 0.3f));
        // The release comes only after the renderer reports both the pull and the arrow.
        await("the pull", 5000, () -> r.readyToShoot && r.arrowReady);
        touch(frame, MotionEvent.ACTION_UP, onScreen(r, sx + sx / len * 0.3f, sy + sy / len * 0.3f));
        // The shot is awaited first so that the next wait, for both flags to be false, cannot pass
        // on the state before the shot.
        await("the shot", 5000, () -> engine.shootingProgress);
        await("the turn's end", 20000, () -> !engine.shootingProgress && !engine.piecesMoving);

        // the break moved the pieces and pocketed none: the turn, the arrow and the panels pass to black
        assertFalse(engine.notPlayed);
        assertFalse(r.shootingMode);
        // Player 1 is black.
        assertEquals(1, engine.currentPlayer);
        assertEquals(View.VISIBLE, f.rightArrowView.getVisibility());
        assertEquals(View.INVISIBLE, f.leftArrowView.getVisibility());
        assertEquals("0 0", f.whiteScoreView.getText() + " " + f.blackScoreView.getText());

        // pinch out zooms in
        final float scale = r.scale;
        touch(frame, MotionEvent.ACTION_DOWN, new float[] {frame.getWidth() / 2f - 50, frame.getHeight() / 3f});
        // The first finger is already down; ACTION_POINTER_DOWN with index 1 in the index bits
        // adds the second finger.
        pinch(frame, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        // Four moves widen the span from 150 to 300 pixels, which is a pinch out.
        for (int span = 150; span <= 300; span += 50) pinch(frame, MotionEvent.ACTION_MOVE, span);
        await("zoom", 5000, () -> r.scale > scale);
        pinch(frame, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
        // The first finger lifts where it ended, 150 pixels left of centre at span 300.
        touch(frame, MotionEvent.ACTION_UP, new float[] {frame.getWidth() / 2f - 150, frame.getHeight() / 3f});
        Thread.sleep(600); // the next touch is no double tap

        // a sideways drag on the board turns the camera
        final float yangle = r.yangle;
        // The drag starts on a board point and moves 40 pixels sideways only.
        float[] at = onScreen(r, 0.5f, 0.3f);
        touch(frame, MotionEvent.ACTION_DOWN, at);
        touch(frame, MotionEvent.ACTION_MOVE, new float[] {at[0] + 40, at[1]});
        await("the camera to turn", 5000, () -> r.yangle != yangle);
        touch(frame, MotionEvent.ACTION_UP, new float[] {at[0] + 40, at[1]});
    }

    /** Saves a board through the engine's own savePieces, as leaving a game would. */
    static void saveBoard(Consumer<GameEngine> setup) {
        // Builds an engine through GameRulesTest, lets setup arrange it, saves it the way leaving
        // a game does, and closes the engine's adapter.
        GameEngine engine = GameRulesTest.engine();
        setup.accept(engine);
        engine.savePieces();
        engine.dbAdapter.close();
    }

    /** Jobs 5 and 6: Expert against Intermediate finish a near-finished board; the results box, the saved scores, Next Game. */
    @Test
    public void machinesPlayToTheResultsBoxAndNextGameSwapsColours() throws Exception {
        config(c -> {
            // The second argument is the machine level: 3 for Expert, 2 for Intermediate.
            c.addPlayer("Ann", 3);
            c.addPlayer("Bob", 2);
            seats(c, 0, 1);
        });
        saveBoard(e -> { // one white left, queen covered by white; two blacks, black to move
            TestCase.testCase1(e);
            e.currentPlayer = 1;
        });
        game = launch();
        final GameActivity.PlaceholderFragment f = game.get().childFragment;
        // Both named players carry machine levels, so both seats get an AutoPlayer.
        assertTrue(f.engine.autoPlayers[0] instanceof AutoPlayer && f.engine.autoPlayers[1] instanceof AutoPlayer);
        await("the results box", 90000, () -> f.showResults);
        View box = f.getView();
        // gameFinished 1 is taken as a win for seat 0, which is Ann.
        String winner = f.engine.gameFinished == 1 ? "Ann" : "Bob";
        assertEquals(View.VISIBLE, box.findViewById(R.id.result_layout).getVisibility());
        assertEquals(winner + " won the game.", text(box, R.id.textMessage));
        assertEquals("Results of the board: (1 game)", text(box, R.id.textResults));
        assertEquals(winner + " (leads)", text(box, R.id.playera));
        assertEquals("1", text(box, R.id.scorea));
        assertEquals("0", text(box, R.id.scoreb));
        // Columns 2, 4 and 5 hold the winner's name and the two win counts; after one game there
        // is exactly one record.
        Cursor record = new ScoreBoardDbAdapter(game.get()).open().fetchAllScoresOrdered();
        assertTrue(record.moveToFirst());
        assertEquals(winner + " 1 0", record.getString(2) + " " + record.getInt(4) + " " + record.getInt(5));
        assertEquals(1, record.getCount());
        record.close();

        // Next Game swaps the seats, and score1 and score2 move with them: if Ann won, her 1
        // becomes score2, giving "0 1".
        box.findViewById(R.id.buttonNextGame).performClick();
        assertEquals("Bob", f.player1Label.getText().toString());
        assertEquals("Ann", f.player2Label.getText().toString());
        assertEquals(winner.equals("Ann") ? "0 1" : "1 0", f.gameConfig.score1 + " " + f.gameConfig.score2);
        assertFalse(f.showResults);
        assertEquals(View.INVISIBLE, box.findViewById(R.id.result_layout).getVisibility());
        assertEquals(0, f.engine.gameFinished);
        assertEquals(3, f.engine.playerTypes[1]); // Ann, the Expert, now plays black
        int gameId = f.gameConfig.gameId;
        leave();

        // Read back after leaving. Entry [0][1] is Ann against Bob by player index, so wins1 stays
        // Ann's even though the seats were swapped.
        GameConfig config = config(c -> { }); // what leaving saved
        assertEquals(gameId, config.gameId);
        ScoreboardEntry annBob = config.scores.get(0).get(1);
        assertEquals(winner.equals("Ann") ? "1 0" : "0 1", annBob.wins1 + " " + annBob.wins2);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Static so the shared helpers can open and close it; leave and answer set it back to null.
     */
    static ActivityController<GameSelectorActivity> selector;

    static AlertDialog openSelector() {
        selector = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        // The selector shows its prompt on opening when a board is saved, so the latest dialog is
        // that prompt.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the selector's prompt; returns the activity it starts, if any. */
    static Intent answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        // Idling runs the click's posted work, including any activity start, before the next
        // started intent is read; that intent is null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(selector.get()).getNextStartedActivity();
        // Destroyed at once so that the next openSelector starts a fresh selector.
        selector.pause().stop().destroy();
        selector = null;
        return next;
    }

    /**
     * The raw saved board: it starts with "1," while a game is in progress and is "0" once
     * dropped, as the test below asserts.
     */
    static String savedBoard() {
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        String board = db.getValue(GameEngine.DB_PIECES_KEY);
        db.close();
        return board;
    }

    /** Job 7, and New Board of job 6: leave a game, resume it or drop it; the last finished board comes back with its tally. */
    @Test
    public void leavingKeepsTheBoardAndTheSelectorOffersItBack() throws Exception {
        config(c -> {
            c.addPlayer("Ann", 0);
            seats(c, 0, -1);
        });
        game = launch();
        // Placing the striker is enough to leave a played board, which leaving then saves.
        placeStriker(game.get().childFragment, -0.3f);
        leave();
        assertTrue(savedBoard().startsWith("1,"));

        AlertDialog prompt = openSelector();
        assertEquals("Game is in progress. Do you want to resume it?", shadowOf(prompt).getMessage().toString());
        Intent resume = answer(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(GameActivity.class.getName(), resume.getComponent().getClassName());
        // Relaunching with the selector's intent restores the striker at x -0.3.
        game = Robolectric.buildActivity(GameActivity.class, resume).setup();
        assertEquals(-0.3f, game.get().childFragment.gameRenderer.xposPieces[0], 0.01f);
        leave();

        assertTrue(savedBoard().startsWith("1,"));
        // Answering no starts nothing and resets the saved board to "0".
        assertNull(answer(openSelector(), DialogInterface.BUTTON_NEGATIVE));
        assertEquals("0", savedBoard());
        assertFalse(config(c -> { }).gameInProgress);

        // the last finished board, won by Machine: Expert, ahead of Ann 2 to 1
        saveBoard(e -> e.gameFinished = 1);
        config(c -> {
            seats(c, -4, 0);
            c.gameId = 7;
            c.score1 = 2;
            c.score2 = 1;
        });
        prompt = openSelector();
        assertEquals("Do you want to resume the last game board?", ((TextView) prompt.findViewById(R.id.textMessage)).getText().toString());
        assertEquals("Results of the board: (3 games)", ((TextView) prompt.findViewById(R.id.textResults)).getText().toString());
        assertEquals("Machine: Expert (leads)", ((TextView) prompt.findViewById(R.id.playera)).getText().toString());
        // Resuming a finished board opens straight onto the results box.
        game = Robolectric.buildActivity(GameActivity.class, answer(prompt, DialogInterface.BUTTON_POSITIVE)).setup();
        GameActivity.PlaceholderFragment f = game.get().childFragment;
        assertTrue(f.showResults);
        assertEquals("Machine: Expert won the game.", text(f.getView(), R.id.textMessage));
        assertFalse(f.gameConfig.gameInProgress);
        assertEquals("Results of the board: (3 games)", text(f.getView(), R.id.textResults));
        assertEquals(7, f.gameConfig.gameId);

        // New Board closes the activity, clears the saved board and resets gameId to -1.
        f.getView().findViewById(R.id.buttonNewBoard).performClick();
        assertTrue(game.get().isFinishing());
        assertEquals("0", savedBoard());
        assertEquals(-1, f.gameConfig.gameId);
    }
}
