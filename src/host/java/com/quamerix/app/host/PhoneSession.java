/*
 * Runs a session file against a Phone: each line that isn't blank and doesn't start with '#' is
 * split into words and options, carried out as one command, and followed by a report. report()
 * keeps the last reported state of scripts, notifications, sound, vibration, the service,
 * discovery, the alarm screen and the permission dialog in fields, so it prints only what changed
 * since the previous report. The file comes from the "session" system property, with a default
 * path. A failing command prints its error, and the session goes on with the next line.
 */
package com.quamerix.app.host;

import android.content.Intent;

import com.quamerix.app.AlarmForegroundService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: boots the app on a Robolectric phone, with the call backend stub on 127.0.0.1, then
 * runs a session file, one command a line, and prints after each line what the phone shows.
 * Run it with the README's start command; the commands are listed there.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSession {

    /**
     * A word is a quoted string, with an optional key= in front, or any run of non-space
     * characters; name="Table 4" gives group 1 "name=" and group 2 "Table 4".
     */
    private static final Pattern WORD = Pattern.compile("(\\w+=)?\"([^\"]*)\"|\\S+");

    private Phone phone;
    /**
     * Index into the phone's evaluated scripts; the report reads answers only from this point on.
     */
    private int seenScripts;
    private Map<Integer, String> seenNotes = new HashMap<>();
    private String seenSound = "";
    private boolean seenVibrating;
    private boolean seenService;
    private boolean seenDiscovering;
    private String seenScreen;
    /**
     * Kept as an Object only for an identity comparison with the open permission request.
     */
    private Object seenDialog;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("session", "examples/every-job.session");
        phone = Phone.start();
        System.out.println("phone: MainActivity started, BtThermalPrinter "
                + (phone.main.get().getBridge().getPlugin("BtThermalPrinter") != null ? "registered" : "MISSING")
                + "; call backend stub on 127.0.0.1:" + phone.backend().port());
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with '#' are skipped without a report.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Errors are caught, so the report below still runs and the next line is still read.
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            report("  ");
        }
    }

    private void command(String line) throws Exception {
        List<String> w = new ArrayList<>();
        Map<String, String> opt = new HashMap<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            // For a quoted word, group 2 is its text without the quotes.
            String word = m.group(2) != null ? m.group(2) : m.group();
            // key="value" becomes an option named key, with the trailing '=' cut off.
            if (m.group(1) != null) opt.put(m.group(1).substring(0, m.group(1).length() - 1), word);
            else if (word.contains("=") && !word.startsWith("{")) opt.put(word.split("=", 2)[0], word.split("=", 2)[1]);
            else w.add(word);
        }
        String c = w.get(0);
        switch (c) {
            case "js":
                // The options are everything from the raw line's first '{', so JSON containing
                // spaces survives the word split; a line without '{' posts {}.
                phone.js(w.get(1), line.contains("{") ? line.substring(line.indexOf('{')) : "{}");
                break;
            case "dialog": {
                List<String> granted = new ArrayList<>();
                // "dialog grant" alone grants every requested permission, "dialog grant X Y"
                // grants android.permission.X and android.permission.Y, and any other second word
                // denies them all.
                if (w.get(1).equals("grant") && w.size() == 2) {
                    granted.addAll(List.of(phone.permissionDialog().requestedPermissions));
                } else if (w.get(1).equals("grant")) {
                    for (String p : w.subList(2, w.size())) granted.add("android.permission." + p);
                }
                phone.answerPermissions(granted.toArray(new String[0]));
                break;
            }
            case "bluetooth":
                phone.setBluetooth(w.get(1).equals("on"));
                break;
            case "paired":
                phone.pair(phone.device(w.get(1), w.get(2)));
                break;
            case "found":
                phone.found(phone.device(w.get(1), w.get(2)));
                break;
            case "discovery-finished":
                phone.discoveryFinished();
                break;
            case "printer":
                // The printer answers the standard connect unless the word channel1 appears
                // anywhere on the line.
                phone.printer(w.get(1), !w.contains("channel1"));
                break;
            case "call":
                // The backend knows the call's token; backend-token= gives it another than the alert's.
                if (opt.containsKey("token")) phone.backend().register(w.get(1), opt.getOrDefault("backend-token", opt.get("token")));
                AlarmForegroundService.startCall(phone.app, w.get(2), w.get(1), opt.get("token"),
                        opt.get("zone"), opt.get("name"));
                break;
            case "order":
                AlarmForegroundService.startOrder(phone.app, w.get(1), w.get(2), w.get(3),
                        w.size() > 4 ? Integer.parseInt(w.get(4)) : 1);
                break;
            case "resolved":
                AlarmForegroundService.callResolved(phone.app, w.get(1), w.get(2), opt.get("handler"),
                        w.contains("expired"));
                break;
            case "stop":
                phone.stopAlarms();
                break;
            case "backend":
                if (w.get(1).equals("stop")) phone.backend().stop();
                else phone.backend().start();
                break;
            case "tap":
                tap(w.get(1));
                break;
            case "screen":
                if (!phone.openAlarmScreen()) System.out.println("  no call notification to open");
                break;
            case "screen-button":
                if (!phone.pressAlarmScreenButton()) System.out.println("  the screen's button can't be pressed");
                break;
            case "wait": {
                // An array so the lambda can update it; each step adds 50 ms, as pass() does, so
                // "wait 120" reports at +0.05s, +0.10s and +0.15s.
                long[] t = {0};
                phone.pass(Duration.ofMillis(Long.parseLong(w.get(1))), () -> {
                    t[0] += 50;
                    report(String.format("  +%.2fs ", t[0] / 1000.0));
                });
                break;
            }
            case "close":
                phone.close();
                System.out.println("  app closed (MainActivity destroyed)");
                break;
            default:
                System.out.println("  unknown command: " + c);
        }
        // Settles after every command, including one that doesn't settle itself, before the report
        // runs.
        phone.settle();
    }

    private void tap(String action) throws Exception {
        // Notifications come sorted by id, so the lowest id that shows the action in brackets gets
        // the tap.
        for (Map.Entry<Integer, String> n : phone.notifications().entrySet()) {
            if (n.getValue().contains("[" + action + "]")) {
                phone.tap(n.getKey(), action);
                return;
            }
        }
        System.out.println("  no notification has the action " + action);
    }

    /** Prints what changed on the phone since the last report. */
    private void report(String prefix) {
        List<String> answers = phone.answersSince(seenScripts);
        // Moves the mark to the end, so the next report starts after the scripts just printed.
        seenScripts = phone.scripts();
        for (String a : answers) System.out.println(prefix + "js: " + a);
        Map<Integer, String> notes = phone.notifications();
        for (Map.Entry<Integer, String> n : notes.entrySet()) {
            String before = seenNotes.get(n.getKey());
            if (before == null) System.out.println(prefix + "notification posted #" + n.getKey() + " " + n.getValue());
            else if (!before.equals(n.getValue())) System.out.println(prefix + "notification updated #" + n.getKey() + " " + n.getValue());
        }
        // An id seen last time but absent now was cancelled.
        for (Integer id : seenNotes.keySet()) {
            if (!notes.containsKey(id)) System.out.println(prefix + "notification cancelled #" + id);
        }
        seenNotes = notes;
        // sound() also drops players that ended, so it is called once per report.
        String sound = phone.sound();
        if (!sound.equals(seenSound)) System.out.println(prefix + "sound: " + (sound.isEmpty() ? "silent" : sound));
        seenSound = sound;
        if (phone.vibrating() != seenVibrating) System.out.println(prefix + "vibration " + (phone.vibrating() ? "on" : "off"));
        seenVibrating = phone.vibrating();
        if (phone.serviceRunning() != seenService) {
            System.out.println(prefix + "service " + (phone.serviceRunning() ? "running" : "stopped"));
        }
        seenService = phone.serviceRunning();
        if (phone.adapter().isDiscovering() != seenDiscovering) {
            System.out.println(prefix + "discovery " + (phone.adapter().isDiscovering() ? "running" : "stopped"));
        }
        seenDiscovering = phone.adapter().isDiscovering();
        String screen = phone.alarmScreen();
        // Printed only while a screen exists and its text changed; once the screen is gone nothing
        // prints, and seenScreen becomes null.
        if (screen != null && !screen.equals(seenScreen)) System.out.println(prefix + "alarm screen: " + screen);
        seenScreen = screen;
        for (String address : Phone.printers.keySet()) {
            // printed() resets each buffer, so every byte is reported once.
            byte[] bytes = phone.printed(address);
            if (bytes.length == 0) continue;
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) hex.append(String.format("%02x ", b));
            System.out.println(prefix + "printer " + address + " received " + bytes.length + " bytes: " + hex
                    + "| " + new String(bytes, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]", "."));
        }
        // Drains the backend's log, so each exchange prints once.
        for (String exchange : phone.backend().drainLog()) System.out.println(prefix + "backend: " + exchange);
        Intent started;
        // Drains every queued started activity, so each prints once.
        while ((started = phone.startedActivity()) != null) {
            System.out.println(prefix + "activity started: " + started.getAction());
        }
        // Prints once for each new dialog; seenDialog holds the request object, and the comparison
        // is by identity.
        if (phone.permissionDialog() != null && phone.permissionDialog() != seenDialog) {
            System.out.println(prefix + "permission dialog open: "
                    + String.join(", ", phone.permissionDialog().requestedPermissions));
        }
        seenDialog = phone.permissionDialog();
    }
}
