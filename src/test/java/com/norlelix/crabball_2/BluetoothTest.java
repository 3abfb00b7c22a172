/*
 * Drives the real game through its Bluetooth menus while the test plays the other phone. A reader
 * thread collects every byte the game writes to the socket, parse splits those bytes into packets,
 * and send writes packets back in the same layout for the game to read. Two shadows let a test
 * make the adapter refuse to turn on or make a device's service-record socket fail, and they
 * publish the server socket the game listens on. Each test builds its own GameDriver; stop
 * finishes it and turns the static switches off for the next test.
 */
package com.norlelix.crabball_2;

import static com.norlelix.crabball_2.GameDriver.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Robolectric's Bluetooth shadows stand in for the other phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGameSurface.class, BluetoothTest.ServerAdapter.class, BluetoothTest.RecordlessDevice.class})
public class BluetoothTest {

    /** Keeps the server socket that the game listens on, so that the other phone can connect; can refuse to turn on. */
    @Implements(BluetoothAdapter.class)
    public static class ServerAdapter extends ShadowBluetoothAdapter {
        /**
         * Written on the game's thread when it starts listening and read on the test thread, hence
         * volatile. Tests null it before tapping Host, so a later non-null value is the socket
         * made by that tap.
         */
        static volatile BluetoothServerSocket server;

        /**
         * While true, the short-circuit returns false without asking Robolectric's adapter to turn
         * on.
         */
        static volatile boolean refuse;

        @Implementation
        protected boolean enable() {
            return !refuse && super.enable();
        }

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // Records each server socket as it is made, so the test can call deviceConnected on
            // the one the game is accepting on.
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    /** A phone whose service record can't be had, when told so. */
    @Implements(BluetoothDevice.class)
    public static class RecordlessDevice extends ShadowBluetoothDevice {
        static volatile boolean fails;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // When fails is set, the game's service-record connect throws before any socket
            // exists.
            if (fails) throw new IOException("no service record");
            return super.createRfcommSocketToServiceRecord(uuid);
        }
    }

    private GameDriver game;

    // Every byte the game has sent. The reader thread appends to it and parse copies it, both
    // under its own lock.
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    // The game's end of the link; send feeds its input stream.
    private BluetoothSocket socket;

    @After
    public void stop() throws Exception {
        // The switches are static and outlive the test, so they are turned off once the game has
        // finished.
        game.finish();
        ServerAdapter.refuse = false;
        RecordlessDevice.fails = false;
    }

