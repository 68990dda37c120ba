/*
 * Acknowledges waiter calls against a local test backend, by tapping notification actions or the
 * alarm screen's button, and checks what is posted to the server and what the phone shows
 * afterwards. call() registers the token with the backend, starts the call and settles, so the
 * backend knows the token before any tap. Each test starts with an empty backend log, and after
 * each test the backend is started again because some tests stop it.
 */
package com.quamerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quamerix.app.host.Phone;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Acknowledging a call from its notification and from the alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class CallAcknowledgerTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        // Empties the log, so that drainLog in each test lists only that test's requests.
        phone.backend().drainLog();
    }

    @After
    public void end() throws Exception {
        phone.shutdown();
        phone.backend().start();
    }

    private void call(String id, String table, String token) {
        // A null token registers nothing, and the call then has no alert token to send.
        if (token != null) phone.backend().register(id, token);
        AlarmForegroundService.startCall(phone.app, table, id, token, "indoor");
        phone.settle();
    }

    /** The one "couldn't acknowledge" notice. */
    private String notice() {
        // Returns the first notification with an id from 4100 to 4899, where these tests find the
        // failure notice, or null if there is none.
        for (Map.Entry<Integer, String> n : phone.notifications().entrySet()) {
            if (n.getKey() >= 4100 && n.getKey() < 4900) return n.getValue();
        }
        return null;
    }

    @Test
    public void acknowledgeStopsTheAlarmAtOnceThenPostsEachCallsOwnToken() throws Exception {
        call("c1", "3", "tok-1");
        call("c2", "4", "tok-2");
        // The tap acknowledges the newest call, c2, with its own token, and 4001 then shows c1.
        assertTrue(phone.tap(4001, "Acknowledge"));
        assertEquals(List.of("POST /calls/c2/acknowledge-with-token {\"token\":\"tok-2\"} -> 200 acknowledged"),
                phone.backend().drainLog());
        assertEquals("[waiter_calls_alarm] \"Table 3 · Indoor is calling\" / \"Acknowledge stops the alarm for everyone\""
                + " [Acknowledge]", phone.notifications().get(4001));
        assertTrue(phone.tap(4001, "Acknowledge"));
        assertEquals(List.of("POST /calls/c1/acknowledge-with-token {\"token\":\"tok-1\"} -> 200 acknowledged"),
                phone.backend().drainLog());
        // After the last acknowledgement the message is "You're on it", and the notifications,
        // sound, vibration and service are all gone.
        assertEquals("You're on it", AlarmForegroundService.lastMessage());
        assertTrue(phone.notifications().isEmpty());
        assertEquals("", phone.sound());
        assertFalse(phone.vibrating());
        assertFalse(phone.serviceRunning());
    }

    @Test
    public void aRefusedOrTokenlessAcknowledgementTellsTheWaiterToOpenTheApp() throws Exception {
        // The call carries tok-x while the backend expects tok-3, so the server answers 403 and
        // the notice asks the waiter to open the app, with no Retry.
        call("c3", "5", "tok-x");
        phone.backend().register("c3", "tok-3");
        phone.tap(4001, "Acknowledge");
        assertEquals("[order_alerts] \"Couldn't acknowledge Table 5\" / \"Open the app to acknowledge it (error 403)\"",
                notice());
        // A refused post is not sent again: only one request is logged.
        assertEquals(1, phone.backend().drainLog().size());
        phone.app.getSystemService(android.app.NotificationManager.class).cancelAll();

        call("c4", "9", null);
        // Without a token nothing is posted, yet the call still leaves notification 4001.
        phone.tap(4001, "Acknowledge");
        assertEquals("[order_alerts] \"Couldn't acknowledge Table 9\" / \"Open the app to acknowledge it (no alert token)\"",
                notice());
        assertEquals(List.of(), phone.backend().drainLog());
        assertNull(phone.notifications().get(4001));
    }

    @Test
    public void noConnectionIsRetriedOnceThenOffersRetryThatAcknowledgesAgain() throws Exception {
        call("c5", "2", "tok-5");
        phone.backend().stop();
        long before = System.currentTimeMillis();
        phone.tap(4001, "Acknowledge");
        // With the backend stopped, the tap takes at least 1.5 s, which covers the one retry
        // before the notice offers Retry.
        assertTrue(System.currentTimeMillis() - before >= 1500);
        assertEquals("[order_alerts] \"Couldn't acknowledge Table 2\" / \"No connection — the call is still waiting\" [Retry]",
                notice());
        phone.backend().start();
        // Taps Retry wherever it is offered; after a successful post the notice is removed.
        for (int id : phone.notifications().keySet()) phone.tap(id, "Retry");
        assertEquals(List.of("POST /calls/c5/acknowledge-with-token {\"token\":\"tok-5\"} -> 200 acknowledged"),
                phone.backend().drainLog());
        assertNull(notice());
    }

    @Test
    public void aServerErrorIsRetriedOnceThenOffersRetry() throws Exception {
        call("c6", "6", "tok-6");
        phone.backend().stop();
        AtomicInteger posts = new AtomicInteger();
        // A server on the backend's port answers every request with 503.
        HttpServer failing = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), phone.backend().port()), 0);
        failing.createContext("/", ex -> {
            posts.incrementAndGet();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        failing.start();
        try {
            phone.tap(4001, "Acknowledge");
        } finally {
            // Stopped in finally so the port is free when end() starts the backend again.
            failing.stop(0);
        }
        // Two posts: the first attempt and one retry, then the notice with Retry.
        assertEquals(2, posts.get());
        assertEquals("[order_alerts] \"Couldn't acknowledge Table 6\" / \"The server didn't answer (error 503) — the call is"
                + " still waiting\" [Retry]", notice());
    }

    @Test
    public void theAlarmScreenShowsTheCallsAndAcknowledgesTheNewest() throws Exception {
        call("c1", "7", "tok-1");
        assertTrue(phone.openAlarmScreen());
        // The screen lists the calls joined by " | " and shows the button's state.
        assertEquals("\"Table 7 · Indoor\" [Acknowledge]", phone.alarmScreen());
        call("c2", "3", "tok-2");
        assertEquals("\"Table 7 · Indoor | Table 3 · Indoor\" [Acknowledge]", phone.alarmScreen());
        // Pressing acknowledges the newest call, c2, leaving Table 7.
        assertTrue(phone.pressAlarmScreenButton());
        assertEquals(List.of("POST /calls/c2/acknowledge-with-token {\"token\":\"tok-2\"} -> 200 acknowledged"),
                phone.backend().drainLog());
        assertEquals("\"Table 7 · Indoor\" [Acknowledge]", phone.alarmScreen());
        assertTrue(phone.pressAlarmScreenButton());
        // With no call left, the screen shows the last message and the button is disabled.
        assertEquals("\"You're on it\" [Acknowledge (disabled)]", phone.alarmScreen());
        assertEquals("", phone.sound());
        call("c3", "3", "tok-3");
        // A call resolved elsewhere shows its update message on the open screen.
        AlarmForegroundService.callResolved(phone.app, "c3", "3", "Maria", false);
        assertEquals("\"Maria is handling Table 3\" [Acknowledge (disabled)]", phone.alarmScreen());
    }
}
