/*
 * Drives the settings, player, port, scoreboard and game-record screens through Robolectric, then
 * checks what each action left behind: the latest alert dialog, the latest toast and the
 * GameConfig that GameMenuTest.savedConfig reads back from storage. All helpers share one field,
 * controller, which holds whichever activity is up so that stopScreen can tear it down after each
 * test. A test that moves from one activity to another destroys the old one itself before
 * reassigning the field. Every click is followed by draining the main looper, because dialogs and
 * toasts are posted there and are not visible until that runs.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.Date;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-14: the Settings screen, Manage players, Port settings, Scoreboard and Game Records. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private ActivityController<?> controller;

    @After
    public void stopScreen() {
        // The field is null when a test failed before building any activity; otherwise pause, stop
        // and destroy run in lifecycle order so the screen goes through its shutdown callbacks
        // before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper; dialogs and toasts that click handlers
        // post only appear once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // performClick calls the click listener synchronously, and idle then flushes whatever that
        // listener posted.
        view.performClick();
        idle();
    }

    private SettingsActivity openSettings() {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for cleanup.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller = c;
        idle();
        return c.get();
    }

    private static AlertDialog dialog() {
        // Always the most recently shown AlertDialog, so a test must fetch it again after any
        // click that may open a new one, such as Delete's confirmation.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pressClose() {
        // The positive button is the one these tests treat as Close; in Port settings it is also
        // the press that checks and stores the entered port, as job13 relies on.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void job11_theSettingsScreenOpensEachDialogAndGoesBack() {
        // Reaches the settings screen as a user would, from the selector's Manage players button,
        // and reuses the captured Intent so SettingsActivity starts with whatever that Intent
        // carries.
        ActivityController<GameSelectorActivity> selector =
                Robolectric.buildActivity(GameSelectorActivity.class).setup();
        controller = selector;
        idle();
        click(selector.get().findViewById(R.id.button_manage_players));
        Intent next = shadowOf(selector.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Destroyed by hand because controller is overwritten next and the @After hook would no
        // longer reach the selector.
        selector.pause().stop().destroy();

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        controller = c;
        SettingsActivity settings = c.get();
        // Each pair is a settings button and a view that exists only inside the dialog it opens;
        // finding that view proves the right dialog showed, not just any dialog.
        int[][] buttonAndDialogView = {
                {R.id.button_manage_players, R.id.edit_name},
                {R.id.button_port, R.id.editPort},
                {R.id.button_sound, R.id.checkBox1},
                {R.id.button_view, R.id.toggleButton0}};
        for (int[] pair : buttonAndDialogView) {
            click(settings.findViewById(pair[0]));
            assertTrue(dialog().isShowing());
            assertNotNull(dialog().findViewById(pair[1]));
            pressClose();
            // The latest dialog is still the one just closed, so isShowing being false shows the
            // positive button dismissed it.
            assertFalse(dialog().isShowing());
        }
        click(settings.findViewById(R.id.button_back));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void job12_managePlayersAddsUpdatesAndDeletesWithItsRefusals() {
        SettingsActivity settings = openSettings();
        click(settings.findViewById(R.id.button_manage_players));
        AlertDialog manager = dialog();
        EditText name = (EditText) manager.findViewById(R.id.edit_name);
        Spinner type = (Spinner) manager.findViewById(R.id.spinner_type);
        Button add = (Button) manager.findViewById(R.id.button_add);
        Button delete = (Button) manager.findViewById(R.id.button_del);
        ListView list = (ListView) manager.findViewById(R.id.list);

        // A name of only spaces counts as empty: it is refused with a toast and nothing reaches
        // the list.
        name.setText("  ");
        click(add);
        assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        name.setText("Ravi");
        // Position 2 is stored as the type as it stands: the row later reads "Machine:
        // Intermediate" and the config holds 2 for index 0.
        type.setSelection(2);
        click(add);
        assertEquals("Ravi is added as a player.", ShadowToast.getTextOfLatestToast());
        name.setText("Mina");
        click(add);
        // Adding an existing name is refused, so the list stays at two, Ravi then Mina.
        name.setText("Ravi");
        click(add);
        assertEquals("Ravi player already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ravi", ((TextView) row.findViewById(R.id.row_player_name)).getText().toString());
        assertEquals("Machine: Intermediate",
                ((TextView) row.findViewById(R.id.row_player_type)).getText().toString());
        // Reading the config back shows the adds were persisted, not only shown in the list.
        GameConfig config = GameMenuTest.savedConfig();
        assertEquals(2, config.playerNames.size());
        assertEquals(2, config.playerTypes.get(0).intValue());

        // Selecting a row offers Update and Delete; another player's name is refused.
        list.performItemClick(row, 0, 0);
        assertEquals("Update", add.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Selecting a row fills the name and spinner from the stored player, so Update edits that
        // record in place.
        assertEquals("Ravi", name.getText().toString());
        assertEquals(2, type.getSelectedItemPosition());
        // In update mode a name held by another player is refused as well.
        name.setText("Mina");
        click(add);
        assertEquals("Mina player already exists.", ShadowToast.getTextOfLatestToast());
        name.setText("Ravi K");
        type.setSelection(3);
        click(add);
        assertEquals("Ravi K is updated.", ShadowToast.getTextOfLatestToast());
        // The update replaces index 0 in place: name and type change while the count stays two.
        config = GameMenuTest.savedConfig();
        assertEquals("Ravi K", config.playerNames.get(0));
        assertEquals(3, config.playerTypes.get(0).intValue());

        // Delete asks first; No keeps the player, Yes removes it.
        click(delete);
        AlertDialog confirm = dialog();
        assertEquals("Are you sure you want to delete Ravi K",
                shadowOf(confirm).getMessage().toString());
        // No dismisses the confirmation without deleting; storage still holds both players.
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, GameMenuTest.savedConfig().playerNames.size());
        click(delete);
        // Yes removes Ravi K from the list and storage, and Mina moves from index 1 to index 0.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, list.getCount());
        config = GameMenuTest.savedConfig();
        assertEquals(1, config.playerNames.size());
        assertEquals("Mina", config.playerNames.get(0));
    }

    @Test
    public void job13_portSettingsKeepTheOldPortOutsideTheRangeAndResetToWifi4446() {
        SettingsActivity settings = openSettings();
        View portButton = settings.findViewById(R.id.button_port);
        // 1024 and 65534 lie just outside what the close accepts, and empty text is refused the
        // same way; each refusal leaves port and transport unchanged even though radioButton2 was
        // checked.
        for (String refused : new String[] {"1024", "65534", ""}) {
            click(portButton);
            ((EditText) dialog().findViewById(R.id.editPort)).setText(refused);
            ((RadioButton) dialog().findViewById(R.id.radioButton2)).setChecked(true);
            pressClose();
            assertEquals("Port number should be between 1025 and 65532.", ShadowToast.getTextOfLatestToast());
        }
        // Reopening after the refusals shows 4446 with radioButton1 checked, so a refused close
        // stores neither the port nor the radio choice.
        click(portButton);
        EditText port = (EditText) dialog().findViewById(R.id.editPort);
        assertEquals("4446", port.getText().toString());
        assertTrue(((RadioButton) dialog().findViewById(R.id.radioButton1)).isChecked());

        // The boundary values 1025 and 65533 are accepted: reopening shows the stored port and
        // radioButton2 still checked.
        for (String accepted : new String[] {"1025", "65533"}) {
            port.setText(accepted);
            ((RadioButton) dialog().findViewById(R.id.radioButton2)).setChecked(true);
            pressClose();
            click(portButton);
            port = (EditText) dialog().findViewById(R.id.editPort);
            assertEquals(accepted, port.getText().toString());
            assertTrue(((RadioButton) dialog().findViewById(R.id.radioButton2)).isChecked());
        }
        // Read back while the activity is paused, the config holds the last accepted port, 65533,
        // and useBluetooth true, so radioButton2 stands for Bluetooth and radioButton1 for Wi-Fi.
        controller.pause();
        GameConfig config = GameMenuTest.savedConfig();
        assertEquals(65533, config.startingPort);
        assertTrue(config.useBluetooth);
        controller.resume();
        idle();

        click(portButton);
        // Reset puts 4446 and radioButton1 back into the open dialog without closing it; the close
        // that follows stores them, giving port 4446 and useBluetooth false.
        click(dialog().findViewById(R.id.button_reset));
        port = (EditText) dialog().findViewById(R.id.editPort);
        assertEquals("4446", port.getText().toString());
        assertTrue(((RadioButton) dialog().findViewById(R.id.radioButton1)).isChecked());
        pressClose();
        controller.pause();
        config = GameMenuTest.savedConfig();
        assertEquals(4446, config.startingPort);
        assertFalse(config.useBluetooth);
        controller.resume();
    }

    @Test
    public void job14_scoreboardShowsWinsPerPairAndGameRecordsTheNewest100Boards() {
        // On a fresh install the game records may be the first to open the database.
        new ScoreBoardDbAdapter(RuntimeEnvironment.getApplication()).open().close();
        // Games recorded as GameEngine.recordGameFinished records them.
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        // loadConfigs runs before addPlayer so Asha is added to the stored players rather than to
        // an empty config.
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        config.addPlayer("Asha", 0);
        config.addGame(0, -4, true, 0);
        config.addGame(0, -4, true, 2);
        config.addGame(-4, 0, true, 0);
        config.addGame(-1, -2, false, 1);
        config.saveConfigs();
        db.close();
        ScoreBoardDbAdapter records = new ScoreBoardDbAdapter(RuntimeEnvironment.getApplication()).open();
        // 101 records are written so that the records list, which shows 100, has to leave one out;
        // the last row later shows Board 1, so Board 0, the oldest, is the one dropped.
        for (int i = 0; i < 101; i++) {
            records.createEntry(new Date(), new Date(), "Board " + i, "Machine: Expert", 1, 0);
        }
        // Rewrites the entry with the highest id as Asha against Machine: Expert, so it is the
        // first row of the newest-first list.
        records.updateKey(records.getMaxId(), new Date(), "Asha", "Machine: Expert", 2, 1);
        records.close();

        ActivityController<GameSelectorActivity> selector =
                Robolectric.buildActivity(GameSelectorActivity.class).setup();
        controller = selector;
        idle();
        click(selector.get().findViewById(R.id.button_scorecard));
        AlertDialog board = dialog();
        ListView pairs = (ListView) board.findViewById(R.id.list);
        // Four games give only two rows: the three between Asha and Machine: Expert, one with the
        // seats swapped, count as one pair whichever seat each side took.
        assertEquals(2, pairs.getCount());
        String[][] expected = {
                {"Asha", "2 (1)", "1 (1)", "Machine: Expert"},
                {"Human", "0 (0)", "1 (1)", "Machine: Beginner"}};
        int[] ids = {R.id.team1, R.id.win1, R.id.win2, R.id.team2};
        for (int r = 0; r < 2; r++) {
            View row = pairs.getAdapter().getView(r, null, pairs);
            for (int k = 0; k < 4; k++) {
                assertEquals(expected[r][k], ((TextView) row.findViewById(ids[k])).getText().toString());
            }
        }

        // On the scoreboard the positive button starts Game Records instead of only closing.
        click(board.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = shadowOf(selector.get()).getNextStartedActivity();
        assertEquals(GameRecordsActivity.class.getName(), next.getComponent().getClassName());
        selector.pause().stop().destroy();
        ActivityController<GameRecordsActivity> c = Robolectric.buildActivity(GameRecordsActivity.class, next).setup();
        controller = c;
        ListView list = (ListView) c.get().findViewById(android.R.id.list);
        assertEquals(100, list.getCount());
        View newest = list.getAdapter().getView(0, null, list);
        // Rows read "name (score)"; the date is compared against today formatted the same way,
        // since the entry was created with new Date().
        assertEquals("Asha (2)", ((TextView) newest.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Machine: Expert (1)", ((TextView) newest.findViewById(R.id.textView3)).getText().toString());
        assertEquals(new java.text.SimpleDateFormat("MM/dd/yy").format(new Date()),
                ((TextView) newest.findViewById(R.id.textView1)).getText().toString());
        // Row 99, the last of 100, is Board 1: the list runs newest first and Board 0 fell off the
        // end.
        View oldest = list.getAdapter().getView(99, null, list);
        assertEquals("Board 1 (1)", ((TextView) oldest.findViewById(R.id.textView2)).getText().toString());
        click(c.get().findViewById(R.id.button_back));
        assertTrue(c.get().isFinishing());
    }
}
