package com.quamerix.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Low-level Bluetooth Classic (SPP) layer used to talk to paired or nearby
 * serial thermal printers.
 */
final class ClassicBtPrinter {

    private static final String TAG = "ClassicBtPrinter";

    /** Serial Port Profile UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Max time to wait for an SPP connect before giving up. */
    private static final long CONNECT_TIMEOUT_MS = 9000;

    /** A discovered or paired device as reported to JavaScript. */
    static final class Device {
        final String name;
        final String address;
        final boolean bonded;
        final boolean likelyPrinter;

        Device(String name, String address, boolean bonded, boolean likelyPrinter) {
            // A null name becomes "Unknown device", so the name sort below never compares against
            // null.
            this.name = name == null ? "Unknown device" : name;
            this.address = address;
            this.bonded = bonded;
            this.likelyPrinter = likelyPrinter;
        }
    }

    private final Context context;
    private BroadcastReceiver scanReceiver;

    // The socket of the print in progress, kept so dispose() can close it.
    private BluetoothSocket openSocket;

    ClassicBtPrinter(Context context) {
        // Application context, because the scan receiver registered on it can outlive the caller's
        // Activity.
        this.context = context.getApplicationContext();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) return null;
        return mgr.getAdapter();
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    /** Currently paired devices, likely printers first, then by name. Empty when there is no adapter. */
    List<Device> bondedDevices() {
        List<Device> out = new ArrayList<>();
        BluetoothAdapter a = adapter();
        if (a == null) return out;
        for (BluetoothDevice d : a.getBondedDevices()) {
            out.add(new Device(d.getName(), d.getAddress(), true, looksLikePrinter(d)));
        }
        // Likely printers come first, then names case-insensitively: "pos-58", "RPP02", "headset",
        // "Speaker".
        Collections.sort(out, new Comparator<Device>() {
            @Override public int compare(Device x, Device y) {
                if (x.likelyPrinter != y.likelyPrinter) return x.likelyPrinter ? -1 : 1;
                return x.name.compareToIgnoreCase(y.name);
            }
        });
        return out;
    }

    /** Callback interface for live discovery events streamed to JavaScript. */
    interface ScanListener {
        void onDeviceFound(Device device);
        void onScanFinished();
    }

    /**
     * Starts a discovery scan. Newly-found devices are reported via the listener.
     * Caller stops the scan via {@link #stopScan()} or after the listener reports finished.
     */
    void startScan(final ScanListener listener) {
        BluetoothAdapter a = adapter();
        if (a == null) {
            // Without an adapter the listener still gets onScanFinished, so JavaScript always sees
            // scanFinished.
            listener.onScanFinished();
            return;
        }
        // Stops any scan already in progress, its receiver included, so startDiscovery below begins
        // a new one.
        stopScan();

        // ACTION_FOUND can fire more than once for the same device in one discovery; addresses
        // already reported are skipped.
        final List<String> seen = new CopyOnWriteArrayList<>();
        scanReceiver = new BroadcastReceiver() {
            // The finished broadcast of a discovery cancelled above can arrive after this
            // registration; only one that follows this discovery's start ends the scan.
            private boolean started;

            @Override public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    started = true;
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (d != null && !seen.contains(d.getAddress())) {
                        seen.add(d.getAddress());
                        listener.onDeviceFound(new Device(d.getName(), d.getAddress(),
                            false, looksLikePrinter(d)));
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && started) {
                    // Unregistering first means no printerFound can follow scanFinished.
                    stopScan();
                    listener.onScanFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Android 13+ requires an explicit export flag when registering a runtime receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, filter);
        }
        a.startDiscovery();
    }

    void stopScan() {
        BluetoothAdapter a = adapter();
        if (a != null && a.isDiscovering()) a.cancelDiscovery();
        if (scanReceiver != null) {
            try { context.unregisterReceiver(scanReceiver); } catch (Exception ignored) {}
            scanReceiver = null;
        }
    }

