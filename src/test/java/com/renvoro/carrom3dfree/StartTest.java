/*
 * Boots the game selector under Robolectric's native graphics mode on a device that reports OpenGL
 * ES 2.0, checks that both seat spinners show with the same entries, then prints the visible text
 * and saves a PNG of the screen. Any dialog still showing is printed after the screen and drawn
 * centred on the same picture. deviceWithGles2 is shared with other tests, which call it before
 * building screens that need OpenGL ES 2.0. print walks the view tree depth first and skips hidden
 * branches.
 */
package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches GameSelectorActivity as Android would (the device reports OpenGL ES 2.0,
 * the LAN setting is lo), prints what the screen shows and writes target/start.png.
 * Run alone with: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** The host's part: the device supports OpenGL ES 2.0. */
    static void deviceWithGles2() {
        // The shadow ActivityManager hands this ConfigurationInfo back from
        // getDeviceConfigurationInfo, which is where a GL version check reads it.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 is 2.0.
        info.reqGlEsVersion = 0x20000;
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    @Test
    public void startOpensTheSelectorWithItsSeatSpinners() throws Exception {
        deviceWithGles2();
        GameSelectorActivity activity = Robolectric.buildActivity(GameSelectorActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Spinner seat0 = (Spinner) root.findViewById(R.id.player1_spinner);
        Spinner seat1 = (Spinner) root.findViewById(R.id.player2_spinner);
        assertTrue(seat0.isShown() && seat1.isShown());
        assertEquals(seat0.getCount(), seat1.getCount());
        assertTrue(seat0.getCount() >= 5);

        System.out.println("== screen: " + activity.getClass().getSimpleName());
        print(root, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sized to the laid-out decor view; drawing real pixels into it relies on the NATIVE
        // graphics mode set on the class.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            View d = dialog.getWindow().getDecorView();
            print(d, "");
            // A dialog has its own window, so it is drawn onto the screen's canvas shifted to the
            // centre; a 300x200 dialog on a 480x800 screen lands at (90, 300).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The path is relative to the working directory, and mkdirs lets the write succeed when
        // target does not exist yet.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: target/start.png");
    }

    private static void print(View v, String indent) {
        // A hidden view ends the walk for its whole subtree, so only what is on screen is printed.
        if (!v.isShown()) return;
        if (v instanceof Spinner) {
            Object item = ((Spinner) v).getSelectedItem();
            System.out.println(indent + "[" + item + " v]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        // A Spinner is a ViewGroup, but its child views would only repeat the selected item
        // already printed in brackets, so the walk does not enter it.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
        }
    }
}
