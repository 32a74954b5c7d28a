/*
 * Drives the quick tutorial, the full tutorial and the first game's redirect to the quick
 * tutorial, checking each button by reading the tutorial fragment's fields: the engine's step and
 * tutor, the renderer's finger position and the title, quick and content texts. The Tutor plays
 * its tips off the main thread, so the helpers poll the main looper against a wall-clock deadline.
 * awaitTutor waits for a tip's first message and a finger move; finishAlert ends the script early
 * and waits for the closing alert. A new Tutor object after Replay, Restart or Prev shows that a
 * tip was started over.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: the quick tutorial and the full tutorial, their tips played by the Tutor. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    /**
     * Unchecked cast: the caller's assignment picks T, for example
     * QuickTuteActivity.PlaceholderFragment, and a fragment of another type would fail only where
     * it is used.
     */
    private static <T extends TuteActivity.PlaceholderFragment> T tuteOf(ActivityController<?> c, int id) {
        return (T) ((android.support.v4.app.FragmentActivity) c.get()).getSupportFragmentManager().findFragmentById(id);
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the tutor run its script without its pauses, until the finish alert shows. */
    private static AlertDialog finishAlert(TuteActivity.PlaceholderFragment f) {
        f.tuteEngine.tutor.done();
        // Alternates idling the looper with yielding so the tutor's thread gets to post to the
        // main thread; returns the first alert that is showing and fails after 30 seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) return alert;
            Thread.yield();
        }
        throw new AssertionError("no finish alert");
    }

    /** Waits until the tutor has posted the tip's first message and moved the finger. */
    private static void awaitTutor(TuteActivity.PlaceholderFragment f, String message) {
        // The starting position is captured so a change along any axis, in any direction, counts
        // as a move.
        float x = f.renderer.fingerX, y = f.renderer.fingerY, z = f.renderer.fingerZ;
        boolean posted = false, moved = false;
        long deadline = System.currentTimeMillis() + 10000;
        while (!(posted && moved) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each flag latches once seen, because a later message can replace the first one
            // before the finger has moved.
            posted |= message.equals(f.quickText.getText().toString());
            moved |= x != f.renderer.fingerX || y != f.renderer.fingerY || z != f.renderer.fingerZ;
            Thread.yield();
        }
        assertTrue(message, posted && moved);
    }

    @Test
    public void theVeryFirstGameOpensTheQuickTutorialInstead() {
        StartTest.deviceWithGles2();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // With a fresh config the first game starts the quick tutorial instead of creating the
        // engine.
        assertEquals(QuickTuteActivity.class.getName(),
                shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(game.get().childFragment.engine);
        // Back from the tutorial no further activity starts and the engine now exists, so the
        // redirect happens only the first time.
        game.pause().stop().restart().start().resume(); // back from the quick tutorial
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        assertNotNull(game.get().childFragment.engine);
        game.pause().stop().destroy();

        ActivityController<QuickTuteActivity> quick = Robolectric.buildActivity(QuickTuteActivity.class).setup();
        QuickTuteActivity.PlaceholderFragment f = tuteOf(quick, R.id.quicktute_fragment);
        View root = f.getView();
        assertEquals("Quick Tips for Beginners", f.titleText.getText().toString());
        assertEquals("Replay", text(root, R.id.button_prev));
        assertEquals("Full Tutorial", text(root, R.id.button_next));
        assertEquals("Skip...", text(root, R.id.button_skip));
        assertEquals(View.INVISIBLE, f.moreText.getVisibility());
        awaitTutor(f, "Drag to move the striker");
        Tutor first = f.tuteEngine.tutor;
        root.findViewById(R.id.button_prev).performClick();
        assertNotSame(first, f.tuteEngine.tutor);
        // The quick tutorial plays as step 3, past the full tutorial's steps 0 to 2, and Replay
        // keeps that step.
        assertEquals(3, f.tuteEngine.step);

        AlertDialog alert = finishAlert(f);
        assertEquals("Replay", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        Tutor played = f.tuteEngine.tutor;
        // Replay dismisses the alert and starts a new tutor, so a second finishAlert waits for
        // that run to end.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertNotSame(played, f.tuteEngine.tutor);
        alert = finishAlert(f);
        assertEquals("To the Game", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quick.get().isFinishing());
        quick.pause().stop().destroy();

        // Full Tutorial turns the screen into the tutorial's first tip; Skip leaves
        quick = Robolectric.buildActivity(QuickTuteActivity.class).setup();
        f = tuteOf(quick, R.id.quicktute_fragment);
        root = f.getView();
        // Full Tutorial changes this same fragment into tip 1, with More Text shown and the Next
        // label, rather than leaving the screen.
        root.findViewById(R.id.button_next).performClick();
        assertEquals(0, f.tuteEngine.step);
        assertEquals("Tip (1/3) - Preparation", f.titleText.getText().toString());
        assertEquals("Next >", text(root, R.id.button_next));
        assertEquals(View.VISIBLE, f.moreText.getVisibility());
        root.findViewById(R.id.button_skip).performClick();
        assertTrue(quick.get().isFinishing());
        quick.pause().stop().destroy();
    }

    @Test
    public void withoutOpenGlEs2BothTutorialsShowTheGraphicsErrorAndStillPause() {
        // This test never calls deviceWithGles2, so each tutorial screen shows the graphics error,
        // and its controller must still get through pause, stop and destroy.
        for (Class<? extends android.app.Activity> type : java.util.Arrays.asList(QuickTuteActivity.class, TuteActivity.class)) {
            ActivityController<? extends android.app.Activity> tute = Robolectric.buildActivity(type).setup();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Unable to load the graphics"));
            tute.pause().stop().destroy();
        }
    }

    @Test
    public void tutorialMovesBetweenItsThreeTips() throws InterruptedException {
        StartTest.deviceWithGles2();
        ActivityController<TuteActivity> tute = Robolectric.buildActivity(TuteActivity.class).setup();
        TuteActivity.PlaceholderFragment f = tuteOf(tute, R.id.tute_fragment);
        View root = f.getView();
        assertEquals("Tip (1/3) - Preparation", f.titleText.getText().toString());
        awaitTutor(f, "Drag to move the striker");
        root.findViewById(R.id.button_prev).performClick();
        // Prev on the first tip only shows a toast; the step stays 0.
        assertEquals("There are no previous tutorial.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, f.tuteEngine.step);

        root.findViewById(R.id.button_next).performClick();
        // The camera moves on its own thread: the tip text comes back only when it is done.
        assertEquals(View.INVISIBLE, f.quickText.getVisibility());
        // Joining the camera thread waits for the move to end; the idle that follows runs the UI
        // update it posted, which brings the tip text back.
        f.cameraThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, f.quickText.getVisibility());
        assertEquals("Tip (2/3) - Shooting", f.titleText.getText().toString());
        assertEquals(f.getString(R.string.tip2), f.contentText.getText().toString());
        awaitTutor(f, "Double tap to change the striker to the 'SHOOTING' mode");
        root.findViewById(R.id.button_next).performClick();
        assertEquals("Tip (3/3) - Change View", f.titleText.getText().toString());
        awaitTutor(f, "Drag from the middle of the board to move it.");
        root.findViewById(R.id.button_prev).performClick();
        // Prev from tip 3 returns to step 1; joining again lets that camera move finish before
        // Restart.
        assertEquals(1, f.tuteEngine.step);
        assertEquals("Tip (2/3) - Shooting", f.titleText.getText().toString());
        f.cameraThread.join();

        Tutor playing = f.tuteEngine.tutor;
        // Restart replays the current tip with a new tutor and leaves the step at 1.
        root.findViewById(R.id.button_restart).performClick();
        assertNotSame(playing, f.tuteEngine.tutor);
        assertEquals(1, f.tuteEngine.step);

        // More Text swaps the short quick text for the full content text, and a second press swaps
        // back.
        f.moreText.performClick();
        assertEquals("Less Text", f.moreText.getText().toString());
        assertEquals(View.VISIBLE, f.contentText.getVisibility());
        assertEquals(View.INVISIBLE, f.quickText.getVisibility());
        f.moreText.performClick();
        assertEquals("More Text", f.moreText.getText().toString());
        assertEquals(View.INVISIBLE, f.contentText.getVisibility());

        // From step 1 the first Next goes to tip 3 and the second goes past the end, which toasts
        // and finishes the activity.
        root.findViewById(R.id.button_next).performClick();
        root.findViewById(R.id.button_next).performClick();
        assertEquals("There are no more tutorials. Continuing to the game", ShadowToast.getTextOfLatestToast());
        assertTrue(tute.get().isFinishing());
        tute.pause().stop().destroy();

        tute = Robolectric.buildActivity(TuteActivity.class).setup();
        // Skip finishes the activity from the first tip as well.
        tuteOf(tute, R.id.tute_fragment).getView().findViewById(R.id.button_skip).performClick();
        assertTrue(tute.get().isFinishing());
        tute.pause().stop().destroy();
    }
}
