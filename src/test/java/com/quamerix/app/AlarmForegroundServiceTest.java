/*
 * Drives AlarmForegroundService through its static entry points (startCall, startOrder,
 * callResolved) on a Robolectric phone started afresh for each test, then checks the posted
 * notifications, the clip playing, vibration and whether the service still runs. Each test follows
 * the same order: start something, call phone.settle() so the queued work runs, then assert.
 * heard() advances simulated time and records which clips start in that window. These tests read
 * the call notification under id 4001, call updates under 4004 and order notifications from id
 * 5000 up, and last() relies on that range. The final test checks the naming rules of
 * CallAcknowledger.displayTable and CallInfo.label directly.
 */
package com.quamerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.quamerix.app.host.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Waiter calls and order alerts, as the app's outside callers start them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmForegroundServiceTest {

    /**
     * A new phone for every test; end() shuts it down after each one.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void end() {
        phone.shutdown();
    }

    /**
     * Text of the notification posted under that id, or null when none is posted, which the
     * assertNull checks rely on.
     */
    private String note(int id) {
        return phone.notifications().get(id);
    }

    /** The clips heard over the time, each once per start. */
    private List<String> heard(long ms) {
        // A clip is recorded when the sound changes to a non-empty value, so a looping clip is
        // listed once, while the same clip coming back after another clip or after silence is
        // listed again.
        List<String> heard = new ArrayList<>();
        // A one-element array because the lambda passed to pass can only capture effectively final
        // locals.
        String[] last = {phone.sound()};
        // The clip already playing when the window opens counts as the first entry.
        if (!last[0].isEmpty()) heard.add(last[0]);
        phone.pass(Duration.ofMillis(ms), () -> {
            String now = phone.sound();
            if (!now.isEmpty() && !now.equals(last[0])) heard.add(now);
            last[0] = now;
        });
        return heard;
    }

    @Test
    public void aCallRingsZoneThenTableClipAndNotifiesWithAcknowledgeAndTheAlarmScreen() {
        // The zone arrives padded with spaces and shows up trimmed in the title as "Table 7 ·
        // Indoor".
        AlarmForegroundService.startCall(phone.app, "7", "c1", "tok", " Indoor ");
        phone.settle();
        assertEquals("[waiter_calls_alarm] \"Table 7 · Indoor is calling\" / \"Acknowledge stops the alarm for everyone\""
                + " [Acknowledge]", note(4001));
        Notification n = phone.notification(4001);
        // The full-screen intent must open AlarmActivity, the alarm screen.
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(phone.vibrating());
        assertTrue(phone.serviceRunning());
        // Over 4.5 s the zone clip and the table clip alternate, and the pair plays twice.
        assertEquals(List.of("zone_indoor", "table_7", "zone_indoor", "table_7"), heard(4500));
    }

    @Test
    public void aTableNameRingsTheGenericClipAndTheNewestCallRings() {
        // A sixth argument, the name " Bar ", replaces the table label in the title, and a table
        // that isn't a plain number rings the generic clip.
        AlarmForegroundService.startCall(phone.app, "B-3", "c1", "tok", null, " Bar ");
        phone.settle();
        assertEquals("generic_call (looping)", phone.sound());
        assertTrue(note(4001).startsWith("[waiter_calls_alarm] \"Bar is calling\""));
        AlarmForegroundService.startCall(phone.app, "B-3", "c2", "tok");
        phone.settle();
        // There is no table_b_3 clip.
        assertEquals("generic_call (looping)", phone.sound());
        AlarmForegroundService.startCall(phone.app, "12", "c3", "tok");
        phone.settle();
        assertEquals("table_12 (looping)", phone.sound());
        // With three calls ringing, the title counts them and names the newest one, which also
        // picks the clip: table_12.
        assertTrue(note(4001).startsWith("[waiter_calls_alarm] \"3 tables are calling\" / \"Newest: Table 12 "));
        // Re-sent, c1 is the newest again.
        AlarmForegroundService.startCall(phone.app, "B-3", "c1", "tok", null, "Bar");
        phone.settle();
        assertEquals("generic_call (looping)", phone.sound());
        // currentCalls keeps arrival order with the oldest first, and a re-sent id moves to the
        // end instead of appearing twice.
        assertEquals("[c2, c3, c1]", ids());
    }

    /**
     * Call ids of currentCalls in list order, joined into one string so the order can be compared.
     */
    private String ids() {
        List<String> ids = new ArrayList<>();
        for (AlarmForegroundService.CallInfo c : AlarmForegroundService.currentCalls()) ids.add(c.callId);
        return ids.toString();
    }

    @Test
    public void ordersAreNotifiedAndAnnouncedRepeatTimesKeptToOneToSeven() {
        // The last argument is the repeat count; 2 plays the order_updated clip twice.
        AlarmForegroundService.startOrder(phone.app, "order_updated", "t", "Table 4: 3 items", 2);
        phone.settle();
        assertEquals("[order_alerts] \"Order updated\" / \"Table 4: 3 items\"", last(phone.notifications()));
        assertEquals("order_updated", phone.sound());
        // A second order_updated while the first is still queued adds no second round, and its
        // blank body would fall back to default text.
        AlarmForegroundService.startOrder(phone.app, "order_updated", "t", "", 5);
        // A repeat count of 10 is cut to 7, and a null body gives "Open the app to see it".
        AlarmForegroundService.startOrder(phone.app, "order_cancelled", "t", null, 10);
        phone.settle();
        assertEquals("[order_alerts] \"Order cancelled\" / \"Open the app to see it\"", last(phone.notifications()));
        // A queued type isn't queued again: updated twice, then cancelled seven times, a second each.
        assertEquals(List.of("order_updated", "order_cancelled"), heard(8900));
        assertEquals("order_cancelled", phone.sound());
        // Two plays plus seven plays at about a second each end near 9 s, so the clip is still on
        // at 8.9 s and gone 200 ms later, and the service stops with nothing left in the queue.
        phone.pass(Duration.ofMillis(200), () -> {});
        assertEquals("", phone.sound());
        assertFalse(phone.serviceRunning());
        // An unknown type gets the "New order" title and the order_incoming clip, and a count of 0
        // is raised to one play.
        AlarmForegroundService.startOrder(phone.app, "other", "t", "b", 0);
        phone.settle();
        assertTrue(last(phone.notifications()).startsWith("[order_alerts] \"New order\""));
        assertEquals(List.of("order_incoming"), heard(1500));
        assertFalse(phone.serviceRunning());
    }

    private static String last(Map<Integer, String> notes) {
        // Keeps the highest id from 5000 up, the newest order notification here; with none, max
        // stays 0 and get returns null.
        int max = 0;
        for (int id : notes.keySet()) if (id >= 5000 && id > max) max = id;
        return notes.get(max);
    }

    @Test
    public void ordersWaitWhileACallRingsAndResumeAfterTheLastCall() {
        AlarmForegroundService.startOrder(phone.app, "order_incoming", "t", "b", 1);
        phone.settle();
        assertEquals("order_incoming", phone.sound());
        // The call cuts off order_incoming, and the order_updated started meanwhile waits behind
        // the call.
        AlarmForegroundService.startCall(phone.app, "3", "c1", "tok");
        AlarmForegroundService.startOrder(phone.app, "order_updated", "t", "b", 1);
        phone.settle();
        assertEquals("table_3 (looping)", phone.sound());
        // For 3 s only the looping table clip is heard, so no order clip plays while the call
        // rings.
        assertEquals(List.of("table_3 (looping)"), heard(3000));
        AlarmForegroundService.callResolved(phone.app, "c1", "3", null, false);
        phone.settle();
        // The interrupted order comes back first, then the one that waited.
        assertEquals(List.of("order_incoming", "order_updated"), heard(2500));
        // Vibration belongs to the call, and the service stops once both orders have played.
        assertFalse(phone.vibrating());
        assertFalse(phone.serviceRunning());
    }

    @Test
    public void callResolvedTellsWhoHandlesItAndPostsNothingForAnUnknownOrRepeatedId() {
        AlarmForegroundService.startCall(phone.app, "3", "c1", "tok");
        AlarmForegroundService.startCall(phone.app, "4", "c2", "tok");
        AlarmForegroundService.startCall(phone.app, "", "c3", "tok");
        phone.settle();
        // The name says who handles it, and the table text " 3 " is trimmed and prefixed as "Table
        // 3".
        AlarmForegroundService.callResolved(phone.app, "c1", " 3 ", "Maria", false);
        assertEquals("[call_updates] \"Maria is handling Table 3\"", note(4004));
        // With the flag true the update says the call went unanswered, and "Table 4" already names
        // a table, so it isn't prefixed again.
        AlarmForegroundService.callResolved(phone.app, "c2", "Table 4", "", true);
        assertEquals("[call_updates] \"Table 4's call went unanswered\"", note(4004));
        phone.settle();
        // c3 still rings after two calls are resolved, so vibration goes on.
        assertTrue(phone.vibrating());
        // An empty table and a null name give the generic text, which lastMessage also returns for
        // the alarm screen.
        AlarmForegroundService.callResolved(phone.app, "c3", null, null, false);
        assertEquals("[call_updates] \"The table was handled\"", note(4004));
        assertEquals("The table was handled", AlarmForegroundService.lastMessage());
        phone.settle();
        // Resolving the last call removes the call notification and ends sound and vibration.
        assertNull(note(4001));
        assertEquals("", phone.sound());
        assertFalse(phone.vibrating());

        AlarmForegroundService.startCall(phone.app, "5", "c4", "tok");
        phone.settle();
        phone.shutdown();
        // Clears the earlier update, so the assertNull below shows that neither call posts a new
        // one: c1 was already resolved and c9 never started.
        phone.app.getSystemService(NotificationManager.class).cancel(4004);
        AlarmForegroundService.callResolved(phone.app, "c1", "3", "Ana", false);
        AlarmForegroundService.callResolved(phone.app, "c9", "9", "Ana", false);
        assertNull(note(4004));
    }

    @Test
    public void stopClearsCallsAndOrdersAndEndsSoundVibrationAndService() {
        AlarmForegroundService.startOrder(phone.app, "order_incoming", "t", "b", 3);
        AlarmForegroundService.startCall(phone.app, "3", "c1", "tok");
        phone.settle();
        // One stop clears a ringing call and a pending order together.
        phone.stopAlarms();
        assertEquals("", phone.sound());
        assertFalse(phone.vibrating());
        assertFalse(phone.serviceRunning());
        assertNull(note(4001));
        assertTrue(AlarmForegroundService.currentCalls().isEmpty());
        // Nothing is heard for 2 s afterwards, so the order doesn't resume once the call is gone.
        assertEquals(List.of(), heard(2000));
    }

    @Test
    public void tablesAndCallsAreNamedForPeople() {
        // displayTable gives "the call" for null or blank text, only trims text that already says
        // "table", and turns a bare number into "Table N".
        assertEquals("the call", CallAcknowledger.displayTable(null));
        assertEquals("the call", CallAcknowledger.displayTable(""));
        assertEquals("the call", CallAcknowledger.displayTable("  "));
        assertEquals("table 3", CallAcknowledger.displayTable(" table 3 "));
        assertEquals("Table 3", CallAcknowledger.displayTable("3"));
        // The zone is title-cased after the table, a zone such as "cellar" is left out, and a
        // non-blank last argument replaces the whole label.
        assertEquals("Table 3 · Rooftop", new AlarmForegroundService.CallInfo("c", "3", null, "ROOFTOP ", "").label());
        assertEquals("Table 3", new AlarmForegroundService.CallInfo("c", "3", null, "cellar", null).label());
        assertEquals("Patio", new AlarmForegroundService.CallInfo("c", "3", null, "outdoor", " Patio ").label());
    }
}
