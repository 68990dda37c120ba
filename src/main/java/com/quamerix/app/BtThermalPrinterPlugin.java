package com.quamerix.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Base64;

/**
 * Capacitor plugin that prints to Bluetooth Classic (SPP) thermal printers.
 * Exposed to JavaScript as "BtThermalPrinter". This layer only discovers devices
 * and sends raw bytes.
 *
 *  - checkPermissions reports the real grant state, and requestPermissions triggers
 *    the OS dialog (for location before Android 12) and reports the outcome.
 *  - Any running scan is stopped in handleOnDestroy.
 */
@CapacitorPlugin(
    name = "BtThermalPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.ACCESS_FINE_LOCATION"
        })
    }
)
public class BtThermalPrinterPlugin extends Plugin {

    private ClassicBtPrinter printer;

    @Override
    public void load() {
        printer = new ClassicBtPrinter(getContext());
    }

    /** True when the Bluetooth runtime permissions (Android 12+) are granted. */
    private boolean hasBtPermission() {
        // Before Android 12 (S) this reports granted without any check; on 12+ both CONNECT and
        // SCAN must be granted, so granting only one still counts as denied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ActivityCompat.checkSelfPermission(getContext(), "android.permission.BLUETOOTH_CONNECT")
                == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(getContext(), "android.permission.BLUETOOTH_SCAN")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** True when discovery can find devices: the Bluetooth permissions, plus location before Android 12. */
    private boolean hasScanPermission() {
        return hasBtPermission() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            || ActivityCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    @PluginMethod
    public void checkPermissions(final PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", hasScanPermission());
        result.put("bluetoothEnabled", printer.isBluetoothEnabled());
        call.resolve(result);
    }

    @Override
    @PluginMethod
    public void requestPermissions(final PluginCall call) {
        // Nothing to ask for here, so the call resolves at once without showing the OS dialog.
        if (hasScanPermission()) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }
        // Keeps the call alive across the OS dialog until permissionCallback resolves it.
        saveCall(call);
        requestPermissionForAliases(new String[] { "bluetooth" }, call, "permissionCallback");
    }

    @PermissionCallback
    private void permissionCallback(final PluginCall call) {
        JSObject result = new JSObject();
        // Re-reads the grant state instead of trusting the dialog outcome, so a partial grant
        // reports false.
        result.put("granted", hasScanPermission());
        call.resolve(result);
    }

    /**
     * Scans for printers. Already-paired devices are returned immediately; a
     * discovery then runs and each newly-found device is sent to JavaScript via
     * the "printerFound" event. The call resolves as soon as the bonded list is ready
     * (the scan keeps running after that). Call stopScan() to end sooner, or wait
     * for "scanFinished".
     */
    @PluginMethod
    public void scanForPrinters(final PluginCall call) {
        if (!hasScanPermission()) {
            call.reject("Bluetooth permission not granted", "PERMISSION_DENIED");
            return;
        }
        if (!printer.isBluetoothEnabled()) {
            call.reject("Bluetooth is turned off", "BLUETOOTH_DISABLED");
            return;
        }
        // Paired devices resolve here with bonded:true. Discovered ones arrive later as events
        // with bonded:false, so a paired device can be reported both ways.
        JSArray bonded = new JSArray();
        for (ClassicBtPrinter.Device d : printer.bondedDevices()) {
            JSObject o = new JSObject();
            o.put("name", d.name);
            o.put("address", d.address);
            o.put("bonded", true);
            o.put("likelyPrinter", d.likelyPrinter);
            bonded.put(o);
        }
        printer.startScan(new ClassicBtPrinter.ScanListener() {
            @Override
            public void onDeviceFound(ClassicBtPrinter.Device d) {
                JSObject o = new JSObject();
                o.put("name", d.name);
                o.put("address", d.address);
                o.put("bonded", false);
                o.put("likelyPrinter", d.likelyPrinter);
                notifyListeners("printerFound", o);
            }

            @Override
            public void onScanFinished() {
                notifyListeners("scanFinished", new JSObject());
            }
        });
        JSObject result = new JSObject();
        result.put("bonded", bonded);
        call.resolve(result);
    }

    @PluginMethod
    public void stopScan(final PluginCall call) {
        printer.stopScan();
        call.resolve();
    }

    /**
     * Prints raw bytes to the printer at the given MAC address. The bytes arrive as a
     * base64 string. Runs on a background thread; resolves once the bytes are written.
     */
    @PluginMethod
    public void printBytes(final PluginCall call) {
        final String address = call.getString("address");
        final String base64 = call.getString("bytesBase64");
        if (address == null || base64 == null) {
            call.reject("address and bytesBase64 are required", "INVALID_ARGUMENT");
            return;
        }
        if (!hasBtPermission()) {
            call.reject("Bluetooth permission not granted", "PERMISSION_DENIED");
            return;
        }
        // Printing blocks for up to two connect attempts plus a 500 ms pause after writing, so it
        // runs off the plugin thread.
        new Thread(() -> {
            try {
                // Decoding stays inside the try so malformed base64 rejects as PRINT_FAILED
                // instead of escaping the thread.
                byte[] bytes = Base64.getDecoder().decode(base64);
                printer.printBytes(address, bytes);
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? "Could not print" : e.getMessage(), "PRINT_FAILED");
            }
        }).start();
    }

    /** Opens the system Bluetooth settings screen. */
    @PluginMethod
    public void openBluetoothSettings(final PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // Needed when startActivity is called from a context that may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Couldn't open Bluetooth settings", "SETTINGS_FAILED");
        }
    }

    /** Returns the already-paired devices without starting a discovery. */
    @PluginMethod
    public void listPrinters(final PluginCall call) {
        if (!hasBtPermission()) {
            call.reject("Bluetooth permission not granted", "PERMISSION_DENIED");
            return;
        }
        JSObject result = new JSObject();
        result.put("bluetoothEnabled", printer.isBluetoothEnabled());
        JSArray devices = new JSArray();
        // With Bluetooth off this resolves an empty list and bluetoothEnabled false, where
        // scanForPrinters rejects instead.
        if (printer.isBluetoothEnabled()) {
            for (ClassicBtPrinter.Device d : printer.bondedDevices()) {
                JSObject o = new JSObject();
                o.put("name", d.name);
                o.put("address", d.address);
                o.put("likelyPrinter", d.likelyPrinter);
                devices.put(o);
            }
        }
        result.put("devices", devices);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // printer is null if load() never ran.
        if (printer != null) printer.dispose();
        super.handleOnDestroy();
    }
}
