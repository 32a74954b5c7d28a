package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules GameController applies when a shot settles, in a two-human game: the pieces a shot
 * pockets are laid at a pocket's mouth and a fresh controller settles the shot as after a real one.
 * Then the saved board's formats and the machine levels' aim.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    ActivityController<GameActivity> game;
    GameActivity.PlaceholderFragment f;
    GameEngine e;
    GameRenderer r;

    @After
    public void leave() {
        if (game != null) game.pause().stop().destroy();
    }

    void startGame() {
        LocalGameTest.config(c -> LocalGameTest.seats(c, -1, -1));
        game = LocalGameTest.launch();
        f = game.get().childFragment;
        e = f.engine;
        r = e.renderer;
        e.notPlayed = false;
    }

    /** A shot by player that pockets the given pieces (0 is the striker); returns when the turn is settled. */
    void shot(int player, int... pocketed) throws InterruptedException {
        e.controller.done();
        e.controller.join();
        e.currentPlayer = player;
        e.gameFinished = 0;
        for (int p : pocketed) {
            r.presents[p] = 4;
            r.xposPieces[p] = 0.83f;
            r.yposPieces[p] = -0.83f;
        }
        e.shootingProgress = true;
        e.piecesMoving = true;
        final GameController c = e.controller = new GameController(e);
        c.start();
        LocalGameTest.await("the shot to settle", 10000, () -> !e.piecesMoving || !c.isAlive());
    }

    @Test
    public void pocketingScoresAndTheTurnPassesUnlessOwnPieceFalls() throws Exception {
        startGame();
        e.notPlayed = true;
        shot(0); // a break that touches nothing is retried
        assertEquals("Retry the break. 2 attempts left.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, e.currentPlayer);
        assertTrue(e.notPlayed);

        e.notPlayed = false;
        shot(0, 2);
        assertEquals(0, e.currentPlayer);
        assertEquals("1", f.whiteScoreView.getText().toString());
        shot(0, 11);
        assertEquals("Pockected opposite piece.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, e.currentPlayer);
        assertEquals("1", f.blackScoreView.getText().toString());
        assertEquals(View.VISIBLE, f.rightArrowView.getVisibility());
        assertEquals(View.INVISIBLE, f.leftArrowView.getVisibility());
        shot(1);
        assertEquals(0, e.currentPlayer);
        assertEquals(View.VISIBLE, f.leftArrowView.getVisibility());
    }

    @Test
    public void theQueenMustBeCoveredOnTheNextShotOrGoesBack() throws Exception {
        startGame();
        shot(1, 1);
        assertEquals("Pocket a black piece to cover the Queen in this shot.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, e.redPotState);
        assertEquals(1, e.currentPlayer);
        shot(1);
        assertEquals(4, r.presents[1]);
        assertEquals(0, e.redPotState);
        assertEquals(0, e.currentPlayer);

        shot(0, 1);
        shot(0, 3);
        assertEquals("Queen is covered.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, e.redPotState);
        assertEquals(0, r.presents[1]);
        assertEquals(View.VISIBLE, f.redView1.getVisibility());
        assertEquals(View.INVISIBLE, f.redView2.getVisibility());
    }

    @Test
    public void pocketingTheStrikerOwesAPieceAndBringsBackTheQueen() throws Exception {
        startGame();
        shot(0, 0); // nothing to give back yet: one white is owed
        assertEquals("Penalizing for pocketing the striker.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, r.presents[0]);
        assertEquals(1, e.dueWhites);
        assertEquals(1, e.currentPlayer);
        assertEquals("1", f.whiteScoreView.getText().toString());
        assertTrue((f.whiteScoreView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        shot(1, 11);
        shot(1, 0, 12, 1); // striker with a black and the queen: both blacks and the queen return
        assertEquals(0, e.dueBlacks);
        assertEquals(0, e.redPotState);
        assertEquals("4 4 4", r.presents[1] + " " + r.presents[11] + " " + r.presents[12]);
        assertEquals("0", f.blackScoreView.getText().toString());

        shot(0, 2); // the owed white is paid with the next one pocketed
        assertEquals(0, e.dueWhites);
        assertEquals(4, r.presents[2]);
        assertEquals("0", f.whiteScoreView.getText().toString());
        assertEquals(0, f.whiteScoreView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Test
    public void clearingTheLastPieceEndsTheGame() throws Exception {
        startGame();
        for (int i = 2; i < 10; i++) r.presents[i] = 0;
        e.redPotState = 3;
        shot(0, 10); // whites cleared, queen covered: white wins
        assertEquals(1, e.gameFinished);
        assertTrue(f.showResults);
        assertEquals("Human won the game. Congratulations!!!", LocalGameTest.text(f.getView(), R.id.textMessage));

        e.redPotState = 0; // the queen is still on the board
        shot(0, 10); // whites cleared, queen still out: black wins
        assertEquals(2, e.gameFinished);

        for (int i = 2; i < 11; i++) r.presents[i] = 4;
        for (int i = 11; i < 19; i++) r.presents[i] = 0;
        shot(0, 19); // white pockets the last black: black wins
        assertEquals(2, e.gameFinished);
        assertEquals(1, f.gameConfig.score1);
        assertEquals(2, f.gameConfig.score2);
    }

    /** An engine with no activity, over the app's database. */
    static GameEngine engine() {
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        GameEngine engine = new GameEngine(null, new GameRenderer(RuntimeEnvironment.getApplication()), 1, db, config, null);
        engine.initBeforeLoad(true);
        engine.resetPieces();
        return engine;
    }

    @Test
    public void theSavedBoardAndTheRemoteDumpReadBackAsWritten() throws InterruptedException {
        GameEngine a = engine();
        a.currentPlayer = 1;
        a.redPotState = 13;
        a.dueBlacks = 2;
        a.breakAtempts = 1;
        a.notPlayed = false;
        a.renderer.presents[5] = 0;
        a.renderer.xposPieces[7] = 0.123f;
        a.speedy[3] = 0.05f;
        a.lastPlayedDiskPosy[1] = 0.61f;
        a.savePieces();
        String saved = a.dbAdapter.getValue(GameEngine.DB_PIECES_KEY);
        assertEquals(139, saved.split(",").length);

        GameEngine b = engine();
        b.loadPieces();
        assertEquals("1 13 2 1 false 0", b.currentPlayer + " " + b.redPotState + " " + b.dueBlacks + " "
                + b.breakAtempts + " " + b.notPlayed + " " + b.renderer.presents[5]);
        assertEquals(0.123f, b.renderer.xposPieces[7], 0f);
        assertEquals(0.05f, b.speedy[3], 0f);
        assertEquals(0.61f, b.lastPlayedDiskPosy[1], 0f);
        b.savePieces(); // read in the order written: saved again, it is the same record
        assertEquals(saved, b.dbAdapter.getValue(GameEngine.DB_PIECES_KEY));

        a.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, saved.substring(0, saved.lastIndexOf(',')));
        b.loadPieces(); // a short record gives a fresh board
        assertEquals(-0.09f, b.renderer.xposPieces[7], 0f);

        String[] fields = saved.split(",");
        fields[83] = "4"; // a board of four players: the striker keeps its spot, no endless search
        a.dbAdapter.addValue(GameEngine.DB_PIECES_KEY, String.join(",", fields));
        b.loadPieces();
        assertEquals(4, b.playerCount);
        Thread search = new Thread(new GameController(b)::findPlaceToDisk);
        search.setDaemon(true);
        search.start();
        search.join(5000);
        assertFalse(search.isAlive());

        // the dump a network game sends: "0#" and the fields
        String dump = a.remoteDump();
        assertTrue(dump.startsWith("0#"));
        String state = dump.split("#")[1];
        GameEngine c = engine();
        c.remoteRestoe(state);
        assertEquals("1 13 2 0 0.123", c.currentPlayer + " " + c.redPotState + " " + c.dueBlacks + " "
                + c.renderer.presents[5] + " " + c.renderer.xposPieces[7]);
        c.remoteRestoe("5" + state.substring(1)); // no such player: nothing changes
        assertEquals(1, c.currentPlayer);
        c.remoteRestoe("0" + state.substring(1).replace("0.123", "x")); // a bad number: nothing changes
        assertEquals(1, c.currentPlayer);
    }

    @Test
    public void theThreeMachineLevelsAimWithTheirOwnError() {
        GameEngine engine = engine();
        engine.controller = new GameController(engine);
        int[][] limits = {{64, 32, 16, 8, 0, 64}, {8, 0, 8, 0, 8, 0}, {0, 0, 0, 0, 0, 0}};
        for (int type = 1; type <= 3; type++) {
            AutoPlayer machine = new AutoPlayer(engine, 0, type);
            for (int shot = 0; shot < 6; shot++) {
                machine.initAccuracyProbabilities();
                assertEquals("level " + type + " shot " + shot, limits[type - 1][shot], machine.probLimit);
            }
        }
        AutoPlayer beginner = new AutoPlayer(engine, 0, 1);
        beginner.initAccuracyProbabilities();
        beginner.addAccuracy(0f, 0f, 0.837f, 0.837f);
        double off = Math.hypot(beginner.accuX, beginner.accuY);
        assertTrue("off by " + off, off >= 0.016 && off < 0.033);
        assertEquals(0, beginner.accuX + beginner.accuY, 1e-6); // across the line to the pocket

        AutoPlayer expert = new AutoPlayer(engine, 0, 3);
        expert.findPieceForHoles();
        assertEquals(-0.619f, expert.diskposy, 0f);
        assertTrue(Math.abs(expert.diskposx) <= 0.543f);
        assertTrue(expert.diskspeedy > 0 && Math.hypot(expert.diskspeedx, expert.diskspeedy) < 0.109);
    }
}
