/*
 * Tests the in-game menu and the sound and view dialogs on a running GameActivity whose seats
 * startGame writes to the database first. Each test drives buttons and the back key and checks the
 * live effect on the fragment, engine, renderer or audio shadows. It then destroys the activity
 * and rereads the database through savedConfig to see what was kept. startGame and savedConfig are
 * static, and each opens and closes its own adapter.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 8, 9, 10 and 21: the in-game menu, the sound and view settings, the full-install button. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

    /** Seat 1 as given (-2 Machine: Beginner, -1 Human); the quick tutorial already seen. */
    static ActivityController<GameActivity> startGame(int seat1) {
        // Must run before buildActivity, so the activity's setup sees the GLES 2 device it
        // prepares.
        StartTest.deviceWithGles2();
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        config.veryFirstTime = false;
        // Only seat 1 is changed; seat 0 keeps whatever the database already held.
        config.player[1] = seat1;
        config.saveConfigs();
        db.close();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs work posted to the main thread during setup before the test touches the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** What the database holds now, read as the next screen would read it. */
    static GameConfig savedConfig() {
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication()).open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        db.close();
        return config;
    }

    private static boolean menuShown(GameActivity.PlaceholderFragment f) {
        Button[] menu = {f.restartButton, f.newButton, f.quickButton, f.tuteButton, f.soundButton, f.viewButton};
        // Also asserts that all six buttons share one visibility, so a button left out of the
        // toggle fails here.
        for (Button b : menu) assertEquals(menu[0].getVisibility(), b.getVisibility());
        return menu[0].getVisibility() == View.VISIBLE;
    }

    @Test
    public void menuOpensItsEntriesAndBackClosesItThenLeavesShootingMode() {
        ActivityController<GameActivity> game = startGame(-2);
        GameActivity activity = game.get();
        GameActivity.PlaceholderFragment f = activity.childFragment;
        assertFalse(menuShown(f));
        f.hideShowButton.performClick();
        assertTrue(menuShown(f));
        assertEquals("Hide", f.hideShowButton.getText().toString());
        f.hideShowButton.performClick();
        assertFalse(menuShown(f));
        assertEquals("Menu", f.hideShowButton.getText().toString());

        f.hideShowButton.performClick();
        // The menu is reopened first; its entries launch the quick tutorial and the full tutorial
        // activities.
        f.quickButton.performClick();
        assertEquals(QuickTuteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        f.tuteButton.performClick();
        assertEquals(TuteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Restart: refused in a network game, else a fresh board with a new controller
        GameController before = f.engine.controller;
        f.gameConfig.isPlayingNetwok = true;
        f.restartButton.performClick();
        // Idled so the refusal toast is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You can not restart a network game.", ShadowToast.getTextOfLatestToast());
        assertSame(before, f.engine.controller);
        f.gameConfig.isPlayingNetwok = false;
        // Set to 1 so that the reset to 0 shows the restart rebuilt the state.
        f.engine.currentPlayer = 1;
        f.restartButton.performClick();
        assertFalse(menuShown(f));
        assertNotSame(before, f.engine.controller);
        assertEquals(0, f.engine.currentPlayer);

        // Back: first the menu, then shooting mode, then the game itself
        f.hideShowButton.performClick();
        activity.onBackPressed();
        assertFalse(menuShown(f));
        f.engine.renderer.shootingMode = true;
        // With the menu already closed by the first press, this press only leaves shooting mode
        // and the activity stays open.
        activity.onBackPressed();
        assertFalse(f.engine.renderer.shootingMode);
        assertFalse(activity.isFinishing());

        // the full-install button is hidden, and would open the store page
        assertEquals(View.INVISIBLE, f.fullInstallButton.getVisibility());
        f.fullInstallButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renvoro.carrom3dfree", store.getDataString());

        // A third press finishes the activity; after Back the saved gameInProgress stays true,
        // unlike after New below.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        game.pause().stop().destroy();
        assertTrue(savedConfig().gameInProgress);

        // New leaves the board for good
        game = startGame(-2);
        f = game.get().childFragment;
        f.gameConfig.gameId = 3; // a finished board kept for the selector's offer
        f.hideShowButton.performClick();
        // New finishes the activity; once it is destroyed, gameInProgress is saved as false and
        // gameId as -1.
        f.newButton.performClick();
        assertTrue(game.get().isFinishing());
        game.pause().stop().destroy();
        assertFalse(savedConfig().gameInProgress);
        assertEquals(-1, savedConfig().gameId);
    }

    @Test
    public void soundSettingsMuteAndVolumeReachTheCollisionSounds() {
        ActivityController<GameActivity> game = startGame(-2);
        GameActivity.PlaceholderFragment f = game.get().childFragment;
        f.hideShowButton.performClick();
        // Opening a settings dialog hides the menu.
        f.soundButton.performClick();
        assertFalse(menuShown(f));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar volume = (SeekBar) dialog.findViewById(R.id.seekBar1);
        AudioManager audio = (AudioManager) game.get().getSystemService(Context.AUDIO_SERVICE);
        // The seek bar spans the music stream's whole range and sets the stream volume as it
        // moves, so half of max reads back as half.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, volume.getMax());
        volume.setProgress(max / 2);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.dismiss();

        // the sounds of the next session take that volume; each collision has its own sample,
        // and a second one inside its window is dropped
        game.pause().resume();
        SoundThread sound = f.engine.soundThread;
        // soundPool is private in SoundThread, so reflection reaches it to wrap it in its shadow.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(sound, "soundPool"));
        pool.clearPlayed(); // the silent warm-up
        sound.playD(0.1f);
        sound.playDwall(0.1f);
        sound.playDhole(0.1f);
        sound.playPwall(0.1f);
        sound.playPhole(0.1f);
        // One sample per call above, in the same order; board3_3 belongs to playDpiece, which is
        // checked after the counts are reset.
        int[] samples = {R.raw.board3_0, R.raw.board3_1, R.raw.board3_2, R.raw.board3_4, R.raw.board3_5};
        for (int sample : samples) assertEquals(1, pool.getResourcePlaybacks(sample).size());
        sound.playD(0.1f);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.board3_0).size());
        // Counts are reset before playDpiece and before the mute check, so earlier plays cannot be
        // what keeps a sound silent.
        sound.resetCounts();
        sound.playDpiece(0.1f, 1f);
        assertTrue(pool.wasResourcePlayed(R.raw.board3_3));

        f.hideShowButton.performClick();
        f.soundButton.performClick();
        CheckBox mute = (CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkBox1);
        assertFalse(mute.isChecked());
        // Muting takes effect at once on the same SoundThread, and is saved as muted when the game
        // is destroyed.
        mute.performClick();
        pool.clearPlayed();
        sound.resetCounts();
        sound.playD(0.1f);
        sound.playDhole(0.1f);
        assertFalse(pool.wasResourcePlayed(R.raw.board3_0) || pool.wasResourcePlayed(R.raw.board3_2));
        game.pause().stop().destroy();
        assertTrue(savedConfig().muted);
    }

    @Test
    public void viewSettingsApplyLiveInTheGame() {
        ActivityController<GameActivity> game = startGame(-2);
        GameActivity.PlaceholderFragment f = game.get().childFragment;
        GameEngine engine = f.engine;
        f.hideShowButton.performClick();
        f.viewButton.performClick();
        assertFalse(menuShown(f));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button scoreboard = (Button) dialog.findViewById(R.id.toggleButton0);
        // Heights are set in density-independent units, so the expected pixels are 38 and 70 times
        // the density, truncated to int.
        float density = game.get().getResources().getDisplayMetrics().density;

        assertEquals("Shown", scoreboard.getText().toString());
        // Each click moves the scoreboard on: Shown, then Hidden with both scores invisible, then
        // Mini at 38 with labels hidden, then Shown at 70 with labels back.
        scoreboard.performClick();
        assertEquals("Hidden", scoreboard.getText().toString());
        assertEquals(View.INVISIBLE, f.player1Score.getVisibility());
        assertEquals(View.INVISIBLE, f.player2Score.getVisibility());
        scoreboard.performClick();
        assertEquals("Mini", scoreboard.getText().toString());
        assertEquals(View.VISIBLE, f.player2Score.getVisibility());
        assertEquals((int) (38 * density), f.player1Score.getLayoutParams().height);
        assertEquals(View.INVISIBLE, f.player1Label.getVisibility());
        scoreboard.performClick();
        assertEquals("Shown", scoreboard.getText().toString());
        assertEquals((int) (70 * density), f.player2Score.getLayoutParams().height);
        assertEquals(View.VISIBLE, f.player2Label.getVisibility());

        // Arrows off, orientation locked and camera unfixed, each applied to the engine, renderer
        // or config at the click.
        dialog.findViewById(R.id.toggleButton2).performClick();
        assertFalse(engine.renderer.showArrows);
        dialog.findViewById(R.id.toggleButton3).performClick();
        assertTrue(f.gameConfig.lockOrientation);
        dialog.findViewById(R.id.toggleButton4).performClick();
        assertFalse(f.gameConfig.cameraFixability);
        assertFalse(engine.fixCamera);
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(10);
        assertEquals(25, f.gameConfig.guidingWidth);
        assertEquals(0.025f, f.gameRenderer.arrowWidth, 1e-6f);

        // table-top: the running controller fixes the camera on the player at the board
        dialog.findViewById(R.id.toggleButton5).performClick();
        assertTrue(f.gameConfig.tableTop);
        // The controller sets fixCamera on its own thread, so the test polls for up to ten seconds
        // instead of asserting at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!engine.fixCamera && System.currentTimeMillis() < deadline) Thread.yield();
        assertTrue(engine.fixCamera);

        // Default restores every view setting, on the engine and renderer as well, and 20 is what
        // the database keeps after destroy.
        dialog.findViewById(R.id.buttonDefault).performClick();
        GameConfig c = f.gameConfig;
        assertTrue(!c.hideArrow && c.hideScoreboard == 0 && !c.lockOrientation && c.cameraFixability && !c.tableTop);
        assertEquals(20, c.guidingWidth);
        assertEquals(0.02f, f.gameRenderer.arrowWidth, 1e-6f);
        assertTrue(engine.renderer.showArrows);
        game.pause().stop().destroy();
        assertEquals(20, savedConfig().guidingWidth);

        // two humans: the fixed camera is refused
        game = startGame(-1);
        f = game.get().childFragment;
        f.viewButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.toggleButton4).performClick();
        assertEquals("When both players are human players, camera will always be unfixed.",
                ShadowToast.getTextOfLatestToast());
        // The toggle leaves both the setting and the engine's camera unchanged.
        assertTrue(f.gameConfig.cameraFixability);
        assertFalse(f.engine.fixCamera);
        game.pause().stop().destroy();
    }
}
