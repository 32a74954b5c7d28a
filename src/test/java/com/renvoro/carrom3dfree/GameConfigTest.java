/*
 * Checks that GameConfig survives a round trip through the CarromDbAdapter store. Each test builds
 * configs through load, which constructs a GameConfig and calls loadConfigs, and compares what a
 * fresh load returns after saveConfigs. The saved record is a comma-separated string under
 * DB_CONFIG_KEY. The tests therefore also cover commas in player names, scoreboard pairs kept
 * across adding and deleting players, and records shorter than the current field list.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "configs" value: GameConfig's save and load through the app's SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {

    /**
     * Opened before and closed after each test, and shared by every load so saves and loads see
     * the same store.
     */
    private CarromDbAdapter db;

    @Before
    public void openDb() {
        db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Each load builds a new GameConfig, so nothing carries over from a previous object except
     * what the database holds.
     */
    private GameConfig load() {
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        return config;
    }

    /**
     * Prints each entry as the two names and the four win counts in the order wins1 rwins1 wins2
     * rwins2, e.g. Ravi-Machine: Expert:1100, space separated.
     */
    private static String pairs(GameConfig config) {
        StringBuilder s = new StringBuilder();
        for (ScoreboardEntry e : config.getScores()) {
            s.append(e.team1Str).append('-').append(e.team2Str).append(':').append(e.wins1).append(e.rwins1)
                    .append(e.wins2).append(e.rwins2).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void withNothingSavedTheDefaultsLoadAndEverySettingComesBackFromASave() {
        GameConfig config = load();
        assertTrue(config.veryFirstTime);
        assertEquals("Human", config.getPlayerName(0));
        assertEquals("Machine: Beginner", config.getPlayerName(1));
        assertEquals(4446, config.startingPort);
        assertEquals(-1, config.gameId);
        // The defaults are saved once before the changes, and the second save must then overwrite
        // them.
        config.saveConfigs();

        config.addPlayer("Asha", 2);
        config.addPlayer("Ravi", 4);
        // Seat values of 0 and up index the added players, negative ones pick built-in players: 1
        // reads back as Ravi and -4 as Machine: Expert.
        config.player[0] = 1;
        config.player[1] = -4;
        // One game of Ravi against Machine: Expert, read back as the pair Ravi-Machine:
        // Expert:1100.
        config.addGame(1, -4, true, 0);
        config.gameInProgress = true;
        config.cameraFixability = false;
        // An empty IP is not kept: it loads as 0.0.0.0.
        config.remoteIp = "";
        config.isPlayingNetwok = true;
        config.isNetwokHost = true;
        config.veryFirstTime = false;
        config.hideScoreboard = 2;
        config.hideArrow = true;
        config.lockOrientation = true;
        config.orientationValue = 3;
        config.muted = true;
        config.startingPort = 5000;
        config.gameId = 7;
        config.score1 = 3;
        config.score2 = 1;
        config.tableTop = true;
        config.frontPlayer = 1;
        config.useBluetooth = true;
        config.networkToken = "tok9";
        config.guidingWidth = 35;
        config.saveConfigs();

        GameConfig back = load();
        assertEquals(Arrays.asList("Asha", "Ravi"), back.playerNames);
        assertEquals(Arrays.asList(2, 4), back.playerTypes);
        assertEquals("Ravi", back.getPlayerName(0));
        assertEquals(4, back.getPlayerType(0));
        assertEquals("Machine: Expert", back.getPlayerName(1));
        assertEquals("Ravi-Machine: Expert:1100", pairs(back));
        assertTrue(back.gameInProgress);
        assertFalse(back.cameraFixability);
        assertEquals("0.0.0.0", back.remoteIp);
        assertTrue(back.isPlayingNetwok && back.isNetwokHost);
        assertFalse(back.veryFirstTime);
        assertEquals(2, back.hideScoreboard);
        assertTrue(back.hideArrow && back.lockOrientation && back.muted && back.tableTop && back.useBluetooth);
        assertEquals(3, back.orientationValue);
        assertEquals(5000, back.startingPort);
        assertEquals(7, back.gameId);
        assertEquals(3, back.score1);
        assertEquals(1, back.score2);
        assertEquals(1, back.frontPlayer);
        assertEquals("tok9", back.networkToken);
        assertEquals(35, back.guidingWidth);
    }

    @Test
    public void aCommaInANameAddedOrUpdatedDoesNotBreakTheNextLoad() {
        GameConfig config = load();
        config.addPlayer("Lee, Jr", 0);
        config.addPlayer("Mo", 0);
        // PlayerManagerDialog's Update: the name with a comma is stored with a dash.
        assertTrue(config.updatePlayer(1, "Ann,Bo", 3));
        config.player[0] = 1;
        config.startingPort = 6000;
        config.saveConfigs();

        GameConfig back = load();
        // The comma in both the added and the updated name became a dash, so the comma-separated
        // record still splits into the right fields.
        assertEquals(Arrays.asList("Lee- Jr", "Ann-Bo"), back.playerNames);
        assertEquals(Arrays.asList(0, 3), back.playerTypes);
        assertEquals("Ann-Bo", back.getPlayerName(0));
        assertEquals(6000, back.startingPort);
        // The dashed form counts as the same name.
        assertFalse(back.addPlayer("Ann,Bo", 0));
        // Renaming player 0 to a name that player 1 already has is refused.
        assertFalse(back.updatePlayer(0, "Ann-Bo", 0));
    }

    @Test
    public void addingAndDeletingPlayersKeepsTheOtherPairsScores() {
        GameConfig config = load();
        config.addGame(-1, -2, true, 0);
        config.addPlayer("Asha", 0);
        config.addGame(0, -1, false, 1);
        config.addPlayer("Ravi", 0);
        // Ravi is index 1 and Asha index 0, and the pair is stored as Asha-Ravi.
        config.addGame(1, 0, true, 2);
        config.addGame(-4, -2, true, 1);
        assertEquals("Asha-Ravi:0010 Asha-Human:0011 Human-Machine: Beginner:1100 "
                + "Machine: Beginner-Machine: Expert:0010", pairs(config));

        // Deleting Asha drops both pairs naming her and keeps the others; Ravi moves to index 0,
        // so the next addGame(0, ...) records Ravi-Human.
        config.deletePlayer(0);
        assertEquals("Human-Machine: Beginner:1100 Machine: Beginner-Machine: Expert:0010", pairs(config));
        config.addGame(0, -1, true, 0);
        config.saveConfigs();
        assertEquals("Ravi-Human:1100 Human-Machine: Beginner:1100 Machine: Beginner-Machine: Expert:0010",
                pairs(load()));
    }

    @Test
    public void anOlderOrCutShortSavedValueKeepsWhatItHasAndDefaultsTheRest() {
        GameConfig config = load();
        config.orientationValue = 2;
        config.muted = true;
        config.startingPort = 5000;
        config.gameId = 4;
        config.tableTop = true;
        config.guidingWidth = 30;
        config.saveConfigs();
        // The record split into fields; the older and cut records below are built by dropping
        // trailing fields from it.
        List<String> fields = Arrays.asList(db.getValue(config.DB_CONFIG_KEY).split(","));

        // Saved before muted and the later fields existed.
        db.addValue(config.DB_CONFIG_KEY, String.join(",", fields.subList(0, fields.size() - 10)));
        GameConfig older = load();
        // Dropping ten fields keeps orientationValue but none of the fields from muted on, which
        // take their defaults.
        assertEquals(2, older.orientationValue);
        assertFalse(older.muted);
        assertEquals(4446, older.startingPort);
        assertEquals(-1, older.gameId);
        assertFalse(older.tableTop);
        assertEquals(20, older.guidingWidth);

        // Cut inside a group: the values before the cut are kept.
        db.addValue(config.DB_CONFIG_KEY, String.join(",", fields.subList(0, fields.size() - 8)));
        GameConfig cut = load();
        // With eight dropped, muted and startingPort survive while gameId and tableTop fall back
        // to -1 and false.
        assertTrue(cut.muted);
        assertEquals(5000, cut.startingPort);
        assertEquals(-1, cut.gameId);
        assertFalse(cut.tableTop);

        // A key never stored reads as 0, as a number of either size.
        assertEquals(0, db.getIntValue("never stored"));
        assertEquals(0L, db.getLongValue("never stored"));
    }
}
