/*
 * Starts the app's launcher activity on a Robolectric phone and calls the BtThermalPrinter plugin
 * the way the web page does, through phone.js, reading each answer back as a numbered line such as
 * "#1 listPrinters resolved {...}". The numbering counts every plugin call in a test, addListener
 * calls included. The tests cover the permission checks (Bluetooth connect and scan, plus fine
 * location before Android 12), the ordering of paired devices, discovery with its printerFound and
 * scanFinished events, writing decoded bytes to a printer, opening the Bluetooth settings, and
 * ending a scan when the activity is destroyed. Permissions, pairing, found devices and printers
 * are set up on the phone before the call they affect.
 */
package com.quamerix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.quamerix.app.host.Phone;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app's start and the BtThermalPrinter plugin, called as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BtThermalPrinterPluginTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void end() {
        phone.shutdown();
    }

    private String js(String method, String options) {
        // Every answer the call produced at once, joined by newlines; a call that waits on a
        // dialog has none yet and gives "".
        List<String> answers = phone.js(method, options);
        return String.join("\n", answers);
    }

    private void pairThree() {
        // Pairs four devices: RPP02 and pos-58 come back as likely printers, Speaker and headset
        // do not.
        phone.pair(phone.device("00:00:00:00:00:01", "Speaker"), phone.device("00:00:00:00:00:02", "headset"),
                phone.device("00:00:00:00:00:03", "RPP02"), phone.device("00:00:00:00:00:04", "pos-58"));
    }

    @Test
    public void launcherStartsTheBridgeWithThePluginThatAnswersTheWebPage() {
        // The bridge holds the plugin from the start, and with no permission granted the first
        // call, listPrinters, is refused as #1.
        assertNotNull(phone.main.get().getBridge().getPlugin("BtThermalPrinter"));
        assertEquals("#1 listPrinters rejected PERMISSION_DENIED \"Bluetooth permission not granted\"",
                js("listPrinters", "{}"));
    }

    @Test
    public void checkPermissionsNeedsBothConnectAndScan() {
        // CONNECT alone reports granted false, and SCAN has to be granted as well.
        phone.grant("android.permission.BLUETOOTH_CONNECT");
        assertTrue(js("checkPermissions", "{}").endsWith("resolved {\"granted\":false,\"bluetoothEnabled\":true}"));
        phone.grant("android.permission.BLUETOOTH_SCAN");
        // Bluetooth being off changes only bluetoothEnabled, not granted.
        phone.setBluetooth(false);
        assertTrue(js("checkPermissions", "{}").endsWith("resolved {\"granted\":true,\"bluetoothEnabled\":false}"));
    }

    @Test
    public void requestPermissionsOpensTheDialogAndReReadsTheGrant() {
        // No answer yet: the call resolves only once the permission dialog is answered.
        assertEquals("", js("requestPermissions", "{}"));
        assertNotNull(phone.permissionDialog());
        // Only CONNECT granted: still false.
        assertEquals(List.of("#1 requestPermissions resolved {\"granted\":false}"),
                phone.answerPermissions("android.permission.BLUETOOTH_CONNECT"));
        // Still missing SCAN, the second request opens the dialog again, and answering with
        // Phone.BLUETOOTH resolves #2 with granted true.
        js("requestPermissions", "{}");
        assertEquals(List.of("#2 requestPermissions resolved {\"granted\":true}"), phone.answerPermissions(Phone.BLUETOOTH));
        // Granted already: resolves at once, no dialog.
        assertEquals("#3 requestPermissions resolved {\"granted\":true}", js("requestPermissions", "{}"));
        assertNull(phone.permissionDialog());
    }

    @Test
    public void beforeAndroid12ScanningAsksForLocationAndListingDoesNot() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to Android 11 (R) and put back in finally so later tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // At this level listing paired devices needs no runtime grant, while scanning is
            // refused until fine location is granted.
            assertTrue(js("listPrinters", "{}").contains("resolved"));
            assertTrue(js("scanForPrinters", "{}").contains("rejected PERMISSION_DENIED"));
            // Here requestPermissions asks for location, and granting it resolves #3 true and lets
            // the next scan through.
            assertEquals("", js("requestPermissions", "{}"));
            assertEquals(List.of("#3 requestPermissions resolved {\"granted\":true}"),
                    phone.answerPermissions("android.permission.ACCESS_FINE_LOCATION"));
            assertTrue(js("scanForPrinters", "{}").contains("resolved"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void listPrintersPutsLikelyPrintersFirstThenNamesIgnoringCase() {
        phone.grant(Phone.BLUETOOTH);
        pairThree();
        // Likely printers come first, then names compared without case: pos-58 before RPP02
        // because p comes before r, and headset before Speaker because h comes before s.
        assertEquals("#1 listPrinters resolved {\"bluetoothEnabled\":true,\"devices\":["
                + "{\"name\":\"pos-58\",\"address\":\"00:00:00:00:00:04\",\"likelyPrinter\":true},"
                + "{\"name\":\"RPP02\",\"address\":\"00:00:00:00:00:03\",\"likelyPrinter\":true},"
                + "{\"name\":\"headset\",\"address\":\"00:00:00:00:00:02\",\"likelyPrinter\":false},"
                + "{\"name\":\"Speaker\",\"address\":\"00:00:00:00:00:01\",\"likelyPrinter\":false}]}",
                js("listPrinters", "{}"));
        phone.setBluetooth(false);
        // With Bluetooth off the answer is an empty list, not a rejection.
        assertEquals("#2 listPrinters resolved {\"bluetoothEnabled\":false,\"devices\":[]}", js("listPrinters", "{}"));
    }

    @Test
    public void scanResolvesBondedThenReportsEachNewDeviceOnceAndFinishesOnce() {
        // Scanning needs the permission and Bluetooth on, and each missing one has its own error
        // code.
        assertTrue(js("scanForPrinters", "{}").contains("rejected PERMISSION_DENIED"));
        phone.grant(Phone.BLUETOOTH);
        phone.setBluetooth(false);
        assertTrue(js("scanForPrinters", "{}").contains("rejected BLUETOOTH_DISABLED"));
        phone.setBluetooth(true);
        phone.pair(phone.device("00:00:00:00:00:03", "RPP02"));
        // Both listeners are calls #3 and #4, so the scan is #5.
        js("addListener", "{\"eventName\":\"printerFound\"}");
        js("addListener", "{\"eventName\":\"scanFinished\"}");
        // The scan resolves at once with the paired devices marked bonded, while discovery keeps
        // running for new ones.
        assertEquals("#5 scanForPrinters resolved {\"bonded\":[{\"name\":\"RPP02\",\"address\":\"00:00:00:00:00:03\","
                + "\"bonded\":true,\"likelyPrinter\":true}]}", js("scanForPrinters", "{}"));
        assertTrue(phone.adapter().isDiscovering());

        // The count taken here is where answersSince starts, so only the events caused below are
        // compared.
        int from = phone.scripts();
        // The same address found twice is reported once, a nameless device is reported as "Unknown
        // device", two finish broadcasts give one scanFinished, and a device found after the
        // finish is not reported.
        phone.found(phone.device("00:00:00:00:00:05", "MTP-II"));
        phone.found(phone.device("00:00:00:00:00:05", "MTP-II"));
        phone.found(phone.device("00:00:00:00:00:06", null));
        phone.discoveryFinished();
        phone.discoveryFinished();
        phone.found(phone.device("00:00:00:00:00:07", "late"));
        assertEquals(List.of(
                "event printerFound {\"name\":\"MTP-II\",\"address\":\"00:00:00:00:00:05\",\"bonded\":false,\"likelyPrinter\":true}",
                "event printerFound {\"name\":\"Unknown device\",\"address\":\"00:00:00:00:00:06\",\"bonded\":false,\"likelyPrinter\":false}",
                "event scanFinished {}"), phone.answersSince(from));
    }

    @Test
    public void aScanStartedDuringAnotherReplacesItWithoutFinishing() {
        phone.grant(Phone.BLUETOOTH);
        js("addListener", "{\"eventName\":\"printerFound\"}");
        js("addListener", "{\"eventName\":\"scanFinished\"}");
        js("scanForPrinters", "{}");
        int from = phone.scripts();
        // Calls #1 to #3 are the two listeners and the first scan, so the second scan is #4 and
        // resolves with no bonded devices.
        js("scanForPrinters", "{}");
        phone.found(phone.device("00:00:00:00:00:05", "MTP-II"));
        // The first scan sends no scanFinished, and discovery stays on for the second one, which
        // reports the new device.
        assertEquals(List.of("#4 scanForPrinters resolved {\"bonded\":[]}",
                "event printerFound {\"name\":\"MTP-II\",\"address\":\"00:00:00:00:00:05\",\"bonded\":false,\"likelyPrinter\":true}"),
                phone.answersSince(from));
        assertTrue(phone.adapter().isDiscovering());
    }

    @Test
    public void stopScanCancelsDiscoveryAndStopsListening() {
        phone.grant(Phone.BLUETOOTH);
        js("addListener", "{\"eventName\":\"printerFound\"}");
        js("scanForPrinters", "{}");
        // stopScan resolves with null and cancels discovery.
        assertEquals("#3 stopScan resolved null", js("stopScan", "{}"));
        assertFalse(phone.adapter().isDiscovering());
        int from = phone.scripts();
        phone.found(phone.device("00:00:00:00:00:05", "MTP-II"));
        // A device found after the stop produces no event.
        assertEquals(List.of(), phone.answersSince(from));
    }

    @Test
    public void printBytesWritesToThePrinterTryingChannelOneWhenTheStandardConnectFails() {
        phone.grant(Phone.BLUETOOTH);
        // Two printers are set up with different flags, one for each way of connecting that the
        // test name gives.
        phone.printer("00:00:00:00:00:03", true);
        phone.printer("00:00:00:00:00:09", false);
        assertEquals("#1 printBytes resolved null",
                js("printBytes", "{\"address\":\"00:00:00:00:00:03\",\"bytesBase64\":\"G0BIaQo=\"}"));
        // The printer receives exactly the decoded bytes.
        assertArrayEquals(new byte[] {0x1b, 0x40, 'H', 'i', '\n'}, phone.printed("00:00:00:00:00:03"));
        assertEquals("#2 printBytes resolved null",
                js("printBytes", "{\"address\":\"00:00:00:00:00:09\",\"bytesBase64\":\"SGk=\"}"));
        // The second printer also receives the decoded bytes, so the call resolves the same
        // whichever way the connection was made.
        assertArrayEquals(new byte[] {'H', 'i'}, phone.printed("00:00:00:00:00:09"));
    }

    @Test
    public void printBytesRejections() {
        // A missing address or bytesBase64 is rejected while no permission is granted, so the
        // arguments are checked before the permission.
        assertTrue(js("printBytes", "{\"address\":\"00:00:00:00:00:03\"}")
                .endsWith("rejected INVALID_ARGUMENT \"address and bytesBase64 are required\""));
        assertTrue(js("printBytes", "{\"bytesBase64\":\"SGk=\"}").contains("rejected INVALID_ARGUMENT"));
        assertTrue(js("printBytes", "{\"address\":\"00:00:00:00:00:03\",\"bytesBase64\":\"SGk=\"}")
                .contains("rejected PERMISSION_DENIED"));
        phone.grant(Phone.BLUETOOTH);
        phone.printer("00:00:00:00:00:03", true);
        // Bad base64, an address that isn't a Bluetooth address and an address with no printer all
        // end as PRINT_FAILED; the last one names the address and the socket error.
        assertTrue(js("printBytes", "{\"address\":\"00:00:00:00:00:03\",\"bytesBase64\":\"not base64!\"}")
                .contains("rejected PRINT_FAILED"));
        assertTrue(js("printBytes", "{\"address\":\"printer\",\"bytesBase64\":\"SGk=\"}").contains("rejected PRINT_FAILED"));
        assertTrue(js("printBytes", "{\"address\":\"00:00:00:00:00:0A\",\"bytesBase64\":\"SGk=\"}").contains(
                "rejected PRINT_FAILED \"Couldn't connect to \"00:00:00:00:00:0A\" (socket closed)."));
        // None of these failures wrote anything to the printer at 00:00:00:00:00:03.
        assertArrayEquals(new byte[0], phone.printed("00:00:00:00:00:03"));
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        // openBluetoothSettings resolves at once and starts the system Bluetooth settings screen.
        assertEquals("#1 openBluetoothSettings resolved null", js("openBluetoothSettings", "{}"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, phone.startedActivity().getAction());
    }

    @Test
    public void destroyingTheActivityStopsARunningScan() {
        phone.grant(Phone.BLUETOOTH);
        js("scanForPrinters", "{}");
        // Closing the activity during a scan cancels discovery and leaves no receiver for
        // ACTION_FOUND.
        phone.close();
        assertFalse(phone.adapter().isDiscovering());
        assertFalse(shadowOf(phone.app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }
}
