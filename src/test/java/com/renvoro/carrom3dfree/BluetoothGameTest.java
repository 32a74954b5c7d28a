/*
 * Drives the Bluetooth invitation handshake and the first game exchange on Robolectric, with a
 * bonded fake device as the other side. Messages to the app go through post, which opens a
 * connection on the app's listening server socket and writes one serialized string. Replies are
 * read from remoteEnd, the fake device's end of the next RFCOMM socket the app opens. Peer ends
 * and selector activities are registered in open and shut by the after-hook. The selector has to
 * go through pause, which releases its listener, before the game activity is opened.
 */
package com.renvoro.carrom3dfree;

import static com.renvoro.carrom3dfree.WifiGameTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 19, the Bluetooth game, through Robolectric's Bluetooth shadows: a paired device plays the
 * other side, reaching the app through its listening sockets (deviceConnected) and receiving the
 * app's connections through the shared RFCOMM socket's pipes.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

    /**
     * Closed after each test by WifiGameTest.closeAll; peer ends are inserted at index 0 and
     * selectors appended, so peers come ahead of the selector in the list.
     */
    final List<AutoCloseable> open = new ArrayList<>();
    BluetoothAdapter adapter;
    BluetoothDevice peer;

    @Before
    public void pairTheOtherDevice() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The peer becomes the adapter's only bonded device, which is why the invitation dialog
        // later lists exactly one row with this name and address.
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(peer).setName("Peer Tab");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(peer)));
    }

    @After
    public void closeAll() {
        WifiGameTest.closeAll(open);
    }

    @Test
    public void offAsksToEnableThenInvitesAPairedDeviceAndHostsTheGame() throws Exception {
        WifiGameTest.configure(true, -1, 0);
        ActivityController<GameSelectorActivity> selector = openSelector();
        GameSelectorActivity.PlaceholderFragment f = WifiGameTest.fragment(selector);
        // Picking the spinner's last entry while Bluetooth is off is what raises the enable
        // request awaited next.
        f.playerSpinner1.setSelection(f.playerSpinner1.getCount() - 1);
        ShadowActivity.IntentForResult request = await("the enable request",
                () -> shadowOf(selector.get()).getNextStartedActivityForResult());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The adapter is switched on before the result is delivered, so the app's handling of
        // RESULT_OK finds Bluetooth enabled and can list paired devices.
        shadowOf(adapter).setEnabled(true);
        shadowOf(selector.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        await("the paired devices", () -> f.btnetworkDialog != null && f.btnetworkDialog.dialog.isShowing());
        assertTrue(ShadowToast.showedToast("Bluetooth is turned on. You can manually turn off bluetooth from android settings After you finish using it."));
        BTNetworkDialog dialog = f.btnetworkDialog;
        assertEquals(1, dialog.listAdapter.getCount());
        View row = dialog.listAdapter.getView(0, null, dialog.networkList);
        assertEquals("Peer Tab", ((TextView) row.findViewById(R.id.row_player_device)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.row_player_ip)).getText().toString());
        // Turning Bluetooth on restarted the invitation listener, now with a server socket.
        BluetoothServerSocket listening = f.btunicastServer.mmServerSocket;

        // Created before the invite click, because the invitation is read from the connection the
        // app opens to the peer.
        WifiGameTest.Peer other = remoteEnd();
        dialog.inviteButton.performClick();
        String invitation = other.next();
        assertTrue(invitation, invitation.matches("2,me,Ann,0,.+,v1\\.15\\|-?\\d+"));
        TextView waiting = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wating_message);
        await("the countdown", () -> waiting.getText().toString().matches("Waiting 5\\d more seconds for network player\\(@Peer Tab\\)"));

        // The token is everything after the last comma: for 2,me,Ann,0,Tab,v1.15|42 it is
        // v1.15|42, the version and number joined by the bar.
        String token = invitation.substring(invitation.lastIndexOf(',') + 1);
        // Acceptance goes to the listener captured before the invite, as a message starting with 3
        // that carries the same token.
        post(listening, "3," + token);
        await("the acceptance", () -> ShadowToast.showedToast("Network player has accepted your invitation to play Carrom 3D."));
        assertTrue(f.gameConfig.isNetwokHost);

        // Releases the selector's listener before the game opens its own server socket.
        pause(selector);
        GameActivity.PlaceholderFragment g = WifiGameTest.openGame(open, selector.get());
        BluetoothServerSocket gameListener = await("the game listening", () -> g.btserverSocket);
        // As host the game listens, so the peer connects in and proves itself with the token; the
        // reply checked is the board dump.
        BluetoothSocket link = shadowOf(gameListener).deviceConnected(peer);
        WifiGameTest.Peer client = peer(link);
        client.sendRaw("token|" + token);
        String board = client.next();
        assertTrue(board, board.startsWith("1|0#0,"));
    }

    @Test
    public void invitedSideAnswersOtherVersionsAndAcceptsIntoTheGameAsClient() throws Exception {
        // Enabled before the selector opens, so its invitation listener starts with a server
        // socket at once.
        shadowOf(adapter).setEnabled(true);
        WifiGameTest.configure(true, 0, -1);
        ActivityController<GameSelectorActivity> selector = openSelector();
        GameSelectorActivity.PlaceholderFragment f = WifiGameTest.fragment(selector);
        BluetoothServerSocket listening = f.btunicastServer.mmServerSocket;

        WifiGameTest.Peer other = remoteEnd();
        // An invitation from another version is answered with only the number after the bar.
        post(listening, "2,me,Bob,1,BobTab,v1.14|5");
        assertEquals("5", other.next());

        // Each connection the app opens gets a socket of its own.
        ShadowBluetoothDevice.reset();
        other = remoteEnd();
        // Same version as the app: the dialog names the inviter with the peer's address and device
        // name, and accepting sends 3 with the version and number.
        post(listening, "2,me,Bob,1,BobTab,v1.15|9");
        AlertDialog invitation = WifiGameTest.invitationDialog(null);
        assertEquals("Bob(@00:11:22:33:44:55-BobTab) is inviting you to play Carrom 3D. You will be playing for black.",
                ((TextView) invitation.findViewById(R.id.text_message)).getText().toString());
        invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("3,v1.15|9", other.next());

        ShadowBluetoothDevice.reset();
        // Created before the game opens, since the client game connects to the peer and first
        // sends token| with the accepted version and number.
        WifiGameTest.Peer host = remoteEnd();
        pause(selector);
        GameActivity.PlaceholderFragment g = WifiGameTest.openGame(open, selector.get());
        assertEquals("token|v1.15|9", host.next());
        // The host answers with a board dump altered by withPocketed; the client has applied it
        // once its white score reads 1.
        host.send(WifiGameTest.withPocketed(g.engine.remoteDump(), 2));
        await("the host's board on the client", () -> "1".equals(g.whiteScoreView.getText().toString()));
    }

    private ActivityController<GameSelectorActivity> openSelector() {
        ActivityController<GameSelectorActivity> selector = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        // The closer reads the listener before closing the selector and releases it afterwards; a
        // selector without a server has nothing to release.
        open.add(() -> {
            BTUnicastServer server = WifiGameTest.fragment(selector).btunicastServer;
            BluetoothServerSocket listening = server == null ? null : server.mmServerSocket;
            selector.close();
            if (listening != null) release(listening);
        });
        return selector;
    }

    private void pause(ActivityController<GameSelectorActivity> selector) throws Exception {
        // Read before pause and stop so the listener can still be released after the selector
        // stops.
        BluetoothServerSocket listening = WifiGameTest.fragment(selector).btunicastServer.mmServerSocket;
        selector.pause().stop();
        release(listening);
    }

    /** The shadow's close() leaves accept() waiting: an empty last connection ends the listener. */
    private void release(BluetoothServerSocket listening) throws Exception {
        shadowOf(shadowOf(listening).deviceConnected(peer)).getInputStreamFeeder().close();
    }

    /** One message from the other device to the app's listener, as BTUnicastClient sends it. */
    private void post(BluetoothServerSocket listening, String message) throws Exception {
        BluetoothSocket connection = shadowOf(listening).deviceConnected(peer);
        // ObjectOutputStream writes its header and then the string; closing the feeder ends this
        // connection after the one message.
        try (ObjectOutputStream out = new ObjectOutputStream(shadowOf(connection).getInputStreamFeeder())) {
            out.writeObject(message);
        }
    }

    /** The other device's end of the next connection the app opens to it. */
    private WifiGameTest.Peer remoteEnd() throws Exception {
        // Created for BluetoothUtils.UUID_STR, the service record that the app's own connections
        // use.
        return peer(peer.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothUtils.UUID_STR)));
    }

    private WifiGameTest.Peer peer(BluetoothSocket socket) throws Exception {
        // The fake device reads what the app writes from the output sink and writes into the input
        // feeder that the app reads.
        WifiGameTest.Peer end = new WifiGameTest.Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        open.add(0, end);
        return end;
    }
}
