/*
 * Handles comma-separated messages from other players, choosing the action by the first field. "1"
 * replies to this device's announcement add or refresh an entry in the open NetworkDialog; "2"
 * invitations open the invitation dialog when the token's version part matches, else answer "5";
 * "3" accepts start GameActivity as host; "4" and "5" end the wait for an answer and reload the
 * spinners. Screen changes are posted with runOnUiThread, and flags such as networkWaitingState
 * are shared with the fragment and NetworkDialog. Malformed messages throw inside the try and are
 * dropped.
 */
package com.renvoro.carrom3dfree;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * NetworkMgtListener
 * Listens to remote player's message(s), updating the network list
 * and handling invitations.
 */
class NetworkMgtListener extends UnicastListener {

    GameSelectorActivity.PlaceholderFragment fragment;
    /**
     * Set by NetworkDialog.show() and cleared on cancel; while it is null, "1" replies are
     * ignored.
     */
    NetworkDialog dialog;
    int startingPort;

    public NetworkMgtListener(GameSelectorActivity.PlaceholderFragment fragment, GameConfig gameConfig) {
        this.fragment = fragment;
        startingPort = gameConfig.startingPort;
    }

    @Override
    void listen(String message, final BluetoothDevice device) {
        // Read from the fragment on each message, not taken from the constructor's argument.
        final GameConfig gameConfig = fragment.gameConfig;
        try {

            // The senders replace commas in Build.MODEL with "-", keeping the device model a
            // single field.
            String details[] = message.split(",");
            if (details == null || details.length == 0) return;
            boolean foundEntry = false;
            if ("1".equals(details[0])) {    // "1" -> reply to own announcement with player details
                final String ip = details[1];
                // Held in a final local so the posted runnables can use it and act on the dialog
                // seen on entry even if cancel clears the field meanwhile.
                final NetworkDialog dialog = this.dialog;
                if (dialog == null) return;
                // The announcer repeats every two seconds, so one player replies many times; a
                // known IP only refreshes the list.
                for (int i = 0; i < dialog.networkLines.size(); i++) {
                    NetworkEntry e = dialog.networkLines.get(i);
                    if (ip.equals(e.ip)) { foundEntry = true; break; }
                }
                if (foundEntry) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.networkList.setVisibility(View.VISIBLE);
                            dialog.emptyList.setVisibility(View.INVISIBLE);
                            dialog.listAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // Field layout from MulticastClient: "1", IP, name, model.
                    String name = details[2];
                    String model = details[3];
                    final NetworkEntry e = new NetworkEntry();
                    e.name = name;
                    e.ip = ip;
                    e.device = model;

                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list view's data changes on the UI thread only, just before it
                            // is told.
                            dialog.networkLines.add(e);
                            String currentIp = dialog.editIP.getText().toString();
                            if (dialog.networkLines.size() > 0) {
                                if ("".equals(currentIp) || "0.0.0.0".equals(currentIp)) {
                                    dialog.editIP.setText(dialog.networkLines.get(0).ip);
                                }
                            }
                            dialog.networkList.setVisibility(View.VISIBLE);
                            dialog.emptyList.setVisibility(View.INVISIBLE);
                            dialog.listAdapter.notifyDataSetChanged();
                        }
                    });

                }
            } else if ("2".equals(details[0])) {    // "2" -> invite message
                final String ip = details[1];
                final String name = details[2];
                // A non-numeric turn throws and drops the whole message.
                final int turn = Integer.parseInt(details[3]);
                final String model = details[4];
                String token = details[5];
                // Stored before the version check, so the token is kept even for an invitation
                // answered with "5".
                gameConfig.networkToken = token;
                boolean isSameVersion = false;
                if (token.contains("|")) {
                    // split takes a regex, so the pipe is escaped; "v1.15|-42" gives "v1.15" as
                    // the first part.
                    String[] tokens = token.split("\\|");
                    if (tokens.length > 0 && tokens[0] != null && tokens[0].equals("v1.15")) isSameVersion = true;
                }
                // Over Bluetooth the sender's Bluetooth address replaces the IP from the message.
                final String inviteIp = gameConfig.useBluetooth?device.getAddress():ip;
                if (isSameVersion) {
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showInivitationDialog(name, inviteIp, turn, model, device, gameConfig.networkToken);
                        }
                    });
                } else {
                    // A version mismatch is answered with "5" over the same transport, to
                    // startingPort + 1 over TCP.
                    if (gameConfig.useBluetooth) {
                        BTUnicastClient c = new BTUnicastClient(device.getAddress(), fragment.getActivity());
                        c.sendMessage("5");
                    } else {
                        UnicastClient c = new UnicastClient(ip, startingPort + UnicastServer.PORT_DIFF);
                        c.sendMessage("5");
                    }
                }
            } else if ("3".equals(details[0])) {    // "3" -> accept invitation
                // An accept counts only while this side waits after its own invite, and only if it
                // echoes the token made for that invite.
                if (!fragment.networkWaitingState) return;
                String token = details[1];
                if (token == null || !token.equals(fragment.gameConfig.networkToken)) return;

                // The inviting side becomes host; these flags are set before GameActivity starts.
                fragment.gameConfig.isNetwokHost = true;
                fragment.gameConfig.isPlayingNetwok = true;
                fragment.networkWaitingState = false;

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fragment.getActivity(), "Network player has accepted your invitation to play Carrom 3D.", Toast.LENGTH_SHORT).show();
                    }
                });
                // The waiting thread is told to stop before the game opens.
                if (fragment.waitingThread != null) fragment.waitingThread.done = true;
                fragment.dbAdapter.addValue("carromPieces", "0");
                Intent myIntent = new Intent(fragment.getActivity(), GameActivity.class);
                fragment.startActivity(myIntent);
            } else if ("4".equals(details[0])) {    // "4" -> reject invitation
                // A reject is likewise ignored unless an invite is pending; player settings reset
                // here, while the spinners reload on the UI thread.
                if (!fragment.networkWaitingState) return;
                if (fragment.waitingThread != null) fragment.waitingThread.done = true;
                fragment.resetNetworkPlayers();
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadSpinners();
                        Toast.makeText(fragment.getActivity(), "Network player has rejected your invitation to play Carrom 3D.", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if ("5".equals(details[0])) {    // "5" -> reject invitation & version not compatible
                // Sent by the "2" branch of an invitee whose version part differs; handled like a
                // reject but shows the version dialog.
                if (!fragment.networkWaitingState) return;
                if (fragment.waitingThread != null) fragment.waitingThread.done = true;
                fragment.resetNetworkPlayers();
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadSpinners();
                        fragment.showVersionNotCompatibleDialog();
                    }
                });
            }
        } catch (Exception e) { }
    }
}
