package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 20: the interstitial between games and on leaving a board, per policy 0-4; AppRater. */
@RunWith(RobolectricTestRunner.class)
public class AdPolicyTest {

    private int adsShown;

    /** The remote-config value of the policy, as a fetch would set it. */
    private static void setPolicy(long policy) {
        Map<String, String> values = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "defaults");
        values.put("interstitial_experiment", "" + policy);
    }

    @After
    public void defaultPolicy() {
        setPolicy(0);
    }

    /** Starts a game whose interstitial counts the times it is shown (closed). */
    private ActivityController<GameActivity> startGame() {
        ActivityController<GameActivity> game = GameMenuTest.startGame(-2);
        InterstitialAd ad = ReflectionHelpers.getField(game.get(), "mInterstitialAd");
        final AdListener listener = ReflectionHelpers.getField(ad, "listener");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                adsShown++;
                listener.onAdClosed();
            }
        });
        return game;
    }

    @Test
    public void adsFollowThePolicyBetweenGamesAndOnLeavingABoard() {
        ActivityController<GameActivity> game = startGame();
        GameActivity activity = game.get();
        // leaving?, total score: (no,0) (no,2) (no,3) (no,6) (yes,0) (yes,3)
        String[] expected = {"-+-+++", "------", "++++++", "--++++", "-+-+--", "-+-+++"};
        long[] policies = {0, 1, 2, 3, 4, 7};
        for (int p = 0; p < policies.length; p++) {
            setPolicy(policies[p]);
            String shown = "";
            int[] totals = {0, 2, 3, 6, 0, 3};
            for (int i = 0; i < totals.length; i++)
                shown += activity.showAdGuard(i >= 4, totals[i]) ? "+" : "-";
            assertEquals("policy " + policies[p], expected[p], shown);
        }

        // between games (policy 0): no ad at 0-0, an ad once the tally adds up to 2
        setPolicy(0);
        GameActivity.PlaceholderFragment f = activity.childFragment;
        f.getView().findViewById(R.id.buttonNextGame).performClick();
        assertEquals(0, adsShown);
        f.gameConfig.score1 = 1;
        f.gameConfig.score2 = 1;
        f.getView().findViewById(R.id.buttonNextGame).performClick();
        assertEquals(1, adsShown);
        assertFalse(activity.isFinishing());

        // leaving the board: no ad under policy 1, the board closes at once
        setPolicy(1);
        f.getView().findViewById(R.id.buttonNewBoard).performClick();
        assertEquals(1, adsShown);
        assertTrue(activity.isFinishing());
        game.pause().stop().destroy();

        // policy 0 shows one, and the board closes when it is closed
        setPolicy(0);
        game = startGame();
        game.get().childFragment.getView().findViewById(R.id.buttonNewBoard).performClick();
        assertEquals(2, adsShown);
        assertTrue(game.get().isFinishing());
        assertFalse(game.get().finishAfterAddClosed);
        game.pause().stop().destroy();
    }

    private static AlertDialog launchSelector() {
        ActivityController<GameSelectorActivity> selector = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rate = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog
                    && "Rate this app".contentEquals(shadowOf((AlertDialog) d).getTitle())) rate = (AlertDialog) d;
        if (rate != null) {
            rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(selector.get()).getNextStartedActivity();
            assertEquals("market://details?id=com.renvoro.carrom3dfree", store.getDataString());
        }
        selector.pause().stop().destroy();
        return rate;
    }

    @Test
    public void rateTheAppIsAskedFromTheSeventhLaunchAfterThreeDays() {
        StartTest.deviceWithGles2();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        prefs.edit().putLong("launch_count", 5).commit();
        assertNull(launchSelector());
        assertNull(launchSelector()); // the seventh launch, but on the first day
        assertEquals(7, prefs.getLong("launch_count", 0));
        prefs.edit().putLong("first_launch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        assertTrue(launchSelector() != null); // rated: never asked again
        assertTrue(prefs.getBoolean("dont_show_again", false));
        assertNull(launchSelector());
    }
}
