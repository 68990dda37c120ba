package com.quamerix.app.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host part (Robolectric as the phone): what Robolectric's own shadows lack for this app.
 * Registered in src/test/resources/robolectric.properties.
 */
public final class HostShadows {
    private HostShadows() {}

    /** A service worker controller that accepts Capacitor's client (Robolectric's has none). */
    @Implements(ServiceWorkerController.class)
    public static class WorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script Capacitor evaluates (answers and events), not only the last one. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            Phone.evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Broadcasts that discovery started, and that it finished when cancelled, a moment later as a
     * phone's Bluetooth stack does.
     */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startDiscovery() {
            later(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            return super.startDiscovery();
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            if (isDiscovering()) later(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            return super.cancelDiscovery();
        }

        private static void later(String action) {
            new Handler(Looper.getMainLooper()).post(
                    () -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action)));
        }
    }

    /**
     * Sockets to the printers the host set up (Phone.printers): the standard SPP socket and the
     * channel-1 one connect when that printer answers on them; the bytes written reach the printer.
     */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            return socket(false);
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) {
            return socket(channel == 1);
        }

        private BluetoothSocket socket(boolean channel1) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            Phone.Printer printer = Phone.printers.get(device.getAddress());
            if (printer == null || (!channel1 && !printer.standard)) {
                // Nothing answers: a closed socket makes connect() throw.
                try { socket.close(); } catch (IOException ignored) {}
            } else {
                shadow.setOutputStream(new PipedOutputStream() {
                    @Override public void write(int b) { printer.received.write(b); }
                    @Override public void write(byte[] b, int off, int len) { printer.received.write(b, off, len); }
                });
            }
            return socket;
        }
    }
}
