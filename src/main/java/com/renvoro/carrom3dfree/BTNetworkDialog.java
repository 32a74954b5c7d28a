/*
 * Builds and shows a dialog listing the phone's bonded Bluetooth devices, lets the user pick one
 * and sends it a game invitation. The constructor only inflates the layout and creates the dialog;
 * show() must run next, since it looks up the views, fills networkLines from the bonded set, binds
 * the list adapter and wires the buttons. Tapping a row stores its position in selectedId, which
 * the invite handler reads to pick the target, and both cancel and invite dismiss the dialog and
 * call back into the fragment.
 */
package com.renvoro.carrom3dfree;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class BTNetworkDialog {
    ListView networkList;
    TextView emptyList;
    List<BTNetworkEntry> networkLines = new ArrayList<BTNetworkEntry>();
    Button inviteButton;
    AlertDialog dialog;
    BTNetworkAdapter listAdapter;
    /**
     * Row index the invite button uses; it stays 0, the first listed device, until the user taps a
     * row.
     */
    int selectedId = 0;
    GameSelectorActivity.PlaceholderFragment fragment;
    /**
     * Turn value sent in the invitation; 0 sends player name 1, 1 sends player name 0, and any
     * other value sends the default label.
     */
    int turn;
    GameConfig gameConfig;
    View customView;

    public BTNetworkDialog(GameSelectorActivity.PlaceholderFragment fragment, GameConfig gameConfig, int turn) {
        this.fragment = fragment;
        this.turn = turn;
        this.gameConfig = gameConfig;

        AlertDialog.Builder bld = new AlertDialog.Builder(fragment.getActivity());
        customView = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_bt_network, null);
        bld.setView(customView);
        dialog = bld.create();
        selectedId = 0;
    }

    public void show() {
        dialog.show();
        fragment.applyDialogButtonTheme(dialog);
        networkList = (ListView) customView.findViewById(R.id.filled_list);
        emptyList = (TextView) customView.findViewById(R.id.empty_list);
        inviteButton = (Button) customView.findViewById(R.id.button_invite);
        Button cancel = (Button) customView.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                fragment.resetNetworkPlayers();
                fragment.loadSpinners();
            }
        });
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter this returns before the invite listener and list adapter are
        // attached, so only cancel responds.
        if (mBluetoothAdapter == null) {
            return;
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                BTNetworkEntry entry = new BTNetworkEntry();
                entry.device = device.getName();
                entry.ip = device.getAddress();
                entry.btDevice = device;
                networkLines.add(entry);
            }
        }

        // The empty-state text replaces the list when no bonded devices were found.
        if (networkLines.size() == 0) {
            networkList.setVisibility(ListView.INVISIBLE);
            emptyList.setVisibility(TextView.VISIBLE);
        } else {
            networkList.setVisibility(ListView.VISIBLE);
            emptyList.setVisibility(TextView.INVISIBLE);
        }

        inviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (networkLines.size() == 0) {
                    Toast.makeText(fragment.getActivity(), "No bluetooth devices detected.", Toast.LENGTH_SHORT).show();
                    return;
                }
                fragment.loadSpinners();
                if (selectedId < 0 && selectedId >= networkLines.size()) {
                    selectedId = 0;
                }
                final BTNetworkEntry entry = networkLines.get(selectedId);
                String localPlayerName = "Network Player";
                if (turn == 0) {
                    localPlayerName = gameConfig.getPlayerName(1);
                } else if (turn == 1) {
                    localPlayerName = gameConfig.getPlayerName(0);
                }

                fragment.networkWaitingOppositionTurn = turn;
                fragment.networkWaitingState = true;
                BTUnicastClient client = new BTUnicastClient(entry.btDevice.getAddress(), fragment.getActivity());
                // Commas in the model name become dashes because the invitation is
                // comma-separated, and a stray comma would shift every later field.
                String device = Build.MODEL.replaceAll(",","-");
                // A fresh random token is made per invitation and kept in gameConfig as well as
                // sent.
                String token = "v1.15|" + (new Random()).nextInt();
                gameConfig.networkToken = token;
                // Fields in order are 2, me, player name, turn, device model and token; sending
                // happens on its own thread, so the dismiss below does not wait for it.
                client.sendMessage("2,me," + localPlayerName + "," + turn + "," + device 
                    + "," + token);
                dialog.dismiss();
                // remoteIp receives the Bluetooth address, since entry.ip holds the device
                // address.
                gameConfig.remoteIp = entry.ip;
                fragment.showWaitingForDialog("network player", null, entry.device);
            }

        });

        listAdapter = new BTNetworkAdapter(fragment.getActivity(), R.layout.row_bt_network, networkLines);
        networkList.setAdapter(listAdapter);
        networkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedId = position;
            }
        });
    }

    public void close() {
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }
}
