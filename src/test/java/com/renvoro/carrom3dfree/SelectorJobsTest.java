/*
 * Opens GameSelectorActivity under Robolectric, changes the seats through the spinners and the
 * swap button, and checks both what the spinners show and what GameMenuTest.savedConfig reads back
 * from the database. The main looper is idled after each action, so selection listeners, dialog
 * buttons and toasts have run before anything is asserted.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: the selector's seat spinners, the first-player dialog and Swap players. */
@RunWith(RobolectricTestRunner.class)
public class SelectorJobsTest {

    private ActivityController<GameSelectorActivity> controller;

    @After
    public void stopSelector() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private GameSelectorActivity openSelector() {
        controller = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        // Idling after setup runs work posted during start-up, such as showing the first-player
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Seat 0 is white's spinner and seat 1 is black's.
     */
    private static Spinner seat(GameSelectorActivity activity, int seat) {
        return (Spinner) activity.findViewById(seat == 0 ? R.id.player1_spinner : R.id.player2_spinner);
    }

    private static void choose(Spinner spinner, int position) {
        // setSelection alone does not run the listener; the idle that follows does, and the
        // listener saves the choice.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void job1_aLocalSeatChoiceIsSavedAtOnce() {
        GameSelectorActivity activity = openSelector();
        Spinner white = seat(activity, 0);
        // Five entries when no player is named: Human, three machine levels and Network at
        // position 4; position 3 is Machine: Expert and position 2 is Machine: Intermediate.
        assertEquals(5, white.getCount());
        assertEquals("Human", white.getSelectedItem());
        assertEquals("Machine: Beginner", seat(activity, 1).getSelectedItem());
        assertEquals("Network", white.getItemAtPosition(4));

        choose(white, 3);
        choose(seat(activity, 1), 2);
        // Read from the database while the selector is still open, which shows the choice was
        // saved without leaving.
        GameConfig config = GameMenuTest.savedConfig();
        assertEquals("Machine: Expert", config.getPlayerName(0));
        assertEquals(3, config.getPlayerType(0));
        assertEquals("Machine: Intermediate", config.getPlayerName(1));

        // The next visit to the selector shows the saved seats.
        controller.pause().stop().destroy();
        // A fresh selector reads the saved seats back into its spinners.
        activity = openSelector();
        assertEquals("Machine: Expert", seat(activity, 0).getSelectedItem());
        assertEquals("Machine: Intermediate", seat(activity, 1).getSelectedItem());
    }

    @Test
    public void job2_theFirstPlayerDialogRefusesABlankNameAndSeatsTheNewPlayerWhite() {
        GameSelectorActivity activity = openSelector();
        // With no named player, the selector asks for one as soon as it opens.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.username)).setText("   ");
        // A name of spaces only counts as blank: a toast appears and no player is stored.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name should be non-empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(GameMenuTest.savedConfig().playerNames.isEmpty());

        // Still no named player: the selector asks again on its next resume.
        controller.pause().resume();
        // A pause and resume asks again, because there is still no named player.
        shadowOf(Looper.getMainLooper()).idle();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.username)).setText(" Asha ");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The surrounding spaces are trimmed, both in the toast and in the stored name.
        assertEquals("Asha is added as a player.", ShadowToast.getTextOfLatestToast());

        Spinner white = seat(activity, 0);
        // The new player adds a sixth entry and takes white's seat; black keeps its default.
        assertEquals(6, white.getCount());
        assertEquals("Asha", white.getSelectedItem());
        assertEquals("Machine: Beginner", seat(activity, 1).getSelectedItem());
        GameConfig config = GameMenuTest.savedConfig();
        assertEquals("Asha", config.getPlayerName(0));
        assertEquals(0, config.getPlayerType(0));

        // With a named player the dialog is not shown again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object as before means no new dialog was built.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void job3_swapPlayersExchangesTheSeatsButNotWithANetworkSeat() {
        GameSelectorActivity activity = openSelector();
        // Expert for white, then a swap: both spinners and the saved config exchange seats.
        choose(seat(activity, 0), 3);
        activity.findViewById(R.id.button_swap_players).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Machine: Beginner", seat(activity, 0).getSelectedItem());
        assertEquals("Machine: Expert", seat(activity, 1).getSelectedItem());
        GameConfig config = GameMenuTest.savedConfig();
        assertEquals("Machine: Beginner", config.getPlayerName(0));
        assertEquals("Machine: Expert", config.getPlayerName(1));

        // Network for white while a machine plays black: the selector asks first; swapping is
        // refused meanwhile and the seats stay.
        choose(seat(activity, 0), 4);
        // Choosing Network for white while a machine plays black opens a dialog at once.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // While that dialog is open, swapping is refused with a toast and both seats stay as they
        // are.
        activity.findViewById(R.id.button_swap_players).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Swapping players are not allowed with network players.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Network", seat(activity, 0).getSelectedItem());
        assertEquals("Machine: Expert", seat(activity, 1).getSelectedItem());
    }
}
