/*
 * Runs the start screen where two seats are filled from one shared player list before a carrom
 * game opens, either on this device or against a peer reached over Wi-Fi or Bluetooth. On every
 * resume the nested fragment reopens the database and configuration, rebuilds the spinner lists,
 * offers to resume an earlier board and starts a listening server with a NetworkMgtListener built
 * on the fragment and config. onPause tears these down again. Seat choices live in
 * gameConfig.player as ids: non-negative values index named players and negative values index
 * built-in players. getPlayerId, getPlayerType and getSelectedId convert between those ids and
 * spinner rows, and accepting an invitation replies to the peer and opens the game screen.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Only sets the layout; all screen behaviour is in the nested PlaceholderFragment below.
 */
public class GameSelectorActivity extends FragmentActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_selector);

	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {
		/**
		 * Seat recorded by showNetworkDialog while the system Bluetooth enable request is open, so
		 * that onActivityResult can open the Bluetooth dialog for that same seat.
		 */
		int btTurn;

		public PlaceholderFragment() {

		}

		/**
		 * Opened in onResume and closed and nulled in onPause, so it is only usable while the
		 * fragment is resumed; the config, scoreboard and the play, resume and accept handlers all
		 * use it.
		 */
		CarromDbAdapter dbAdapter;
		Spinner playerSpinner1;
		Spinner playerSpinner2;
		/**
		 * Rebuilt from the database on every resume; player[0] and player[1] hold the seat ids
		 * that all spinner code reads and writes: named players 0..n-1, built-in players -1, -2
		 * and so on.
		 */
		GameConfig gameConfig;
		NetworkDialog networkDialog;
		BTNetworkDialog btnetworkDialog;
		/**
		 * Only one listening setup runs at a time, chosen by gameConfig.useBluetooth in onResume;
		 * both servers are closed and nulled in onPause.
		 */
		UnicastServer unicastServer;
		BTUnicastServer btunicastServer;
		MulticastClient multicastClient;
		MulticastServer multicastServer;
		/**
		 * At most one waiting dialog and one invitation dialog are kept, since showing a new one
		 * first dismisses the previous.
		 */
		AlertDialog waitingDialog;
		AlertDialog invitationDialog;
		WaitingThread waitingThread;
		boolean networkWaitingState = false;
		int networkWaitingOppositionTurn = 0;
		/**
		 * Maps each row of the non-network list built by getNetworklessSpinnerValues to that
		 * entry's row in the full list from getSpinnerValues; the builder appends, so the list
		 * must be replaced before each rebuild.
		 */
		List<Integer> networkLessPlayerToPlayerId = new ArrayList<Integer>();
		/**
		 * Same mapping for the rows of the network list from getNetworkedSpinnerValues, which also
		 * appends and needs a fresh list each time.
		 */
		List<Integer> networkedPlayerToPlayerId = new ArrayList<Integer>();
		/**
		 * Request code for the system Bluetooth enable request, matched in onActivityResult.
		 */
		final int REQUEST_ENABLE_BT = 100;
		final int REQUEST_ENABLE_DISCOVER_BT = 101;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Every button shares this fragment as its click listener and onClick routes by view
			// id; the install button is wired up but hidden.
			View rootView = inflater.inflate(
					R.layout.fragment_game_selector, container, false);
			playerSpinner1 = (Spinner) rootView
					.findViewById(R.id.player1_spinner);
			playerSpinner2 = (Spinner) rootView
					.findViewById(R.id.player2_spinner);
			rootView.findViewById(R.id.button_play).setOnClickListener(this);
			rootView.findViewById(R.id.button_manage_players)
					.setOnClickListener(this);
			rootView.findViewById(R.id.button_scorecard).setOnClickListener(
					this);
			rootView.findViewById(R.id.button_swap_players).setOnClickListener(
					this);
			Button installButton = (Button) rootView.findViewById(R.id.button_full_install);
			installButton.setOnClickListener(this);
			installButton.setVisibility(View.INVISIBLE);
			AppRater.app_launched(getActivity());
			return rootView;
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.button_play: {
				onClickPlay(v);
				break;
			}
			case R.id.button_manage_players: {
				onClickSettings(v);
				break;
			}
			case R.id.button_scorecard: {
				onClickScores(v);
				break;
			}
			case R.id.button_swap_players: {
				onClickSwapPlayers(v);
				break;
			}
			case R.id.button_full_install: {
				onClickFullInstall();
				break;
			}
			}

		}

		@Override
		public void onResume() {
			super.onResume();
			// GameConfig is built on the just-opened adapter, and only then is loadConfigs called.
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			// Fresh lists are needed because the builders append; only the id maps are wanted
			// here, and the returned names are dropped.
			networkLessPlayerToPlayerId = new ArrayList<Integer>();
			getNetworklessSpinnerValues();
			networkedPlayerToPlayerId = new ArrayList<Integer>();
			getNetworkedSpinnerValues();
			// showResumeAlert runs before resetNetworkPlayers and the isPlayingNetwok reset, so it
			// captures the seat ids and network flag as loaded and its Yes button can put them
			// back.
			showResumeAlert();
			resetNetworkPlayers();
			gameConfig.isPlayingNetwok = false;
			// Spinners are filled after the reset so they show the reset seats; showAddNewPlayer
			// then prompts only when there is no named player.
			loadValuesToSpinner();
			showAddNewPlayer();
			NetworkMgtListener listener = new NetworkMgtListener(this,
					gameConfig);
			// Bluetooth mode starts one Bluetooth server; otherwise a multicast client and a
			// unicast server start on startingPort + UnicastServer.PORT_DIFF, the same port that
			// invitation replies are sent to.
			if (gameConfig.useBluetooth) {
				btunicastServer = new BTUnicastServer(listener);
				btunicastServer.start();
			} else {
				multicastClient = new MulticastClient(gameConfig);
				multicastClient.start();
				unicastServer = new UnicastServer(
						gameConfig.startingPort + UnicastServer.PORT_DIFF, listener, true,
						gameConfig);
				unicastServer.start();
			}
			// Dialog and waiting state is cleared on each resume; btTurn -1 means no Bluetooth
			// enable request is pending. The Bluetooth dialog is kept: onActivityResult, which
			// runs just before, may have opened it.
			networkDialog = null;
			invitationDialog = null;
			btTurn = -1;
			networkWaitingState = false;
			waitingThread = null;

		}

		@Override
		public void onPause() {
			super.onPause();
			// Settings are saved while dbAdapter, on which the config was built, is still open;
			// the adapter is closed further down.
			gameConfig.saveConfigs();
			if (multicastServer != null) {
				// Multicast threads are only flagged through done, while the unicast servers are
				// closed and dropped so that onResume builds new ones.
				multicastServer.done = true;
			}
			if (multicastClient != null) {
				multicastClient.done = true;
			}
			if (unicastServer != null) {
				unicastServer.closeMe();
				unicastServer = null;
			}
			if (dbAdapter != null) {
				dbAdapter.close();
			}
			if (networkDialog != null) {
				networkDialog.close();
			}
			if (btunicastServer != null) {
				btunicastServer.closeMe();
				btunicastServer = null;
			}
			dbAdapter = null;
			// The waiting thread is flagged to stop and dropped, so the next resume starts with no
			// wait in progress.
			if (waitingThread != null) {
				waitingThread.done = true;
				waitingThread = null;
			}
			waitingDialog = null;
			networkWaitingState = false;

		}

		public void onClickSettings(View view) {
			Intent i = new Intent(getActivity(), SettingsActivity.class);
			startActivity(i);
		}

		public void onClickScores(View view) {
			// Uses dbAdapter, which is only open between onResume and onPause.
			Scoreboard scoreboard = new Scoreboard(getActivity(), dbAdapter);
			scoreboard.show();
		}

		public void onClickSwapPlayers(View view) {
			// If either seat has the network type, only a toast is shown; otherwise the two seat
			// ids are exchanged and both spinners are reselected to match.
			if (gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE
					|| gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE) {
				Toast.makeText(getActivity(),
						"Swapping players are not allowed with network players.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			int temp = gameConfig.player[0];
			gameConfig.player[0] = gameConfig.player[1];
			gameConfig.player[1] = temp;
			loadSpinners();
		}

		/**
		 * Moves each spinner to its seat's row through getSelectedId; with 3 named players, id 1
		 * selects row 1 and id -2 selects row 4.
		 */
		void loadSpinners() {
			int id = gameConfig.player[0];
			id = getSelectedId(id);
			playerSpinner1.setSelection(id);

			id = gameConfig.player[1];
			id = getSelectedId(id);
			playerSpinner2.setSelection(id);
		}

		public void initFreshBoard() {
			// gameId -1 means no saved board, the same value showResumeAlert tests before skipping
			// its prompt.
			gameConfig.gameId = -1;
			gameConfig.frontPlayer = 0;
		}

		public void onClickFullInstall() {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.renvoro.carrom3dfree")));
		}

		/**
		 * A seat still holding a network player refuses play with a reconnect notice and reset
		 * seats; otherwise the stored carromPieces value is set to "0" and a fresh board opens.
		 * Any exception is swallowed, so a failure leaves the user on this screen.
		 */
		public void onClickPlay(View view) {
			try {
				if (gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE
						|| gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE) {
					showNoNetworkConf();
					return;
				}
				dbAdapter.addValue("carromPieces", "0");
				initFreshBoard();
				Intent i = new Intent(getActivity(), GameActivity.class);
				startActivity(i);
			} catch (Exception ex) {

			}

		}

		/**
		 * Resets network seats and spinners before showing the notice; the button is themed after
		 * show(), when getButton no longer returns null.
		 */
		void showNoNetworkConf() {
			resetNetworkPlayers();
			loadSpinners();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("The network player is not connected. Reselect the network player to setup the connection.");
			builder.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if (okButton != null) {
				okButton.setBackgroundResource(R.drawable.dialog_button);
			}

		}

		/**
		 * Each spinner gets its own adapter over the same value list and is set to its seat's row
		 * before its listener is attached.
		 */
		void loadValuesToSpinner() {

			List<String> values = getSpinnerValues();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			playerSpinner1.setAdapter(adapter);

			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			playerSpinner2.setAdapter(adapter);

			int id = gameConfig.player[0];
			id = getSelectedId(id);
			playerSpinner1.setSelection(id);

			id = gameConfig.player[1];
			id = getSelectedId(id);
			playerSpinner2.setSelection(id);

			playerSpinner1
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View selectedView, final int position, long id) {
							// A non-network pick is saved at once; a network pick stores the id
							// and hands off to prepareNetworkDialog without saving.
							if (getPlayerType(position) != GameEngine.NETWORK_PLAYER_TYPE) {
								gameConfig.player[0] = getPlayerId(position);
								gameConfig.saveConfigs();
							} else {
								gameConfig.player[0] = getPlayerId(position);
								prepareNetworkDialog(0);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

			playerSpinner2
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View selectedView, final int position, long id) {
							// Same handling as the first spinner, for seat 1.
							if (getPlayerType(position) != GameEngine.NETWORK_PLAYER_TYPE) {
								gameConfig.player[1] = getPlayerId(position);
								gameConfig.saveConfigs();
							} else {
								gameConfig.player[1] = getPlayerId(position);
								prepareNetworkDialog(1);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		/**
		 * This row order is the position scheme the other helpers rely on: rows 0..n-1 are named
		 * players in stored order, then built-in players from basicPlayers, leaving out its last
		 * entry.
		 */
		private List<String> getSpinnerValues() {
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < gameConfig.playerNames.size(); i++) {
				values.add(gameConfig.playerNames.get(i));
			}
			for (int i = 0; i < gameConfig.basicPlayers.length - 1; i++) {
				values.add(gameConfig.basicPlayers[i]);
			}
			return values;
		}

		/**
		 * Keeps named players whose type is not the network type, then all built-in entries but
		 * the last two, recording each row's full-list position. With 3 named players of types [0,
		 * network, 0], the rows are named 0 and 2 and then built-ins, and the map reads [0, 2, 3,
		 * 4, ...].
		 */
		private List<String> getNetworklessSpinnerValues() {
			int playerId = 0;
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < gameConfig.playerNames.size(); i++) {
				if (gameConfig.playerTypes.get(i).intValue() != GameEngine.NETWORK_PLAYER_TYPE) {
					values.add(gameConfig.playerNames.get(i));
					networkLessPlayerToPlayerId.add(playerId);
				}
				playerId++;
			}
			for (int i = 0; i < gameConfig.basicPlayers.length - 2; i++) {
				values.add(gameConfig.basicPlayers[i]);
				networkLessPlayerToPlayerId.add(playerId);
				playerId++;
			}
			return values;
		}

		/**
		 * Keeps only network-typed named players and then basicPlayers[4], mapped to full-list
		 * position n + 4. With n = 3 that is position 7, which getPlayerId turns into -5 and
		 * getPlayerType into type 4.
		 */
		private List<String> getNetworkedSpinnerValues() {
			int playerId = 0;
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < gameConfig.playerNames.size(); i++) {
				if (gameConfig.playerTypes.get(i).intValue() == GameEngine.NETWORK_PLAYER_TYPE) {
					values.add(gameConfig.playerNames.get(i));
					networkedPlayerToPlayerId.add(playerId);
				}
				playerId++;
			}
			values.add(gameConfig.basicPlayers[4]);
			networkedPlayerToPlayerId.add(playerId + 4);
			return values;
		}

		/**
		 * Checks the other seat's type first: any type other than 0 gets a yes/no confirmation,
		 * and No resets the network seats, while type 0 goes straight to showNetworkDialog.
		 * activity is captured because the No handler runs after this method returns.
		 */
		void prepareNetworkDialog(final int turn) {
			int otherPlayerType = 0;
			if (turn == 0) {
				otherPlayerType = gameConfig.getPlayerType(1);
			} else if (turn == 1) {
				otherPlayerType = gameConfig.getPlayerType(0);
			}
			final Activity activity = getActivity();
			if (otherPlayerType != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Player playing in this device is an automatic machine. Do you want to continue?");
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showNetworkDialog(turn);
								loadSpinners();
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									Toast.makeText(
											activity,
											"Change the non-network player to the desired player to play in this device.",
											Toast.LENGTH_SHORT).show();
									resetNetworkPlayers();
									loadSpinners();
								} catch (Exception ex) {

								}
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
				applyDialogButtonTheme(dialog);
			} else {
				showNetworkDialog(turn);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only a successful Bluetooth enable request is acted on; any other result does
			// nothing here.
			if (requestCode == REQUEST_ENABLE_BT) {
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(
							getActivity(),
							"Bluetooth is turned on. You can manually turn off bluetooth from android settings After you finish using it.",
							Toast.LENGTH_SHORT).show();
					if (btnetworkDialog != null) {
						btnetworkDialog.close();
					}
					// btTurn -1 means showNetworkDialog did not ask for this request, so no dialog
					// is reopened.
					if (btTurn != -1) {
						btnetworkDialog = new BTNetworkDialog(this,
								gameConfig, btTurn);
						btnetworkDialog.show();

					}
					// The Bluetooth server is restarted now that the adapter is on: join waits for
					// the old thread to end, with interruption ignored, before a new listener and
					// server start.
					if (gameConfig.useBluetooth && btunicastServer != null) {
						btunicastServer.closeMe();
						try {
							btunicastServer.join();
						} catch (InterruptedException ex) {

						}
						NetworkMgtListener listener = new NetworkMgtListener(
								this, gameConfig);
						btunicastServer = new BTUnicastServer(listener);
						btunicastServer.start();
					}
				} 
			}
		}

		/**
		 * Picks the transport. Wi-Fi is used when Bluetooth is off in the config or the device has
		 * no adapter, which also turns useBluetooth off in the config. A disabled adapter gets a
		 * system enable request, and an enabled one the Bluetooth dialog. An open dialog of the
		 * same kind is closed before a new one is shown.
		 */
		void showNetworkDialog(int turn) {
			boolean wifi = false;
			if (!gameConfig.useBluetooth) {
				wifi = true;
			} else {
				BluetoothAdapter mBluetoothAdapter;
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					gameConfig.useBluetooth = false;
					wifi = true;
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					// The seat is kept so the enable result, handled in onActivityResult, can open
					// the dialog for it.
					btTurn = turn;
				} else {
					if (btnetworkDialog != null) {
						btnetworkDialog.close();
					}
					btnetworkDialog = new BTNetworkDialog(this, gameConfig,
							turn);
					btnetworkDialog.show();
				}
			}
			if (wifi) {
				if (networkDialog != null) {
					networkDialog.close();
				}
				networkDialog = new NetworkDialog(this, gameConfig, turn);
				networkDialog.show();
			}
		}


		/**
		 * Moves network seats back to local ones: seat 0 goes to the first named player, id 0, or
		 * to id -1, the first built-in row, when there is none. Seat 1 goes to id -2, the second
		 * built-in row. With 3 named players, ids -1 and -2 map to rows 3 and 4.
		 */
		void resetNetworkPlayers() {
			if (gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) {
				if (gameConfig.playerNames.size() > 0) {
					gameConfig.player[0] = 0;
				} else {
					gameConfig.player[0] = -1;
				}
			}
			if (gameConfig.getPlayerType(1) == GameEngine.NETWORK_PLAYER_TYPE) {
				gameConfig.player[1] = -2;
			}

		}

		/**
		 * Called after show(), since AlertDialog.getButton only returns buttons once the dialog is
		 * shown; any failure here leaves the default styling.
		 */
		void applyDialogButtonTheme(AlertDialog dialog) {
			try {

				Button okButton = dialog
						.getButton(DialogInterface.BUTTON_POSITIVE);
				if (okButton != null) {
					okButton.setBackgroundResource(R.drawable.dialog_button);
				}
				Button cancelButton = dialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (cancelButton != null) {
					cancelButton.setBackgroundResource(R.drawable.dialog_button);
				}
			} catch (Exception ex) {

			}
		}

		/**
		 * Turns a full-list row into a seat id: rows below n pass through and later rows become
		 * negative. With n = 3, row 3 gives -1 and row 5 gives -3; getSelectedId is the inverse.
		 */
		int getPlayerId(int position) {
			if (position >= gameConfig.playerNames.size()) {
				return -(position - gameConfig.playerNames.size() + 1);
			} else {
				return position;
			}
		}

		/**
		 * A built-in row's type is its offset past the named players, so with n = 3 row 4 has type
		 * 1; named rows use their stored type.
		 */
		int getPlayerType(int position) {
			if (position >= gameConfig.playerNames.size()) {
				return position - gameConfig.playerNames.size();
			} else {
				return gameConfig.playerTypes.get(position).intValue();
			}
		}

		/**
		 * Shown only when there is no named player. A non-blank name is added with type 0, becomes
		 * seat 0 as id 0 and the spinners are rebuilt. A blank name only shows a toast; the dialog
		 * still closes, so the prompt comes back on the next resume.
		 */
		void showAddNewPlayer() {
			if (gameConfig.playerNames.size() > 0) {
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();

			final Activity activity = getActivity();
			final View dialogView = inflater.inflate(
					R.layout.dialog_new_player, null);
			builder.setView(dialogView);
			builder.setPositiveButton(R.string.add,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							EditText editText = (EditText) dialogView
									.findViewById(R.id.username);
							String playerName = editText.getText().toString()
									.trim();
							if ("".equals(playerName)) {
								Toast.makeText(activity,
										"Name should be non-empty.",
										Toast.LENGTH_SHORT).show();
								return;
							}
							gameConfig.addPlayer(playerName, 0);
							gameConfig.player[0] = 0;
							gameConfig.saveConfigs();
							Toast.makeText(activity,
									playerName + " is added as a player.",
									Toast.LENGTH_SHORT).show();
							loadValuesToSpinner();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			applyDialogButtonTheme(dialog);
		}

		/**
		 * Seat ids, gameId and the network flag are captured before onResume resets them and
		 * before gameId is cleared at the end, so Yes can restore them for GameActivity. No prompt
		 * is shown when no game is in progress and no board id is saved.
		 */
		void showResumeAlert() {
			final int player0 = gameConfig.player[0];
			final int player1 = gameConfig.player[1];
			final int gameId = gameConfig.gameId;
			final boolean isPlayingNetwok = gameConfig.isPlayingNetwok;
			if (!gameConfig.gameInProgress && gameId == -1) {
				gameConfig.gameId = -1;
				return;
			}
			final Activity activity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// An unfinished game gets a plain question; a finished board with a saved id gets a
			// score summary instead.
			if (gameConfig.gameInProgress) {
				builder.setMessage("Game is in progress. Do you want to resume it?");
			} else {

				LayoutInflater inflater = activity
						.getLayoutInflater();
				View dialoglayout = inflater.inflate(
						R.layout.dialog_game_results, null);
				builder.setView(dialoglayout);
				TextView message = (TextView) dialoglayout
						.findViewById(R.id.textMessage);
				message.setText("Do you want to resume the last game board?");

				TextView scoreTitle = (TextView) dialoglayout
						.findViewById(R.id.textResults);
				TextView playerTextA = (TextView) dialoglayout
						.findViewById(R.id.playera);
				TextView playerTextB = (TextView) dialoglayout
						.findViewById(R.id.playerb);
				TextView scoreTextA = (TextView) dialoglayout
						.findViewById(R.id.scorea);
				TextView scoreTextB = (TextView) dialoglayout
						.findViewById(R.id.scoreb);
				if (gameConfig != null) {
					// The total is the sum of both scores, so 2 and 1 give "(3 games)". The leader
					// goes in the first row, so when score2 leads, the names and scores are
					// swapped; a tie keeps seat order with normal type.
					int totalGames = gameConfig.score1
							+ gameConfig.score2;
					if (totalGames == 1) {
						scoreTitle.setText("Results of the board: (1 game)");
					} else {
						scoreTitle.setText("Results of the board: ("
								+ totalGames + " games)");
					}
					if (gameConfig.score1 > gameConfig.score2) {
						playerTextA.setText(gameConfig.getPlayerName(0)
								+ " (leads)");
						playerTextB.setText(gameConfig.getPlayerName(1) + "");
						scoreTextA.setText(gameConfig.score1 + "");
						scoreTextB.setText(gameConfig.score2 + "");
						playerTextA.setTypeface(null, Typeface.BOLD);
						scoreTextA.setTypeface(null, Typeface.BOLD);
						playerTextB.setTypeface(null, Typeface.ITALIC);
						scoreTextB.setTypeface(null, Typeface.ITALIC);
					} else if (gameConfig.score2 > gameConfig.score1) {
						playerTextA.setText(gameConfig.getPlayerName(1)
								+ " (leads)");
						playerTextB.setText(gameConfig.getPlayerName(0) + "");
						scoreTextA.setText(gameConfig.score2 + "");
						scoreTextB.setText(gameConfig.score1 + "");
						playerTextA.setTypeface(null, Typeface.BOLD);
						scoreTextA.setTypeface(null, Typeface.BOLD);
						playerTextB.setTypeface(null, Typeface.ITALIC);
						scoreTextB.setTypeface(null, Typeface.ITALIC);
					} else {
						playerTextA.setText(gameConfig.getPlayerName(0)
								+ " (ties)");
						playerTextB
								.setText(gameConfig.getPlayerName(1) + " (ties)");
						scoreTextA.setText(gameConfig.score1 + "");
						scoreTextB.setText(gameConfig.score2 + "");
						playerTextA.setTypeface(null, Typeface.NORMAL);
						scoreTextA.setTypeface(null, Typeface.NORMAL);
						playerTextB.setTypeface(null, Typeface.NORMAL);
						scoreTextB.setTypeface(null, Typeface.NORMAL);
					}
				}
			}
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							gameConfig.player[0] = player0;
							gameConfig.player[1] = player1;
							gameConfig.gameId = gameId;
							gameConfig.isPlayingNetwok = isPlayingNetwok;
							Intent i = new Intent(activity, GameActivity.class);
							startActivity(i);
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No clears the progress flag, the board id and the carromPieces
							// value, so the next Play starts fresh.
							gameConfig.gameInProgress = false;
							gameConfig.gameId = -1;
							dbAdapter.addValue("carromPieces", "0");
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			applyDialogButtonTheme(dialog);
			// Cleared right away whichever answer comes; only the Yes handler brings back the
			// captured id.
			gameConfig.gameId = -1;

		}

		/**
		 * turn is the seat this device plays: that spinner lists local players from the
		 * non-network list, and the other spinner lists network entries. Picks go through the id
		 * maps to full-list positions and then getPlayerId. With n = 3 and types [0, network, 0],
		 * local row 1 maps to position 2 and seat id 2.
		 */
		void showInivitationDialog(final String opponentName,
				final String remoteIp, final int turn, String remoteHost, final BluetoothDevice remoteDevice, final String token) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(
					R.layout.dialog_accept, null);
			builder.setView(dialogView);
			TextView message = (TextView) dialogView.findViewById(R.id.text_message);
			TextView label1 = (TextView) dialogView.findViewById(R.id.playerx_label);
			final Spinner spinner1 = (Spinner) dialogView.findViewById(R.id.playerx_spinner);
			TextView label2 = (TextView) dialogView.findViewById(R.id.playerx_label2);
			final Spinner spinner2 = (Spinner) dialogView.findViewById(R.id.playerx_spinner2);
			// Both lists are built afresh, as in onResume, since players may have changed since.
			networkLessPlayerToPlayerId = new ArrayList<Integer>();
			final List<String> normalValues = getNetworklessSpinnerValues();
			networkedPlayerToPlayerId = new ArrayList<Integer>();
			final List<String> networkValues = getNetworkedSpinnerValues();
			final List<String> spinner2Values;
			final List<String> spinner1Values;
			if (turn == 1) {
				spinner1Values = networkValues;
				spinner2Values = normalValues;
			} else {
				spinner1Values = normalValues;
				spinner2Values = networkValues;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.simple_spinner_item,
					spinner1Values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(adapter);

			adapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, spinner2Values);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter);

			spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent,
						View selectedView, int position, long id) {
					try {
						// Seat 0 reads the non-network map when this device plays it and the
						// network map otherwise; lookup errors are swallowed and leave the seat
						// unchanged.
						if (turn == 0) {
							gameConfig.player[0] = getPlayerId(networkLessPlayerToPlayerId
											.get(position).intValue());
						} else {
							gameConfig.player[0] = getPlayerId(networkedPlayerToPlayerId
											.get(position).intValue());
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			});

			spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View selectedView, int position, long id) {
					try {
						if (turn == 1) {
							gameConfig.player[1] = getPlayerId(networkLessPlayerToPlayerId
											.get(position).intValue());
						} else {
							gameConfig.player[1] = getPlayerId(networkedPlayerToPlayerId
											.get(position).intValue());
						}
					} catch (Exception ex) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			final String remoteString = getRemoteLocationString(remoteIp, remoteHost);
			message.setText(opponentName
					+ remoteString
					+ " is inviting you to play Carrom 3D. You will be playing for "
					+ (turn == 0 ? "white" : "black") + ".");
			// turn 0 makes the first spinner local and labelled You, which the message reports as
			// white; turn 1 reverses this for black.
			if (turn == 0) {
				label1.setText("You");
				label2.setText("Network");
				int id = gameConfig.player[0];
				id = getSelectedId(id);
				// If the local seat currently holds a non-zero type, the first row is selected
				// rather than the stored player, whose row is found in the local list.
				spinner1.setSelection(gameConfig.getPlayerType(0) != 0 ? 0 : networkLessPlayerToPlayerId.indexOf(id));
				spinner2.setSelection(0);

			} else if (turn == 1) {
				label2.setText("You");
				label1.setText("Network");
				int id = gameConfig.player[1];
				id = getSelectedId(id);
				spinner2.setSelection(gameConfig.getPlayerType(1) != 0 ? 0 : networkLessPlayerToPlayerId.indexOf(id));
				spinner1.setSelection(0);
			}
			// The handlers run after this method returns, so they reach the fragment and its
			// activity through this captured reference.
			final PlaceholderFragment fragment = this;
			builder.setPositiveButton(R.string.accept,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accept sends "3," plus the token, either to the peer's Bluetooth
							// address or to its IP on startingPort + PORT_DIFF. It then marks this
							// device as the joining, non-host side, resets carromPieces and opens
							// the game.
							gameConfig.networkToken = token;
							if (gameConfig.useBluetooth) {
								BTUnicastClient client = new BTUnicastClient(remoteDevice.getAddress(),
										fragment.getActivity());
								client.sendMessage("3,"+gameConfig.networkToken);
							} else {
								UnicastClient client = new UnicastClient(
										remoteIp, gameConfig.startingPort + UnicastServer.PORT_DIFF);
								client.sendMessage("3,"+gameConfig.networkToken);
							}
							// On Bluetooth the handler waits one second on the calling thread
							// after sending, before the game screen opens.
							if (gameConfig.useBluetooth) {
								try {
									Thread.sleep(1000);
								} catch (Exception ex) {

								}
							}
							Toast.makeText(
									fragment.getActivity(),
									"The game with " + opponentName
											+ remoteString + " is starting...",
									Toast.LENGTH_SHORT).show();
							gameConfig.remoteIp = remoteIp;
							gameConfig.isNetwokHost = false;
							gameConfig.isPlayingNetwok = true;
							dbAdapter.addValue("carromPieces", "0");
							Intent intent = new Intent(fragment.getActivity(),
									GameActivity.class);
							fragment.startActivity(intent);
						}
					});
			builder.setNegativeButton(R.string.reject,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Reject sends "4" over the same transport and then returns both seats
							// and spinners to local players.
							if (gameConfig.useBluetooth) {
								BTUnicastClient client = new BTUnicastClient(remoteDevice.getAddress(),
										fragment.getActivity());
								client.sendMessage("4");
							} else {
								UnicastClient client = new UnicastClient(
										remoteIp, gameConfig.startingPort + UnicastServer.PORT_DIFF);
								client.sendMessage("4");
							}
							try {
								resetNetworkPlayers();
								loadSpinners();
							} catch (Exception ex) {
								
							}
						}
					});
			// Any earlier invitation is dismissed, with failures ignored, so only the newest one
			// stays open.
			if (invitationDialog != null) {
				try {
					invitationDialog.dismiss();
				} catch (Exception ex) {
				}
			}
			invitationDialog = builder.create();
			invitationDialog.show();

			applyDialogButtonTheme(invitationDialog);

		}

		/**
		 * The waiting thread is created first so the Cancel handler can flag it; it receives the
		 * dialog before start(), so the dialog is set before the thread runs.
		 */
		void showWaitingForDialog(final String name, final String remoteIp,
				final String token) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_waiting,
					null);
			builder.setView(dialogView);
			TextView message = (TextView) dialogView
					.findViewById(R.id.wating_message);
			waitingThread = new WaitingThread(this, message, name, remoteIp,
					token);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							waitingThread.done = true;
							try {
								resetNetworkPlayers();
								loadSpinners();
							} catch (Exception ex) {

							}
						}
					});
			if (waitingDialog != null) {
				try {
					waitingDialog.dismiss();
				} catch (Exception ex) {
				}
			}
			waitingDialog = builder.create();
			waitingDialog.show();

			applyDialogButtonTheme(waitingDialog);
			waitingThread.dialog = waitingDialog;
			waitingThread.start();

		}

		void showVersionNotCompatibleDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Carrom 3D apps running in the two devices are not compatible. Update both the devices to the latest version to play in the network.");
			builder.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			applyDialogButtonTheme(dialog);
		}

		String getRemoteLocationString(final String remoteIp,
				final String remoteHost) {
			String remoteLocation = "";
			if (remoteIp == null && remoteHost != null) {
				remoteLocation = "(@" + remoteHost + ")";
			} else if (remoteIp != null && remoteHost == null) {
				remoteLocation = "(@" + remoteIp + ")";
			} else if (remoteIp != null && remoteHost != null) {
				remoteLocation = "(@" + remoteIp + "-" + remoteHost + ")";
			}
			return remoteLocation;
		}

		/**
		 * Turns a seat id into its full-list row: with n = 3, id -1 gives 3 - 0 = 3 and id -2
		 * gives 4, while non-negative ids pass through.
		 */
		int getSelectedId(int id) {
			if (id < 0) {
				id = gameConfig.playerNames.size() - (id + 1);
			}
			return id;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

	}

}
