package com.quamerix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Acknowledges a table call directly from the device, using the signed endpoint
 * (/calls/:id/acknowledge-with-token). It needs no session: the ack token attached
 * to the alert is the credential.
 *
 * If the request fails, a "couldn't acknowledge" notice appears, with a "Retry"
 * action when the failure is transient.
 */
final class CallAcknowledger {

    private static final String TAG = "CallAcknowledger";
    // The system property "quamerix.backend" points it at another base URL.
    private static final String BACKEND = System.getProperty("quamerix.backend", "https://api.example");
    private static final int CONNECT_TIMEOUT_MS = 12000;
    private static final int READ_TIMEOUT_MS = 12000;
    private static final int RETRY_DELAY_MS = 1500;
    // Base of the notification ids used for failure notices.
    private static final int NOTIF_BASE = 4100;

    private CallAcknowledger() {}

    /**
     * Acknowledge `callId` with `ackToken`, retrying once on a transient failure.
     *
     * Nothing is shown on success; only a call that failed to acknowledge produces
     * a notice.
     *
     * @param pending the goAsync() pending result to finish() once the attempt is
     *                settled.
     */
    static void acknowledge(Context ctx, String callId, String table, String ackToken,
                            BroadcastReceiver.PendingResult pending) {
        // Application context, because the worker thread below outlives the receiver that passed
        // ctx in.
        final Context app = ctx.getApplicationContext();

        // Stop the alarm locally first, before any network attempt.
        AlarmForegroundService.acknowledgeLocally(app, callId);

        // Without an id there is no URL to post to and no notice slot. The alarm is already
        // stopped, and the pending result is still finished so the broadcast does not stay open.
        if (callId == null) {
            if (pending != null) pending.finish();
            return;
        }
        // Pull any previous failure notice for this call so it doesn't linger.
        cancelFailureNotice(app, callId);

        // finish() sits in finally so the goAsync window closes even if sendToServer throws.
        new Thread(() -> {
            try {
                sendToServer(app, callId, table, ackToken);
            } finally {
                // The attempt is settled (acknowledged or a failure notice shown).
                if (pending != null) pending.finish();
            }
        }).start();
    }

    private static void sendToServer(Context app, String callId, String table, String ackToken) {
        // Not retryable: a retry would carry the same missing token.
        if (ackToken == null || ackToken.isEmpty()) {
            // No token to authenticate the acknowledgement with.
            Log.w(TAG, "Acknowledge: no ack_token was attached to this alert (call " + callId + ")");
            showFailure(app, callId, table, ackToken, /*retryable*/ false,
                    "Open the app to acknowledge it (no alert token)");
            return;
        }

        // At most two attempts with a 1500 ms pause between them. The worst case is 2 × (12000
        // connect + 12000 read) + 1500 = 49500 ms before a notice appears.
        for (int attempt = 1; attempt <= 2; attempt++) {
            int code;
            try {
                code = post(callId, ackToken);
            } catch (Exception e) {
                // No response at all; retry once.
                Log.w(TAG, "Acknowledge attempt " + attempt + " could not reach the server", e);
                if (attempt == 1) {
                    // An interrupt only shortens the pause; the second attempt still runs.
                    try { Thread.sleep(RETRY_DELAY_MS); } catch (InterruptedException ignored) {}
                    continue;
                }
                showFailure(app, callId, table, ackToken, /*retryable*/ true,
                        "No connection \u2014 the call is still waiting");
                return;
            }

            if (code == 200) {
                Log.i(TAG, "Call " + callId + " acknowledged");
                return; // No notice on success.
            }

            // Only 5xx is retried. Every other non-200 status, 3xx included, falls through to the
            // refused branch below.
            if (code >= 500) {
                // Server-side fault — one retry.
                if (attempt == 1) {
                    try { Thread.sleep(RETRY_DELAY_MS); } catch (InterruptedException ignored) {}
                    continue;
                }
                showFailure(app, callId, table, ackToken, /*retryable*/ true,
                        "The server didn't answer (error " + code + ") \u2014 the call is still waiting");
                return;
            }

            // Any other status: the acknowledgement was refused, so no Retry is offered.
            showFailure(app, callId, table, ackToken, /*retryable*/ false,
                    "Open the app to acknowledge it (error " + code + ")");
            return;
        }
    }

    /**
     * POST { token } to the signed endpoint and return the HTTP status code.
     * No response body is read.
     */
    private static int post(String callId, String token) throws Exception {
        URL url = new URL(BACKEND + "/calls/" + callId + "/acknowledge-with-token");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            byte[] body = new JSONObject().put("token", token)
                    .toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            try { os.write(body); } finally { os.close(); }
            // Throws when no response arrives, which the caller treats as a connection failure and
            // retries.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /* ---------------- One-tap recovery notice ---------------- */

    /** A stable notification id per call, so each attempt updates the same slot. */
    private static int noticeId(String callId) {
        // The result lies between 4100 and 4899 by design. For example, a hash of 123456 gives
        // 4100 + 123456 % 800 = 4356. Two calls can share a slot, and the later notice then
        // replaces the earlier one.
        return NOTIF_BASE + (Math.abs(callId.hashCode()) % 800);
    }

    private static void cancelFailureNotice(Context app, String callId) {
        try {
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(noticeId(callId));
        } catch (Exception ignored) {}
    }

    /**
     * Show a "couldn't acknowledge" notice. `retryable` offers a one-tap Retry;
     * a non-retryable failure just tells the user to open the app.
     */
    private static void showFailure(Context app, String callId, String table, String ackToken,
                                    boolean retryable, String text) {
        try {
            // On Android 8+ a notification posted to a channel that doesn't exist is not shown, so
            // channels are created before every notice.
            AlarmForegroundService.createChannels(app);

            String where = displayTable(table);
            // Tapping the notice opens the app.
            Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Some packages have no launch intent; the notice is then shown without a tap action.
            PendingIntent contentIntent = (open == null) ? null
                    : PendingIntent.getActivity(app, 0, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(app, AlarmForegroundService.CH_ORDERS)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("Couldn't acknowledge " + where)
                    .setContentText(text)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true);
            if (contentIntent != null) b.setContentIntent(contentIntent);

            if (retryable) {
                // Retry sends the same callId, table and token back through the acknowledge
                // receiver, so a tap starts a fresh acknowledge.
                b.addAction(0, "Retry",
                        AlarmAcknowledgeReceiver.pendingFor(app, callId, table, ackToken));
            }

            Notification n = b.build();
            NotificationManager nm =
                    (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(noticeId(callId), n);
        } catch (Exception e) {
            Log.e(TAG, "Could not show failure notice", e);
        }
    }

    /**
     * "the call" for a missing table, the trimmed string as-is when it already starts
     * with "table", otherwise "Table " followed by it.
     */
    static String displayTable(String table) {
        // A blank table gives "the call" too. " Table 3 " gives "Table 3", and "3" gives "Table 3".
        if (table == null || table.trim().isEmpty()) return "the call";
        String t = table.trim();
        if (t.toLowerCase().startsWith("table")) return t;
        return "Table " + t;
    }
}
