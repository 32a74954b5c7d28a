package com.renvoro.carrom3dfree;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;

/**
 * AppRater
 * Counts launches and, once the app is both launched and installed long enough, asks for a
 * rating on the market. Later asks again on the next launch; Rate and No thanks never ask again.
 */
public class AppRater {

	final static int LAUNCHES_UNTIL_PROMPT = 7;
	final static long DAYS_UNTIL_PROMPT = 3;

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dont_show_again", false)) return;

		long launchCount = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("first_launch", 0);
		if (firstLaunch == 0) firstLaunch = System.currentTimeMillis();
		prefs.edit().putLong("launch_count", launchCount).putLong("first_launch", firstLaunch).apply();

		if (launchCount < LAUNCHES_UNTIL_PROMPT
				|| System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Rate this app");
		builder.setMessage("If you enjoy playing, please take a moment to rate it. Thanks for your support!");
		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().putBoolean("dont_show_again", true).apply();
				try {
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.renvoro.carrom3dfree")));
				} catch (ActivityNotFoundException e) { }
			}
		});
		builder.setNeutralButton("Later", null);
		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				prefs.edit().putBoolean("dont_show_again", true).apply();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
				DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			if (button != null) button.setBackgroundResource(R.drawable.dialog_button);
		}
	}
}
