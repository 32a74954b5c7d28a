package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 18, the Wi-Fi game, all on loopback (carrom.lan.interface=lo). Two copies of the app cannot
 * share this machine's ports, so the other device is played by the test: it speaks the app's
 * messages, and where the app answers an invitation to startingPort+1 its own UnicastServer
 * receives it in the other device's place.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiGameTest {

    /** The app's startingPort: discovery on +0, invitations on +1, the game on +2; free ones, so two builds at once don't meet. */
    static final int PORT = freePorts();

    static int freePorts() {
        for (int port = 20000 + new Random().nextInt(10000) * 3; ; port += 3) {
            try (DatagramSocket discovery = new DatagramSocket(port); ServerSocket invitations = new ServerSocket(port + 1);
                 ServerSocket game = new ServerSocket(port + 2)) {
                return port;
            } catch (IOException busy) {
                // try the next three
            }
        }
    }

    final List<AutoCloseable> open = new ArrayList<>();

    @After
    public void closeAll() {
        closeAll(open);
    }

    @Test
    public void invitedSideRejectsAnswersOtherVersionsAndAcceptsIntoAGameAsClient() throws Exception {
        configure(false, 0, -1);
        ActivityController<GameSelectorActivity> selector = openSelector();
        GameSelectorActivity.PlaceholderFragment f = fragment(selector);
        BlockingQueue<String> seen = tap(f, "2");
        String invitation = "2,127.0.0.1,Bob,1,Tab,v1.15|77";
        f.gameConfig.addPlayer("Cy", 0); // a player added since the selector opened

        new UnicastClient("127.0.0.1", PORT + 1).sendMessage(invitation);
        AlertDialog first = invitationDialog(null);
        assertEquals("Bob(@127.0.0.1-Tab) is inviting you to play Carrom 3D. You will be playing for black.",
                ((TextView) first.findViewById(R.id.text_message)).getText().toString());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("4", next(seen, "345"));

        new UnicastClient("127.0.0.1", PORT + 1).sendMessage("2,127.0.0.1,Bob,1,Tab,v1.14|5");
        assertEquals("5", next(seen, "345"));
        assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());

        new UnicastClient("127.0.0.1", PORT + 1).sendMessage(invitation);
        invitationDialog(first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("3,v1.15|77", next(seen, "345"));
        assertEquals(-5, f.gameConfig.player[0]); // the Network seat
        assertTrue(ShadowToast.showedToast("The game with Bob(@127.0.0.1-Tab) is starting..."));

        // The inviter hosts the game on startingPort+2; the invited app opens it as client.
        ServerSocket host = new ServerSocket(PORT + 2, 1, InetAddress.getLoopbackAddress());
        open.add(host);
        host.setSoTimeout(30000);
        selector.pause().stop();
        GameActivity.PlaceholderFragment g = openGame(open, selector.get());
        Socket link = host.accept();
        Peer peer = new Peer(link.getInputStream(), link.getOutputStream(), link);
        open.add(0, peer);
        assertEquals("token|v1.15|77", peer.next());

        String board = withPocketed(g.engine.remoteDump(), 2);
        peer.send(board);
        await("the host's board on the client", () -> "1".equals(g.whiteScoreView.getText().toString()));

        // The host's white (the network seat) shoots; the client plays the shot on its board.
        peer.send("10#0.0,-0.619,0.0,-0.3#" + board);
        await("the host's shot played", () -> g.engine.shootingProgress);

        peer.send("20#0");
        await("Next Game from the host", () -> ShadowToast.showedToast("The network player requested you to play another game."));
        await("the client's keep-alive, bare", () -> peer.pinged);

        // A shot of this device's seat 0, where numbers are written with a decimal comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        int turn = g.engine.currentPlayer;
        try {
            g.engine.currentPlayer = 0;
            g.engine.controller.sendShotToNetwork();
            g.engine.currentPlayer = turn;
        } finally {
            Locale.setDefault(locale);
        }
        String shot = peer.next();
        assertTrue(shot, shot.matches("4\\|10#(-?\\d\\.\\d{8},){3}-?\\d\\.\\d{8}#0#.*"));

        g.getView().findViewById(R.id.button_hide_show).performClick();
        g.getView().findViewById(R.id.button_new).performClick();
        assertEquals("5|30#NULL", peer.next());
        assertTrue(g.getActivity().isFinishing());
    }

    @Test
    public void invitingSideWaitsIsResetOnRejectOrOtherVersionAndHostsOnAccept() throws Exception {
        configure(false, -1, 0);
        ActivityController<GameSelectorActivity> selector = openSelector();
        GameSelectorActivity.PlaceholderFragment f = fragment(selector);
        BlockingQueue<String> seen = tap(f, "345");

        String invitation = invite(f, seen);
        assertTrue(invitation, invitation.matches("2,127\\.0\\.0\\.1,Ann,0,.+,v1\\.15\\|-?\\d+"));
        TextView waiting = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wating_message);
        await("the countdown", () -> waiting.getText().toString().matches("Waiting 5\\d more seconds for network player\\(@127\\.0\\.0\\.1\\)"));
        answer(f, "4");
        await("the rejection", () -> ShadowToast.showedToast("Network player has rejected your invitation to play Carrom 3D."));
        assertEquals(0, f.gameConfig.getPlayerType(0));

        invite(f, seen);
        answer(f, "5");
        await("the version notice", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(
                "Carrom 3D apps running in the two devices are not compatible. Update both the devices to the latest version to play in the network."));
        assertEquals(0, f.gameConfig.getPlayerType(0));

        invitation = invite(f, seen);
        String token = invitation.substring(invitation.lastIndexOf(',') + 1);
        new UnicastClient("127.0.0.1", PORT + 1).sendMessage("3,v1.15|other");
        next(seen, "3");
        assertTrue(f.networkWaitingState);
        assertNull(shadowOf(selector.get()).getNextStartedActivity());
        new UnicastClient("127.0.0.1", PORT + 1).sendMessage("3," + token);
        await("the acceptance", () -> ShadowToast.showedToast("Network player has accepted your invitation to play Carrom 3D."));
        assertTrue(f.gameConfig.isNetwokHost);

        // The app hosts the game on startingPort+2; the test joins as the invited client.
        selector.pause().stop();
        GameActivity.PlaceholderFragment g = openGame(open, selector.get());
        // Paused while it waits, the host lets its port go; resumed, it listens anew.
        ActivityController<?> game = (ActivityController<?>) open.get(open.size() - 1);
        await("the host listening", () -> g.serverSocket);
        Thread listening = g.socketThread;
        game.pause();
        listening.join(5000);
        assertFalse(listening.isAlive());
        new ServerSocket(PORT + 2, 1, InetAddress.getLoopbackAddress()).close();
        game.resume();
        Socket link = await("the host listening", () -> {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), PORT + 2);
            } catch (Exception notYet) {
                return null;
            }
        });
        Peer peer = new Peer(link.getInputStream(), link.getOutputStream(), link);
        open.add(0, peer);
        peer.sendRaw("token|" + token);
        String board = peer.next();
        assertTrue(board, board.startsWith("1|0#0,"));

        peer.sendRaw("ignore");
        peer.send("10#0.0,-0.619,0.0,-0.3#" + board.substring(2));
        await("the client's shot played on the host", () -> g.engine.shootingProgress);

        peer.send("30#NULL");
        AlertDialog left = await("the leaving notice", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && "The network player has left the board...".equals(shadowOf(d).getMessage()) ? d : null;
        });
        left.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the board left", () -> g.getActivity().isFinishing());
    }

    @Test
    public void discoveryAnswersAnAnnouncementAndTheDialogListsTheDevice() throws Exception {
        configure(false, 0, -1);
        GameSelectorActivity.PlaceholderFragment f = fragment(openSelector());
        NetworkDialog dialog = networkDialog(f, f.playerSpinner2);
        assertEquals("127.0.0.1", ((TextView) dialog.customView.findViewById(R.id.ip_textview)).getText().toString());
        assertEquals(View.VISIBLE, dialog.emptyList.getVisibility());

        // The app ignores announcements of its own address, so the other device announces
        // "localhost": the answer "1,<ip>,<name>,<model>" goes back to this machine.
        int[] tick = {0};
        await("the device listed", () -> {
            if (tick[0]++ % 25 == 0) multicast(MulticastServer.PREFIX + "localhost");
            return dialog.networkList.getVisibility() == View.VISIBLE;
        });
        assertEquals(1, dialog.listAdapter.getCount());
        View row = dialog.listAdapter.getView(0, null, dialog.networkList);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.row_player_name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.row_player_ip)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) row.findViewById(R.id.row_player_device)).getText().toString());
        assertEquals("127.0.0.1", dialog.editIP.getText().toString());

        // A second device answers while the list is laid out: its row comes with the UI thread.
        Thread reply = new Thread(() -> f.unicastServer.listener.listen("1,10.0.0.9,Bob,Tab", null));
        reply.start();
        reply.join();
        dialog.networkList.layout(0, 0, dialog.networkList.getWidth() + 1, dialog.networkList.getHeight() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, dialog.listAdapter.getCount());

        // A second listener on the same port cannot bind, and ends instead of spinning.
        UnicastServer second = new UnicastServer(PORT + 1, null, true, f.gameConfig);
        second.start();
        second.join(5000);
        assertFalse(second.isAlive());

        dialog.editIP.setText("0.0.0.0");
        dialog.inviteButton.performClick();
        assertEquals("Select or entery valid IP to invite.", ShadowToast.getTextOfLatestToast());
        dialog.customView.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.dialog.isShowing());
        assertEquals("Machine: Beginner", f.playerSpinner2.getSelectedItem());
    }

    /** Picks Network in seat 0, invites 127.0.0.1 and returns the invitation the app sent. */
    private String invite(GameSelectorActivity.PlaceholderFragment f, BlockingQueue<String> seen) {
        NetworkDialog dialog = networkDialog(f, f.playerSpinner1);
        dialog.editIP.setText("127.0.0.1");
        dialog.inviteButton.performClick();
        return next(seen, "2");
    }

    /** The invited device's answer; waits until the app's countdown has ended. */
    private void answer(GameSelectorActivity.PlaceholderFragment f, String message) {
        WaitingThread countdown = f.waitingThread;
        new UnicastClient("127.0.0.1", PORT + 1).sendMessage(message);
        await("the countdown stopped", () -> !countdown.isAlive());
    }

    static AlertDialog invitationDialog(AlertDialog previous) {
        return await("the invitation", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != previous && d != null && d.findViewById(R.id.text_message) != null ? d : null;
        });
    }

    // ---- helpers (configure, fragment, openGame, invitationDialog, withPocketed, await, closeAll
    // and Peer serve BluetoothGameTest too) ----

    /** Ann (a Human) and the seats; fixed port, the chosen transport, no first-game tutorial. */
    static void configure(boolean bluetooth, int seat0, int seat1) {
        CarromDbAdapter db = new CarromDbAdapter(RuntimeEnvironment.getApplication());
        db.open();
        GameConfig config = new GameConfig(db);
        config.loadConfigs();
        config.addPlayer("Ann", 0);
        config.player[0] = seat0;
        config.player[1] = seat1;
        config.startingPort = PORT;
        config.useBluetooth = bluetooth;
        config.veryFirstTime = false;
        config.saveConfigs();
        db.close();
    }

    ActivityController<GameSelectorActivity> openSelector() {
        ActivityController<GameSelectorActivity> selector = Robolectric.buildActivity(GameSelectorActivity.class).setup();
        MulticastClient discovery = fragment(selector).multicastClient;
        if (discovery != null) {
            // Its receive gives up each second, so it ends soon after onPause.
            open.add(() -> discovery.join(5000));
        }
        open.add(selector);
        return selector;
    }

    static GameSelectorActivity.PlaceholderFragment fragment(ActivityController<GameSelectorActivity> selector) {
        return (GameSelectorActivity.PlaceholderFragment) selector.get().getSupportFragmentManager()
                .findFragmentById(R.id.game_selector_fragment);
    }

    /** Opens the game the selector started (other requests it made are passed over). */
    static GameActivity.PlaceholderFragment openGame(List<AutoCloseable> open, Activity selector) {
        Intent intent;
        do {
            intent = shadowOf(selector).getNextStartedActivity();
            assertNotNull("the selector opened the game", intent);
        } while (intent.getComponent() == null || !GameActivity.class.getName().equals(intent.getComponent().getClassName()));
        StartTest.deviceWithGles2();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, intent).setup();
        open.add(game);
        return game.get().childFragment;
    }

    static NetworkDialog networkDialog(GameSelectorActivity.PlaceholderFragment f, Spinner seat) {
        NetworkDialog previous = f.networkDialog;
        seat.setSelection(seat.getCount() - 1);
        // Robolectric reports a selection both at once and after layout (and on every setSelection,
        // also an unchanged one); each report opens the dialog anew, so the last one is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(f.networkDialog != previous && f.networkDialog.dialog.isShowing());
        return f.networkDialog;
    }

    /**
     * The selector's UnicastServer stands for both devices: messages of the given types go on to
     * the app's listener, the others are meant for the other device. All are recorded, in order.
     */
    static BlockingQueue<String> tap(GameSelectorActivity.PlaceholderFragment f, String appTypes) {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        f.unicastServer.listener = new NetworkMgtListener(f, f.gameConfig) {
            @Override
            void listen(String message, BluetoothDevice device) {
                if (appTypes.contains(message.split(",")[0])) super.listen(message, device);
                seen.add(message);
            }
        };
        return seen;
    }

    static String next(BlockingQueue<String> seen, String types) {
        return await("a message of type " + types, () -> {
            for (String m = seen.poll(); m != null; m = seen.poll()) {
                if (types.contains(m.split(",")[0])) return m;
            }
            return null;
        });
    }

    static void multicast(String text) throws Exception {
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setNetworkInterface(NetworkInterface.getByName("lo"));
            byte[] data = text.getBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(MulticastServer.GROUP_IP), PORT));
        }
    }

    /** The board dump with one piece pocketed (fields: "0#turn", six more, then x,y,presence a piece). */
    static String withPocketed(String dump, int piece) {
        String[] fields = dump.split(",");
        fields[9 + 3 * piece] = "0";
        return String.join(",", fields);
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Runs the main looper until the probe gives a value (not null, not false), for at most 30 s. */
    static <T> T await(String what, Probe<T> probe) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                T value = probe.get();
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void closeAll(List<AutoCloseable> open) {
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).close();
            } catch (Exception ignored) {
            }
        }
        open.clear();
    }

    /**
     * The other device's end of a game link, speaking as GameActivity does: "<counter>|<message>",
     * the counter one past the last message either way; the token line and keep-alive are bare.
     */
    static class Peer implements AutoCloseable {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final ObjectOutputStream out;
        final Closeable[] links;
        final Thread reader;
        int counter;
        volatile boolean pinged;

        Peer(InputStream in, OutputStream os, Closeable... links) throws Exception {
            this.links = links;
            out = new ObjectOutputStream(os);
            out.flush();
            reader = new Thread(() -> {
                try (ObjectInputStream messages = new ObjectInputStream(in)) {
                    while (true) {
                        String m = (String) messages.readObject();
                        if ("ignore".equals(m)) {
                            pinged = true;
                            continue;
                        }
                        if (m.matches("\\d+\\|.*")) {
                            synchronized (this) {
                                counter++;
                            }
                        }
                        received.add(m);
                    }
                } catch (Exception closed) {
                }
            });
            reader.start();
        }

        synchronized void send(String message) throws Exception {
            out.writeObject(++counter + "|" + message);
            out.flush();
        }

        void sendRaw(String line) throws Exception {
            out.writeObject(line);
            out.flush();
        }

        String next() {
            return await("a message on the game link", () -> {
                String m = received.poll();
                if (m == null && !reader.isAlive()) throw new AssertionError("the app closed the game link");
                return m;
            });
        }

        @Override
        public void close() throws Exception {
            out.close();
            for (Closeable link : links) link.close();
            reader.join(5000);
        }
    }
}
