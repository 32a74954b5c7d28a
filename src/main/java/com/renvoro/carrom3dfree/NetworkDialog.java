/*
 * Drives the dialog where a player discovers LAN players and invites one. show() starts a fresh
 * MulticastServer announcement and registers this dialog with the fragment's NetworkMgtListener,
 * which adds replying players to networkLines, the list behind listAdapter; tapping a row copies
 * its IP into the edit field. Invite stops announcing, sends a "2" message with a new token and
 * opens the waiting dialog, while cancel stops announcing and detaches from the listener. The view
 * fields are looked up in show(), so they stay null until it runs.
 */
package com.renvoro.carrom3dfree;

import android.app.AlertDialog;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;

/**
 * NetworkDialog
 * Dialog used to show the remote network list
 * and allow one to enter own or invite network player(s).
 */
public class NetworkDialog {

	GameSelectorActivity.PlaceholderFragment fragment;
	AlertDialog dialog;
    ListView networkList;
    TextView emptyList;
    NetworkAdapter listAdapter;
    Button inviteButton;
    EditText editIP;
    View customView;
    GameConfig gameConfig;
    /**
     * Sent in the invite and stored as networkWaitingOppositionTurn; 0 sends player 1's name, 1
     * sends player 0's, anything else sends "Network Player".
     */
    int turn;

    /**
     * Changed on the UI thread by NetworkMgtListener and searched by IP when inviting.
     */
    List<NetworkEntry> networkLines = new ArrayList<NetworkEntry>();

	public NetworkDialog(GameSelectorActivity.PlaceholderFragment fragment, GameConfig gameConfig, int turn) {
		
		this.fragment = fragment;
        this.turn = turn;
        this.gameConfig = gameConfig;

    	AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
    	customView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_network, null);
		builder.setView(customView);
    	dialog = builder.create();
	}
	
	public void show() {

		dialog.show();
        fragment.applyDialogButtonTheme(dialog);
        networkList = (ListView) customView.findViewById(R.id.filled_list);
        emptyList = (TextView) customView.findViewById(R.id.empty_list);
        inviteButton = (Button) customView.findViewById(R.id.button_invite);
        editIP = (EditText) customView.findViewById(R.id.edit_ip);

		Button cancelButton = (Button) customView.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

                fragment.resetNetworkPlayers();
                fragment.loadSpinners();

                // Stopping the announcer and clearing the listener's dialog means no more replies
                // are asked for, and late "1" replies are dropped because listen returns when
                // dialog is null.
                if (fragment.multicastServer != null) fragment.multicastServer.done = true;
                if (fragment.unicastServer != null) {
                    ((NetworkMgtListener)fragment.unicastServer.listener).dialog = null;
                }
			}
		});

        TextView myIp = (TextView) customView.findViewById(R.id.ip_textview);
        String localIP = NetworkUtils.getLocalIpAddress();
        myIp.setText(localIP);

        ((NetworkMgtListener)(fragment.unicastServer.listener)).dialog = this;

        // Any earlier announcer is told to stop before a new one replaces it; the old thread exits
        // after its current sleep.
        if (fragment.multicastServer != null) fragment.multicastServer.done = true;
        fragment.multicastServer = new MulticastServer(localIP, gameConfig);
        fragment.multicastServer.start();

        networkList.setVisibility(View.INVISIBLE);
        emptyList.setVisibility(View.VISIBLE);

        inviteButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                fragment.loadSpinners();
                if (fragment.multicastServer != null) fragment.multicastServer.done = true;
                String ip = editIP.getText().toString().trim();
                if ("".equals(ip) || "0.0.0.0".equals(ip)) {
                    Toast.makeText(fragment.getActivity(), "Select or entery valid IP to invite.", Toast.LENGTH_SHORT).show();
                } else {
                    gameConfig.remoteIp = ip;
                    String name = "Network Player";
                    if (turn == 0) name = gameConfig.getPlayerName(1);
                    else if (turn == 1) name = gameConfig.getPlayerName(0);
                    fragment.networkWaitingOppositionTurn = turn;
                    // NetworkMgtListener ignores "3", "4" and "5" replies unless this flag is set.
                    fragment.networkWaitingState = true;

                    UnicastClient c = new UnicastClient(ip, gameConfig.startingPort + UnicastServer.PORT_DIFF);

                    String device = Build.MODEL.replaceAll(",", "-");
                    SecureRandom r = new SecureRandom();
                    String appSig = "v1.15";
                    // Example token: "v1.15|-42". The receiver compares the part before "|" with
                    // its own "v1.15" and answers "5" on a mismatch; an accept ("3") counts only
                    // if it carries this exact token.
                    String token = appSig + "|" + r.nextInt();
                    gameConfig.networkToken = token;
                    // The receiver splits on commas: 0 type, 1 IP, 2 name, 3 turn, 4 device, 5
                    // token.
                    String nMessage = "2," + localIP + "," + name + "," + turn + "," + device + "," + token;
                    c.sendMessage(nMessage);
                    dialog.dismiss();

                    name = "network player";
                    device = null;
                    // The waiting dialog shows the discovered name and device for this IP; a typed
                    // IP not in the list shows "network player" with no device.
                    for (int i = 0; i < networkLines.size(); i++) {
                        NetworkEntry e = networkLines.get(i);
                        if (ip.equals(e.ip)) {
                            name = e.name;
                            device = e.device;
                            break;
                        }
                    }

                    fragment.showWaitingForDialog(name, ip, device);
                }
            }
        });

        listAdapter = new NetworkAdapter(fragment.getActivity(), R.layout.row_network, networkLines);
        networkList.setAdapter(listAdapter);
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a row only fills the IP field; nothing is sent until Invite is
                // pressed.
                NetworkEntry nEntry = networkLines.get(position);
                editIP.setText(nEntry.ip);
            }
        });

	}

	public void close() {

		// Exceptions from dismissing are swallowed so close() can be called whatever state the
		// dialog is in.
		try {
			dialog.dismiss();
		} catch (Exception e) { }
	}

}
