/*
 * Manages one Bluetooth RFCOMM link for two-player play, all through static state. A connecting
 * side calls startDiscovery, which fills the device list from bonded phones and from discovery
 * broadcasts handled by a BTLink instance, then calls connectDevice with an index into that list.
 * A hosting side calls listenForDevice, which blocks until a peer connects. Both paths set the
 * socket streams, a game mode (3 when connecting, 2 when listening) and GameUtil.nextState; after
 * that, send and receive move raw bytes. close releases the streams and the listener and moves
 * state from 0 to 1, which also ends a receive loop in progress.
 */
package com.norlelix.crabball_2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class BTLink extends BroadcastReceiver {

    public static BluetoothAdapter adapter;

    /**
     * Discovered phones in the order found; connectDevice indexes into this list, and each
     * startDiscovery rebuilds it empty.
     */
    private static BluetoothDevice[] devices;

    /**
     * Set to 0 by startDiscovery and listenForDevice. close changes it to 1, and receive treats
     * that value as a stop signal.
     */
    public static int state;

    private static BluetoothSocket socket;

    private static InputStream input;

    private static OutputStream output;

    private static BroadcastReceiver receiver;

    /**
     * The server socket that listenForDevice waits on; close closes it, which ends the wait.
     */
    private static BluetoothServerSocket listener;

    /**
     * The same UUID is used for the listening side's service record and the connecting side's
     * socket, so both ends meet on it.
     */
    private static UUID uuid = UUID.fromString("62f1c3f0-ffaf-448f-8dd5-6a1666bda34c");

    /**
     * Reused across receive calls; each read takes at most 512 bytes.
     */
    private static byte[] readBuffer = new byte[512];

    public BTLink() {

    }

    public static void initAdapter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Blocks in socket.connect until the peer accepts or the connection fails, and exceptions from
     * connect or the reflective fallback reach the caller. index must be valid in the list built
     * by startDiscovery. The next state is 43 when GameUtil.isDemo is true, and 5 otherwise.
     */
    public static void connectDevice(int index) throws IOException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        try {
            // If the public call throws, this falls back to the createRfcommSocket method through
            // reflection, on RFCOMM channel 1.
            socket = devices[index].createRfcommSocketToServiceRecord(uuid);
        } catch (Throwable e) {
            Method method = devices[index].getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            socket = (BluetoothSocket) method.invoke(devices[index], 1);
        }
        socket.connect();

        input = socket.getInputStream();
        output = socket.getOutputStream();

        CrabBallGame.gameMode = 3;

        GameUtil.nextState = GameUtil.isDemo() ? 43 : 5;
    }

    private static void addDevice(BluetoothDevice device) {
        // Lists phones only, each device once. Each new device's name is passed to
        // CrabBallScreen.addDeviceName.
        if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {

            int i = 0;
            while (i < devices.length && !devices[i].equals(device))
                i++;

            if (i >= devices.length) {
                // Copies the array one slot larger for each new device, so earlier devices keep
                // their indices.
                BluetoothDevice[] tmpDevices = new BluetoothDevice[devices.length + 1];
                System.arraycopy(devices, 0, tmpDevices, 0, devices.length);

                tmpDevices[devices.length] = device;

                devices = tmpDevices;

                CrabBallScreen.addDeviceName(device.getName());
            }
        }
    }

    /**
     * Needs an open link. Writes all of buffer and flushes it at once.
     */
    public static void send(byte[] buffer) throws IOException {
        output.write(buffer, 0, buffer.length);
        output.flush();
    }

    /**
     * Any failure, including Bluetooth staying off, is rethrown unchanged through
     * rethrowUnchecked, even though the method declares no exceptions.
     */
    public static void startDiscovery() {
        try {

            state = 0;

            // Enables Bluetooth if needed, then polls until the adapter reports STATE_ON. A refused
            // request is not waited for.
            if (!adapter.isEnabled() && adapter.enable()) {

                while (adapter != null && adapter.getState() != BluetoothAdapter.STATE_ON) {
                    sleepBriefly();
                }
            }

            // Fails here, before any list is built, when Bluetooth is still not on, for example
            // after a refused enable request.
            if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                throw new Exception();
            }

            // Starts a fresh list each time: bonded phones are added now, and discovery adds more
            // later through onReceive.
            devices = new BluetoothDevice[0];

            Set<BluetoothDevice> devs = adapter.getBondedDevices();

            if (devs.size() > 0) {
                for (BluetoothDevice device : devs) {
                    addDevice(device);
                }
            }

            // One new receiver instance is registered under two filters, so it gets both
            // found-device and discovery-finished broadcasts.
            receiver = new BTLink();
            MainActivity.instance.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            MainActivity.instance.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            
            adapter.startDiscovery();

        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Hosting side. Turns Bluetooth on if needed, asks for 60 seconds of discoverability, then
     * blocks in accept until one peer connects. The server socket is kept in listener so that
     * close on another thread can abort the wait; in that case accept throws and the exception
     * propagates. The socket is closed after accept either way, so only one peer is taken.
     */
    public static void listenForDevice() throws IOException {

        state = 0;

        if (!adapter.isEnabled() && adapter.enable()) {

            while (adapter != null && adapter.getState() != BluetoothAdapter.STATE_ON) {
                sleepBriefly();
            }
        }

        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);

            // startActivity does not wait for the user's answer, so listening begins at once.
            MainActivity.instance.startActivity(discoverableIntent);

        BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord("CrabVolley", uuid);
        listener = serverSocket;

        try {
            socket = serverSocket.accept();
        } finally {
            serverSocket.close();
        }

        input = socket.getInputStream();
        output = socket.getOutputStream();

        CrabBallGame.gameMode = 2;

        GameUtil.nextState = GameUtil.isDemo() ? 43 : 5;
    }
    
   
    /**
     * Returns null without blocking when nothing is buffered. Otherwise it drains everything
     * available in 512-byte reads and returns it as one array, stopping early once state becomes
     * 1. Because this is a stream, bytes from several sends can arrive in one array, and one send
     * can span two calls.
     */
    public static byte[] receive() throws IOException {
        if (input.available() > 0) {

            byte[] ret;
            ByteArrayOutputStream wBuf = new ByteArrayOutputStream();
            int cnt = 1;

            while (cnt > 0 && state != 1 && input.available() > 0) {
                cnt = input.read(readBuffer, 0, readBuffer.length);

                if (cnt > 0) wBuf.write(readBuffer, 0, cnt);
            }

            ret = wBuf.toByteArray();

            return ret;
        }
        return null;
    }
    



    /**
     * Stops a discovery scan in progress; does nothing if none is running.
     */
    public static void stopDiscovery() {
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
    }



    /**
     * Closes and nulls each stream and the listener, ignoring errors while closing, so repeated
     * calls do no harm.
     */
    public static void close() {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
        
            }
            input = null;
        }

        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            
            }
            output = null;
        }

        if (socket != null) {
            socket = null;
        }

        if (listener != null) {
            try {
                listener.close();
            } catch (Exception e) {

            }
            listener = null;
        }

        if (adapter != null && adapter.isDiscovering())
            adapter.cancelDiscovery();
        
        if (receiver != null) {
            if (MainActivity.instance != null)
                try { MainActivity.instance.unregisterReceiver(receiver); } catch (Exception e) {}
            }

        // Only a state of 0 becomes 1; any other value is left unchanged.
        if (state == 0) state = 1;
    }

    /**
     * Yields, then sleeps 10 ms, so the enable polling loops do not spin the CPU; an interruption
     * is ignored.
     */
    private static void sleepBriefly() {
        Thread.yield();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }

    /**
     * Handles each broadcast registered in startDiscovery. A found device goes through addDevice's
     * phone filter and duplicate check. When discovery finishes, CrabBallScreen.waiting is
     * cleared.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
        
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            CrabBallScreen.waiting = false;
            adapter.cancelDiscovery();
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
