/*
 * Drives the app under Robolectric the way a phone would: start() launches MainActivity, and each
 * action a caller takes (a plugin call, a permission answer, a broadcast, a notification tap,
 * passing time) ends in settle(). settle() runs the started services, drains every looper and
 * waits for non-daemon worker threads until nothing is left to do. The WebView shadow collects
 * every evaluated script in the static evaluated list, and answersSince turns those after an index
 * into readable lines. The static printers map is shared with the Bluetooth device shadow, which
 * writes socket bytes into each Printer's buffer. Sounds are read off the media player shadows,
 * and each raw clip is named by where its bytes lie in the resource apk.
 */
package com.quamerix.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import callbackend.CallBackendStub;

import com.getcapacitor.MessageHandler;
import com.quamerix.app.AlarmActivity;
import com.quamerix.app.AlarmForegroundService;
import com.quamerix.app.MainActivity;
import com.quamerix.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Host part (Robolectric as the phone): boots the app as the launcher does and plays the parts
 * around it — Android's (services, broadcasts, the permission dialog, Bluetooth, time), the web
 * page's (calls to the BtThermalPrinter plugin through the Capacitor bridge), the push sender's
 * (AlarmForegroundService's callers) and the waiter's (taps). PhoneSession prints what it shows.
 */
public final class Phone {

    /** A printer at an address: whether it answers the standard connect (channel 1 it always
     *  answers), and the bytes that reached it. */
    static final class Printer {
        /**
         * False means only a channel-1 socket connects; the device shadow closes the
         * service-record socket, so its connect() fails.
         */
        final boolean standard;
        /**
         * The device shadow's socket output stream writes here; printed() copies and then resets
         * it, so each look returns only the new bytes.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer(boolean standard) {
            this.standard = standard;
        }
    }

    /**
     * Permission names for Bluetooth scanning and connecting, in the form grant() and
     * answerPermissions() take.
     */
    public static final String[] BLUETOOTH = {
        "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
    /**
     * Every clip reports this length, so a clip that doesn't loop finishes after one second of
     * passed time, which is 20 steps of pass().
     */
    private static final int CLIP_MS = 1000;

    /**
     * Static because the WebView shadow appends to it, and a copy-on-write list because the plugin
     * can answer from its own thread; an index into it marks a "since" point for answersSince.
     */
    static final List<String> evaluated = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Bluetooth address; the device shadow looks up the printer here when the app creates
     * a socket.
     */
    static final Map<String, Printer> printers = new ConcurrentHashMap<>();
    // One for the JVM: CallAcknowledger reads the backend's address once.
    private static CallBackendStub backend;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    /**
     * Built from the first started-service intent in settle() and dropped once the service stops
     * itself, so null means no service is running.
     */
    private ServiceController<AlarmForegroundService> service;
    /**
     * The alarm activity opened from the full-screen intent; each openAlarmScreen() replaces it.
     */
    private ActivityController<AlarmActivity> screen;
    /**
     * Every media player the app creates, added by the shadow's create listener; sound() drops the
     * ones that reached END.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * A readable name for each data source the app can play, keyed the way the media player shadow
     * reports its source.
     */
    private final Map<DataSource, String> sounds = new LinkedHashMap<>();
    /**
     * Callback ids of addListener calls mapped to their event names; any later reply with such an
     * id is reported as an event, not as an answer.
     */
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    /**
     * The request last answered; the shadow keeps returning it, so permissionDialog() must hide
     * it.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Raised before each call, so the first call gets id "1" and no two calls on this phone share
     * an id.
     */
    private int callbackId;
    /**
     * Start ids given to startCommand, counting up from 1 over the phone's life.
     */
    private int startId;

    /**
     * The backend property, the cleared shared stores, the WebView package, Bluetooth and the
     * sound hooks are all set before MainActivity is built, so the activity finds them in place
     * from its first lifecycle call.
     */
    private Phone() throws IOException {
        // The stub and its system property are made once per JVM; later phones reuse the same
        // address.
        if (backend == null) {
            backend = new CallBackendStub(0);
            System.setProperty("quamerix.backend", "http://127.0.0.1:" + backend.port());
        }
        // Called for every phone, not only the first, so a stub that an earlier phone stopped
        // serves again.
        backend.start();
        // Scripts and printers left over from an earlier phone would otherwise show up in this
        // phone's answers and prints.
        evaluated.clear();
        printers.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        setBluetooth(true);
        hearSounds();
        // The package's launch intent, so MainActivity starts with the same intent the launcher
        // would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
    }

    /** The launcher starts the app. */
    public static Phone start() throws IOException {
        return new Phone();
    }

    public CallBackendStub backend() {
        return backend;
    }

    /* ---------------- The web page ---------------- */

    /** Posts a BtThermalPrinter call as the page's JavaScript does; returns what came back. */
    public List<String> js(String method, String options) {
        // With two earlier calls this one posts callbackId "3".
        String id = String.valueOf(++callbackId);
        // Stored before posting, so answersSince already labels the first reply with this id as an
        // event.
        if (method.equals("addListener")) listeners.put(id, json(options).optString("eventName"));
        // Scripts before this index belong to earlier calls, so only newer ones are searched for
        // this call's answer.
        int from = evaluated.size();
        // The same entry point the page's JavaScript uses: the bridge's JavaScript interface
        // registered as androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(main.get().getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        // The options are spliced in as raw text, so they must already be a JSON object; with no
        // options a caller passes "{}".
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"BtThermalPrinter\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // At most 30 seconds of wall time; an interrupted sleep also ends the loop.
        long deadline = System.currentTimeMillis() + 30000;
        // printBytes answers from its own thread, after up to two connect attempts.
        do {
            settle();
        } while (!answered(id, from) && System.currentTimeMillis() < deadline && sleep(20));
        return answersSince(from);
    }

    /**
     * A call counts as answered once a line "#id ..." appears, or at once for addListener (its
     * events may come much later), or while a permission dialog is open, because the call then
     * waits for the user.
     */
    private boolean answered(String id, int from) {
        if (listeners.containsKey(id) || permissionDialog() != null) return true;
        // The trailing space keeps id 3 from matching "#30 ...".
        for (String s : answersSince(from)) if (s.startsWith("#" + id + " ")) return true;
        return false;
    }

    /** The answers and events since the index-th script, a line each. */
    public List<String> answersSince(int from) {
        List<String> out = new ArrayList<>();
        for (String script : evaluated.subList(from, evaluated.size())) {
            // Only replies sent through the bridge are read; any other evaluated script is
            // skipped.
            if (!script.startsWith("window.Capacitor.fromNative(")) continue;
            // Takes the text between the first '(' and the last ')', so
            // "window.Capacitor.fromNative({...})" yields "{...}".
            JSONObject o = json(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            String id = o.optString("callbackId");
            // A callback id registered by addListener turns every reply with that id into an event
            // line.
            String event = listeners.get(id);
            if (event != null) {
                out.add("event " + event + " " + o.optJSONObject("data"));
            } else if (o.optBoolean("success")) {
                // Gives, for example, "#2 printBytes resolved {...}" with the reply's data object.
                out.add("#" + id + " " + o.optString("methodName") + " resolved " + o.optJSONObject("data"));
            } else {
                JSONObject error = o.optJSONObject("error");
                // A rejection line carries the error's code and its quoted message after the
                // method name.
                out.add("#" + id + " " + o.optString("methodName") + " rejected " + error.optString("code")
                        + " \"" + error.optString("message") + "\"");
            }
        }
        return out;
    }

    /**
     * Rethrows the checked JSONException as an unchecked one, so callers can parse inside loops
     * and expressions.
     */
    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + s, e);
        }
    }

    /**
     * The index the next evaluated script will take; PhoneSession keeps it as its mark for the
     * next report.
     */
    public int scripts() {
        return evaluated.size();
    }

    /* ---------------- Android ---------------- */

    /** The permission request on screen, if any. */
    public ShadowActivity.PermissionsRequest permissionDialog() {
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        // Compared by identity: only the exact request object answered before is hidden, and any
        // other request reads as an open dialog.
        return request == answered ? null : request;
    }

    /** Answers the permission dialog, granting the given permissions and denying the rest. */
    public List<String> answerPermissions(String... granted) {
        ShadowActivity.PermissionsRequest request = permissionDialog();
        // With no dialog open there is nothing to answer, and the result is empty.
        if (request == null) return new ArrayList<>();
        // Grants the permissions in the app as well, so later permission checks agree with the
        // dialog's answer.
        shadowOf(app).grantPermissions(granted);
        Set<String> yes = new HashSet<>(List.of(granted));
        // One result per requested permission, in the request's order; with SCAN and CONNECT
        // requested and only CONNECT granted, the results are DENIED, GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = yes.contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        int from = evaluated.size();
        // Marked before the result is dispatched, so a request made while the activity handles
        // this answer counts as a new dialog.
        answered = request;
        // Back the way the system dialog answers, so the activity takes the next request too.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(main.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, result);
        // Waits up to 5 seconds for the first new answer of any kind; unlike js(), it doesn't look
        // for a particular callback id.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            settle();
        } while (answersSince(from).isEmpty() && System.currentTimeMillis() < deadline && sleep(20));
        return answersSince(from);
    }

    public void grant(String... permissions) {
        // Grants without any dialog, for example before a call, so that the app finds the
        // permissions already held.
        shadowOf(app).grantPermissions(permissions);
    }

    public BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    public void setBluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
    }

    /**
     * A device the shadow creates at this address with a display name; HostShadows.Device then
     * backs its sockets.
     */
    public BluetoothDevice device(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    public void pair(BluetoothDevice... devices) {
        // Adds to the bonded set rather than replacing it, so pairing one device keeps the others
        // paired.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
        bonded.addAll(List.of(devices));
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    /** A printer switched on at the address, answering the standard connect or only channel 1. */
    public void printer(String address, boolean standard) {
        // Replaces any printer already at the address, together with the bytes it had received.
        printers.put(address, new Printer(standard));
    }

    /** The bytes that reached the printer at the address since the last look. */
    public byte[] printed(String address) {
        Printer p = printers.get(address);
        // An address with no printer yields an empty array rather than null.
        if (p == null) return new byte[0];
        byte[] out = p.received.toByteArray();
        // The buffer is reset after the copy, so the next look returns only bytes written since
        // this one.
        p.received.reset();
        return out;
    }

    public void found(BluetoothDevice device) {
        // The broadcast the Bluetooth stack sends for a device found in discovery; settle()
        // delivers it to the app's receivers.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        settle();
    }

    public void discoveryFinished() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settle();
    }

    /** The activity that the app started last, if any (e.g. the Bluetooth settings). */
    public Intent startedActivity() {
        // Pops the shadow's queue of started activities, so each one is returned once and null
        // follows when the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets time pass on the phone, in steps, so clips finish and the next ones start. */
    public void pass(Duration time, Runnable eachStep) {
        // Runs in 50 ms steps, rounding the time up: 120 ms runs three steps, starting at 0, 50
        // and 100.
        for (long ms = 0; ms < time.toMillis(); ms += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
            // Runs after settle(), so the callback sees the state at the end of each step.
            eachStep.run();
        }
    }

    /** Runs what the app started and posted, and waits for its worker threads, until all is still. */
    public void settle() {
        // At most 100 rounds, so work that keeps rescheduling itself can't hang the session; a
        // round that finds nothing to do returns at once.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            Intent started;
            // Robolectric only queues started services, so each queued intent is delivered here
            // with the next start id.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // The first intent creates the service; later intents go to the same instance.
                if (service == null) service = Robolectric.buildService(AlarmForegroundService.class, started).create();
                else service.withIntent(started);
                service.startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // idle() also waits out a message that the plugin thread is running now.
                busy |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
            // A service that stopped itself is destroyed, and the next intent that starts it
            // creates a fresh one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                busy = true;
            }
            // Live non-daemon threads with the default "Thread-" name count as app work in
            // progress; each one adds a 20 ms wait and forces another round.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Thread-") && !t.isDaemon() && t.isAlive()) {
                    busy = true;
                    sleep(20);
                }
            }
            if (!busy) return;
        }
    }

    public boolean serviceRunning() {
        return service != null;
    }

    /* ---------------- Sound and vibration ---------------- */

    private void hearSounds() {
        // Each clip is told by where it lies in the resource apk (raw files are stored whole).
        Map<Long, String> clips = new TreeMap<>();
        // Robolectric's test config names the resource apk from which the app's resources are
        // read.
        try (InputStream apk = getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            java.util.Properties config = new java.util.Properties();
            config.load(apk);
            // The whole apk is held in memory so each clip's bytes can be searched for in it.
            byte[] all = java.nio.file.Files.readAllBytes(java.nio.file.Path.of(config.getProperty("android_resource_apk")));
            // Each field of R.raw is one clip, and the field's name becomes its label.
            for (Field f : R.raw.class.getFields()) {
                byte[] clip;
                try (InputStream in = app.getResources().openRawResource(f.getInt(null))) {
                    clip = in.readAllBytes();
                }
                // Keyed by the offset where the clip's bytes start; a clip found at byte 52000 is
                // stored under 52000, and one not found is stored under -1.
                clips.put((long) indexOf(all, clip), f.getName());
                // A clip set by resource path reports this source, which gets the same label.
                sounds.put(DataSource.toDataSource("raw/" + f.getName()), f.getName());
            }
        } catch (Exception e) {
            throw new IllegalStateException("can't read the app's clips", e);
        }
        // A clip opened through a file descriptor is known only by its offset; this turns it back
        // into "raw/name" (or "raw/?" for an unknown offset), matching the keys put in sounds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw/" + clips.getOrDefault(offset, "?"));
        sounds.put(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                "default alarm sound");
        sounds.put(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                "default notification sound");
        // Every source reports CLIP_MS as its length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Finds the first offset at which part occurs whole in all, or -1 if it never does; an empty
     * part matches at 0.
     */
    private static int indexOf(byte[] all, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= all.length; i++) {
            for (int j = 0; j < part.length; j++) if (all[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The clips playing now ("" when silent); a looping clip is marked so. */
    public String sound() {
        StringBuilder sb = new StringBuilder();
        for (MediaPlayer p : players) {
            ShadowMediaPlayer s = shadowOf(p);
            // Only players in the STARTED state count as playing; prepared, paused and finished
            // ones are skipped.
            if (s.getState() != ShadowMediaPlayer.State.STARTED) continue;
            if (sb.length() > 0) sb.append(", ");
            // A source with no label prints as "?"; two clips print as, for example, "clip
            // (looping), default alarm sound".
            sb.append(sounds.getOrDefault(s.getDataSource(), "?")).append(p.isLooping() ? " (looping)" : "");
        }
        // Ended players are pruned after the text is built, so the list stops growing as clips
        // come and go.
        players.removeIf(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
        return sb.toString();
    }

    public boolean vibrating() {
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating();
    }

    /* ---------------- Notifications and the waiter ---------------- */

    /** Posted notifications by id: channel, title, text and action titles. */
    public Map<Integer, String> notifications() {
        // Sorted by id, so reports and taps see the notifications in a fixed order.
        Map<Integer, String> out = new TreeMap<>();
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // The line reads [channel] "title", then / "text" if there is text, then one [action]
            // per action.
            StringBuilder sb = new StringBuilder("[" + n.getChannelId() + "] \""
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (text != null) sb.append(" / \"").append(text).append('"');
            if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append(']');
            out.put(sbn.getId(), sb.toString());
        }
        return out;
    }

    public Notification notification(int id) {
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    /** Taps the action with this title on the notification with this id; false when it has none. */
    public boolean tap(int id, String action) throws PendingIntent.CanceledException {
        Notification n = notification(id);
        if (n == null || n.actions == null) return false;
        for (Notification.Action a : n.actions) {
            if (a.title.toString().equals(action)) {
                // Sends the action's PendingIntent as a tap does; settle() then runs whatever it
                // started.
                a.actionIntent.send();
                settle();
                return true;
            }
        }
        return false;
    }

    /** Opens the alarm screen through the call notification's full-screen intent. */
    public boolean openAlarmScreen() {
        Notification n = notification(4001);
        // Without that notification or its full-screen intent, no screen is opened.
        if (n == null || n.fullScreenIntent == null) return false;
        // The saved intent inside the full-screen PendingIntent starts AlarmActivity directly, as
        // showing the screen would.
        Intent intent = shadowOf(n.fullScreenIntent).getSavedIntent();
        // An earlier screen is torn down first, so only one AlarmActivity is alive at a time.
        if (screen != null) screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        return true;
    }

    /** The alarm screen's text and button, or null while it isn't shown. */
    public String alarmScreen() {
        if (screen == null) return null;
        StringBuilder sb = new StringBuilder();
        describe(screen.get().findViewById(android.R.id.content), sb);
        return sb.toString();
    }

    /**
     * Walks the view tree depth first and checks for Button before TextView, because a Button is
     * also a TextView; a title and a disabled button give "Title" [OK (disabled)].
     */
    private static void describe(View v, StringBuilder sb) {
        if (v instanceof Button) {
            sb.append(" [").append(((Button) v).getText()).append(v.isEnabled() ? "" : " (disabled)").append(']');
        } else if (v instanceof TextView) {
            // Newlines become " | ", so the screen's text stays on one report line.
            sb.append('"').append(((TextView) v).getText().toString().replace("\n", " | ")).append('"');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    public boolean pressAlarmScreenButton() {
        if (screen == null) return false;
        // Only the first Button in depth-first order is considered, and it is pressed only while
        // enabled.
        Button b = find(screen.get().findViewById(android.R.id.content));
        if (b == null || !b.isEnabled()) return false;
        b.performClick();
        settle();
        return true;
    }

    private static Button find(View v) {
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    /** The waiter closes the app: its activities are destroyed. */
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        screen = null;
        // Tears the main activity down through its lifecycle; settle() then runs whatever the
        // teardown posted or started.
        main.pause().stop().destroy();
        settle();
    }

    /** The push sender's ACTION_STOP intent. */
    public void stopAlarms() {
        // Sent through startForegroundService, so settle() picks up the intent like any other
        // started service.
        app.startForegroundService(new Intent(app, AlarmForegroundService.class)
                .setAction(AlarmForegroundService.ACTION_STOP));
        settle();
    }

    /** Ends what a test left running, so the next one starts from a quiet phone. */
    public void shutdown() {
        // The stop intent runs first so the service can end its own alarms; anything still running
        // is then destroyed.
        stopAlarms();
        if (service != null) service.destroy();
        service = null;
    }

    /**
     * Returns false when interrupted, after restoring the interrupt flag; the polling loops that
     * call it in their conditions then stop.
     */
    private static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
