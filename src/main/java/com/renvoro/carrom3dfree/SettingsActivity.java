/*
 * Hosts the settings screen: the activity only sets its layout, and a fragment wires five buttons
 * to a back action and to dialogs for players, connection, sound and view options. The fragment
 * opens a fresh CarromDbAdapter and loads a GameConfig in onResume, and each dialog edits that
 * shared GameConfig object directly; onPause saves it and closes the adapter. PortSettings reads
 * the port and transport choice from the config when shown, and writes them back only when Close
 * is pressed with a valid port.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends FragmentActivity {

	public static final boolean IS_INSTANT_APP = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment  implements View.OnClickListener {

		/**
		 * Created in onResume and hidden in onPause; onClickManagePlayers relies on onResume
		 * having run first.
		 */
		PlayerManagerDialog playerManager = null;
		CarromDbAdapter dbAdapter;
		GameConfig gameConfig;

		public PlaceholderFragment() {}

		/* (non-Javadoc)
		 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
			
			// Set click listeners
			View backButton = rootView.findViewById(R.id.button_back);
			// The fragment itself is the listener for every button and dispatches on the view id
			// in onClick.
			backButton.setOnClickListener(this);
			View mPlayersButton = rootView.findViewById(R.id.button_manage_players);
			mPlayersButton.setOnClickListener(this);
			View mPortButton = rootView.findViewById(R.id.button_port);
			mPortButton.setOnClickListener(this);
			View mSoundButton = rootView.findViewById(R.id.button_sound);
			mSoundButton.setOnClickListener(this);
			View mViewButton = rootView.findViewById(R.id.button_view);
			mViewButton.setOnClickListener(this);
			return rootView;
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_back: {
				onClickBack(v);
				break;
				}

			case R.id.button_manage_players: {
				onClickManagePlayers(v);
				break;
				}

			case R.id.button_port: {
				onClickPorts(v);
				break;
				}

			case R.id.button_sound: {
				onClickSound(v);
				break;
				}

			case R.id.button_view: {
				onClickView(v);
				break;
				}
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// A new adapter is opened on every resume and closed in the matching onPause, so
			// loadConfigs runs again each time the screen returns to the front.
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			playerManager = new PlayerManagerDialog(getActivity(), gameConfig);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Order matters: the player dialog is hidden and the config is saved while the adapter
			// it was built on is still open, and only then is the adapter closed.
			playerManager.hide();
			gameConfig.saveConfigs();
			if (null != dbAdapter) dbAdapter.close();
		}
		
		public void onClickPorts(View v) {
			PortSettings portSettings = new PortSettings(getActivity(), gameConfig);
			portSettings.show();
		}

		public void onClickSound(View v) {
			SoundSettings soundSettings = new SoundSettings(getActivity(), gameConfig);
			soundSettings.show();
		}
		
		public void onClickView(View v) {
			ViewSettings viewSettings = new ViewSettings(getActivity(), gameConfig, null, null);
			viewSettings.show();
		}

		public void onClickBack(View v) {
			getActivity().finish();
		}
		
		public void onClickManagePlayers(View v) {
			playerManager.show();
		}
	}

	/*
	 * Show port settings.
	 */
	static class PortSettings {
		AlertDialog dialog;
		View customView;
		GameConfig gameConfig;
		Activity activity;
		
		public PortSettings(final Activity activity, GameConfig gameConfig) {
			this.activity = activity;
			this.gameConfig = gameConfig;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			LayoutInflater inflater = activity.getLayoutInflater();
			customView = inflater.inflate(R.layout.dialog_port_settings, null);		
			builder.setView(customView);

		    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   // The port stays 0 when the text is not a valid integer, so such input
					   // fails the range check below.
					   int port = 0;
					   EditText portText = (EditText) customView.findViewById(R.id.editPort);
					   try {
						   port = Integer.parseInt(portText.getText().toString());
					   }
					   catch (Exception e) {}
					   // For example 4446 passes, while 1024 or 65534 are rejected; on rejection
					   // only a toast is shown and nothing is written, and the button still
					   // dismisses the dialog.
					   if ((port <= 1024) || (port >= 65534)) {
						   Toast.makeText(activity, "Port number should be between 1025 and 65532.", Toast.LENGTH_LONG).show();
						   return;
					   }
					   gameConfig.startingPort = port;
					   RadioButton enableBt = (RadioButton) customView.findViewById(R.id.radioButton2);
					   // The second radio button selects Bluetooth; any other state leaves the IP
					   // option in effect.
					   if (enableBt.isChecked()) gameConfig.useBluetooth = true; else gameConfig.useBluetooth = false;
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
			final EditText portText = (EditText) customView.findViewById(R.id.editPort);
			final RadioButton enableIp = (RadioButton) customView.findViewById(R.id.radioButton1);
			final RadioButton enableBt = (RadioButton) customView.findViewById(R.id.radioButton2);
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Without a Bluetooth adapter the Bluetooth choice is disabled and explained, but its
			// checked state is still set from the config below.
			if (btAdapter == null) {
				enableBt.setEnabled(false); // Device does not support Bluetooth
				TextView btText = (TextView) customView.findViewById(R.id.textView3);
				btText.setText("Your device doesn't have Bluetooth." +
						" Therefore bluetooth game play is not availble in your device.");
			}
			
			// Fields are refilled from the config on every show, so values typed before a rejected
			// port are not kept.
			portText.setText("" + gameConfig.startingPort);
			enableIp.setChecked(!gameConfig.useBluetooth);
			enableBt.setChecked(gameConfig.useBluetooth);

			Button resetButton = (Button) customView.findViewById(R.id.button_reset);
		    resetButton.setOnClickListener(new View.OnClickListener()  {
		        public void onClick(View v) {
		        	// Reset only changes the widgets; the defaults reach the config only when
		        	// Close is pressed and the port passes validation.
		        	portText.setText("4446");
		        	enableIp.setChecked(true);
		        	enableBt.setChecked(false);
		        }
		   });

		}	
	}
	
}
