/*
 * Shows a dialog with a music volume slider and a mute checkbox. The constructor only builds the
 * dialog; show() displays it, routes the activity's hardware volume keys to the music stream and
 * binds both controls. The slider writes straight to the system music volume as it moves, while
 * the checkbox only sets the muted flag on the shared GameConfig object.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

/*
 * Show dialog to adjust sound volume.
 */
public class SoundSettings {
	private SeekBar volumeSeekbar = null;
	private AudioManager audioManager = null;
	AlertDialog dialog;
	View customView;	
	GameConfig gameConfig;
	Activity activity;
	
	public SoundSettings(final Activity activity, final GameConfig gameConfig) {
		this.activity = activity;
		this.gameConfig = gameConfig;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		customView = inflater.inflate(R.layout.dialog_sound_settings, null);		
		builder.setView(customView);

		// Adding buttons
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			   }
		});
			
		dialog = builder.create();
	}
	
	public void show() {
		dialog.show();
		Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (null != btnOk) {
			btnOk.setBackgroundResource(R.drawable.dialog_button);
		}

		// Volume settings			
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Runs after the volume keys are routed to the music stream, so the slider and the keys
		// act on the same stream.
		initVolumeControl();
		
		CheckBox muteCheck = (CheckBox) customView.findViewById(R.id.checkBox1);
		// The checkbox is set before its listener is attached, so loading the current value does
		// not itself write to the config.
		muteCheck.setChecked(gameConfig.muted);
		muteCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	gameConfig.muted = isChecked;
	        }
	    });
	}
	
	private void initVolumeControl() {
		try {
			volumeSeekbar = (SeekBar) customView.findViewById(R.id.seekBar1);
			audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// Max and progress come from the music stream before the listener is set, so this
			// first setProgress does not call setStreamVolume; any failure here is printed and
			// leaves the slider unbound.
			volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
					// A flags value of 0 changes the volume without showing the system volume UI;
					// this also runs for progress changes made in code, not only for user drags.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