    private static BluetoothDevice device(String address, String name, int kind) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(kind));
        return device;
    }

    /** The other phone reads all that the game sends, from a thread of its own. */
    private void peer(BluetoothSocket socket) {
        this.socket = socket;
        // The sink returns what the game writes to this socket's output stream.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // A read of -1 at the end of the stream ends the loop, as does the IOException
                // thrown once the game's side is gone.
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the game's thread has ended
            }
        });
        // A daemon thread, so a reader still blocked in read cannot keep the JVM alive after the
        // tests.
        reader.setDaemon(true);
        reader.start();
    }

    /** The packets the game sent, as CrabBallGame.receivePackets reads them: {-1, sprite} or {time, scores, ball, crab}. */
    private List<long[]> packets() {
        try {
            return parse();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private List<long[]> parse() throws IOException {
        DataInputStream in;
        // Parses a snapshot of the bytes, so bytes arriving mid-parse wait for the next call.
        synchronized (received) {
            in = new DataInputStream(new ByteArrayInputStream(received.toByteArray()));
        }
        List<long[]> packets = new ArrayList<>();
        // Each packet starts with a long time. A time of -1 marks a sprite packet with one int.
        // Any other time is followed by a skipped long, two score bytes and eight shorts: indexes
        // 3 to 6 hold the ball and 7 to 10 the crab. A packet cut short at the end makes a read
        // throw EOFException, which packets rethrows as an AssertionError.
        while (in.available() > 0) {
            long time = in.readLong();
            if (time == -1) {
                packets.add(new long[] {-1, in.readInt()});
            } else {
                in.readLong();
                long[] packet = {time, in.readByte(), in.readByte(), 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 3; i < packet.length; i++) packet[i] = in.readShort();
                packets.add(packet);
            }
        }
        return packets;
    }

    // Mirrors parse's layout. A time of -1 carries score0 as the sprite int; -2 sends the time
    // alone, which the game shows as the opponent leaving. Any other time carries a zero long, the
    // two scores as bytes and each ballAndCrab value as a short.
    private void send(long time, int score0, int score1, int... ballAndCrab) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeLong(time);
        if (time == -1) {
            data.writeInt(score0);
        } else if (time != -2) {
            data.writeLong(0);
            data.writeByte(score0);
            data.writeByte(score1);
            for (int value : ballAndCrab) data.writeShort(value);
        }
        // The feeder supplies what the game reads from the socket's input stream.
        shadowOf(socket).getInputStreamFeeder().write(bytes.toByteArray());
    }

    private static int[][] crabs() {
        return (int[][]) get(CrabBallGame.class, "rivals");
    }

    private static int state() {
        return (int) get(CrabBallGame.class, "matchScreen");
    }

    // Starts from the language menu, as every new GameDriver does, and ends on the page that
    // offers Host and Join.
    private void toBluetooth() {
        game.toMainMenu();
        game.open("Play", 4, "Bluetooth");
        game.open("Bluetooth", 4, "Host\nJoin");
    }

    // Peer is bonded but never found, Friend is found but not bonded, and the headset is both. The
    // assertions expect both phones, bonded one first, and no headset.
    private BluetoothDevice join() {
        BluetoothDevice peer = device("00:11:22:33:44:55", "Peer", BluetoothClass.Device.PHONE_SMART);
        BluetoothDevice friend = device("00:11:22:33:44:66", "Friend", BluetoothClass.Device.PHONE_CELLULAR);
        BluetoothDevice headset = device("00:11:22:33:44:77", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(peer, headset)));
        game = new GameDriver();
        toBluetooth();
        game.tap("Join");
        // The found broadcasts go out only once the game's discovery is under way.
        assertTrue(game.until(() -> BTLink.adapter.isDiscovering(), 5000));
        for (BluetoothDevice found : new BluetoothDevice[] {friend, headset}) {
            MainActivity.instance.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        game.show(32, "Friend");
        MainActivity.instance.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Waits for Back to be drawn after the discovery-finished broadcast, then checks the list
        // on that frame.
        String text = game.show(32, "Back");
        assertTrue(text, text.contains("Choose a device\nPeer\nFriend\n"));
        assertFalse(text.contains("Headset"));
        return friend;
    }

    @Test
    public void joiningPhonePlaysTheMatchPacketByPacketUntilThePeerQuits() throws Exception {
        join();
        game.tap("Friend");
        // In these tests gameMode 3 is the joining side and 2 the hosting side.
        assertTrue(game.until(() -> GameUtil.state == 5 && CrabBallGame.gameMode == 3, 5000));
        game.show(5, "Waiting for your opponent...");
        // The socket exists only once the game has connected, so the reader attaches here.
        peer((BluetoothSocket) get(BTLink.class, "socket"));

        // The peer sends sprite 5. The game must store it as player 1's sprite and answer with its
        // own sprite, the value in save slot 1.
        send(-1, 5, 0);
        assertTrue(game.until(() -> ((int[]) get(CrabBallGame.class, "playerSprites"))[1] == 5, 3000));
        assertTrue(game.until(() -> packets().stream().anyMatch(p -> p[0] == -1 && p[1] == GameUtil.readSaveInt(1)), 3000));

        // With the game thread held, each step is one frame, so the state packet is applied on
        // exactly the next frame.
        game.hold();
        // A state packet stamped now: scores 0 to 0, ball (6000, 3000, 0, 0), and the peer's crab
        // (8000, 525, 0, 0).
        send(System.currentTimeMillis(), 0, 0, 6000, 3000, 0, 0, 8000, 525, 0, 0);
        game.step();
        assertEquals(0, state());
        assertEquals(6000, (int) get(CrabBallGame.class, "ballX"));
        // The peer's crab lands in rivals[1] with all four values as sent.
        assertArrayEquals(new int[] {8000, 525, 0, 0}, crabs()[1]);
        // ours, at most 100 ms later: the time, the scores, the ball, then our own crab at the left
        game.waitMs(100);
        game.step();
        assertTrue(game.until(() -> {
            List<long[]> packets = packets();
            long[] last = packets.get(packets.size() - 1);
            // Index 3 must echo the ball's 6000, and indexes 7 and 8 hold our crab's 2500 and 525.
            return last[0] > 0 && last[1] == 0 && last[2] == 0 && last[3] == 6000 && last[7] == 2500 && last[8] == 525;
        }, 3000));
        // The same state with score0 at 1, which must show up in scores[0] one frame later.
        send(System.currentTimeMillis(), 1, 0, 6000, 3000, 0, 0, 8000, 525, 0, 0);
        game.step();
        assertEquals(1, ((int[]) get(CrabBallGame.class, "scores"))[0]);
        // Released before the quit packet, so the game thread runs freely to draw the leaving
        // message.
        game.release();

        send(-2, 0, 0);
        game.show(5, "Your opponent left the match.");
    }

    @Test
    public void failedConnectShowsTheErrorPage() throws Exception {
        BluetoothDevice friend = join();
        // A socket to Friend is made and closed before the game tries; the test expects the game's
        // own connect then to fail and reach the error page in state 33.
        friend.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        game.tap("Friend");
        assertTrue(game.show(33, "The connection was lost.").contains("Error"));
    }

    @Test
    public void joiningFallsBackToRfcommChannelOneWithoutAServiceRecord() throws Exception {
        join();
        // Set after join, so discovery and the list are unaffected. Only the game's service-record
        // socket throws, yet the joiner's match must still start.
        RecordlessDevice.fails = true;
        game.tap("Friend");
        assertTrue(game.until(() -> GameUtil.state == 5 && CrabBallGame.gameMode == 3, 5000));
    }

    @Test
    public void aRefusedBluetoothIsNotWaitedFor() throws Exception {
        // With Bluetooth refusing to turn on, Join must go straight to the error page rather than
        // wait, and OK returns to the Host and Join page.
        ServerAdapter.refuse = true;
        game = new GameDriver();
        toBluetooth();
        game.tap("Join");
        game.show(33, "Error");
        game.tap("OK");
        game.show(4, "Host");
        // refuse is still on, yet hosting must listen and accept a peer as the hosting side.
        ServerAdapter.server = null;
        game.tap("Host");
        assertTrue(game.until(() -> ServerAdapter.server != null, 3000));
        shadowOf(ServerAdapter.server).deviceConnected(device("00:11:22:33:44:55", "Peer", BluetoothClass.Device.PHONE_SMART));
        assertTrue(game.until(() -> CrabBallGame.gameMode == 2, 5000));
    }

    @Test
    public void hostingPhoneStopsListeningWhenLeftThenAcceptsOnePeerAndASilentLinkEndsTheMatch() throws Exception {
        game = new GameDriver();
        toBluetooth();
        // Nulled first, so the wait below sees the socket made by this tap.
        ServerAdapter.server = null;
        game.tap("Host");
        game.show(31, "Waiting for a player to join...");
        assertTrue(game.until(() -> ServerAdapter.server != null, 3000));
        BluetoothServerSocket left = ServerAdapter.server;
        ServerAdapter.server = null;
        // Leaving the waiting page must close the listening socket. The shadow keeps that in a
        // private closed field, read here by reflection.
        game.tap("Quit");
        game.show(4, "Host");
        java.lang.reflect.Field closed = ShadowBluetoothServerSocket.class.getDeclaredField("closed");
        closed.setAccessible(true);
        assertTrue((boolean) closed.get(shadowOf(left)));
        game.tap("Host");
        assertTrue(game.until(() -> ServerAdapter.server != null, 3000));
        BluetoothDevice peer = device("00:11:22:33:44:55", "Peer", BluetoothClass.Device.PHONE_SMART);
        // deviceConnected returns the game's end of the accepted link, which the reader then
        // follows.
        peer(shadowOf(ServerAdapter.server).deviceConnected(peer));
        assertTrue(game.until(() -> GameUtil.state == 5 && CrabBallGame.gameMode == 2, 5000));
        // The host sends its sprite packet first. The test answers with sprite 7 and then sends
        // nothing more.
        assertTrue(game.until(() -> packets().stream().anyMatch(p -> p[0] == -1), 3000));
        send(-1, 7, 0);
        // With the link silent, the test expects matchScreen 0, playerIndex 1, and then state 35
        // showing the lost-connection message.
        assertTrue(game.until(() -> state() == 0, 3000));
        assertEquals(1, (int) get(CrabBallGame.class, "playerIndex"));
        game.show(35, "The connection was lost.");
    }
}