    /**
     * Connects with a hard deadline. connect() runs on the calling thread while a
     * watchdog thread waits timeoutMs; if connect() hasn't returned by then, the
     * watchdog closes the socket, which makes the blocked connect() throw.
     */
    private static void connectWithDeadline(final BluetoothSocket socket, final long timeoutMs)
            throws IOException {
        final AtomicBoolean connected = new AtomicBoolean(false);
        Thread watchdog = new Thread(new Runnable() {
            @Override public void run() {
                try { Thread.sleep(timeoutMs); } catch (InterruptedException ignored) { return; }
                if (!connected.get()) {
                    // Still not connected after the deadline — close to unblock connect().
                    try { socket.close(); } catch (IOException ignored) {}
                }
            }
        });
        // Daemon, so a watchdog still sleeping never holds the process open.
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            socket.connect();
        } finally {
            // Set whether connect() succeeded or threw, so the watchdog never closes a socket
            // after connect() has returned.
            connected.set(true);
            // Ends the watchdog's sleep early; its InterruptedException handler returns without
            // touching the socket.
            watchdog.interrupt();
        }
    }

    /**
     * Opens an SPP connection. If the standard connect fails, one more attempt is
     * made on fixed RFCOMM channel 1 through the hidden createRfcommSocket method.
     * Returns the connected socket.
     */
    private BluetoothSocket openSppSocket(BluetoothDevice device) throws IOException {
        String name = device.getName() != null ? device.getName() : device.getAddress();
        BluetoothSocket socket = null;
        IOException standardFailure;
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Each attempt is bounded separately, so a device that never answers costs up to 2 ×
            // 9000 = 18000 ms.
            connectWithDeadline(socket, CONNECT_TIMEOUT_MS);
            return socket;
        } catch (IOException e) {
            standardFailure = e;
            // The failed socket is released before the second one is created.
            if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        }

        Log.w(TAG, "Standard SPP connect to " + name
            + " failed (" + standardFailure.getMessage() + ") \u2014 trying the channel-1 workaround");
        try {
            // Any failure here, a missing method or an invoke error included, lands in the catch.
            // The reported error keeps the standard failure as its cause.
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            socket = (BluetoothSocket) m.invoke(device, 1);
            connectWithDeadline(socket, CONNECT_TIMEOUT_MS);
            return socket;
        } catch (Exception fallback) {
            if (socket != null) try { socket.close(); } catch (IOException ignored) {}
            throw new IOException(
                "Couldn't connect to \"" + name + "\" (" +
                    (standardFailure.getMessage() != null ? standardFailure.getMessage() : "no response") +
                    "). Make sure it's switched on, close to the device, and not already " +
                    "connected to another phone or app.",
                standardFailure
            );
        }
    }

    /**
     * Prints raw bytes to a device by MAC address. Blocks the calling thread
     * until the bytes are written, then closes the socket. Must be called off the UI thread.
     */
    void printBytes(String address, byte[] data) throws IOException {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            throw new IOException("Bluetooth is not available on this device");
        }
        // A malformed address throws IllegalArgumentException here; the plugin's catch turns it
        // into PRINT_FAILED.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        // Cancel any running discovery before connecting.
        if (adapter.isDiscovering()) adapter.cancelDiscovery();

        BluetoothSocket socket = null;
        try {
            socket = openSppSocket(device);
            // Published so dispose() can close it mid-print, which makes a blocked write throw.
            openSocket = socket;
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            // Wait briefly after writing before the socket is closed.
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) {}
            }
            // Cleared on every path, so dispose() never closes a socket that was already closed
            // here.
            openSocket = null;
        }
    }

    /** Tears down any in-progress scan and closes the active socket. */
    void dispose() {
        stopScan();
        // Read once: a print finishing on its worker thread may clear the field meanwhile.
        BluetoothSocket socket = openSocket;
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
            openSocket = null;
        }
    }

    /**
     * Heuristic: a Bluetooth device is "likely a printer" when its reported class is
     * the IMAGING major class, or when the friendly name contains obvious printer
     * vocabulary. This is a hint, not a guarantee.
     */
    private static boolean looksLikePrinter(BluetoothDevice d) {
        try {
            BluetoothClass cls = d.getBluetoothClass();
            // If the class can't be read or throws, the name check below decides.
            if (cls != null && cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                return true;
            }
        } catch (Exception ignored) {
        }
        String name = d.getName();
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        // Substring match on the lowercased name: "MTP-II" and "POS-80" match, as does any name
        // merely containing "pos".
        return n.contains("print") || n.contains("pos") || n.contains("thermal")
            || n.contains("receipt") || n.contains("rpp") || n.contains("mtp")
            || n.contains("ec58") || n.contains("bluetooth printer");
    }
}
