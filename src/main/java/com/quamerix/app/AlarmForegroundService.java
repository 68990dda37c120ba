/*
 * Rings a looping alarm for tables calling a waiter and plays queued order announcements, all from
 * one foreground service. The static helpers pack an intent and start the service, and
 * onStartCommand dispatches on its action. Active calls live in a static, insertion-ordered map
 * guarded by LOCK. callResolved and acknowledgeLocally change that map from any thread and then
 * reach the running instance through runningInstance, posting onCallsChanged to the main thread.
 * Calls take priority: while any call is active, the newest call's voice loops with vibration and
 * order playback is pushed back into the queue, to resume once the map empties. The service stops
 * itself once no call, order player or queued order remains.
 */
package com.quamerix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class AlarmForegroundService extends Service {

    /**
     * onStartCommand dispatches on these actions; any other action, including a null intent, only
     * re-promotes the service and stops it if idle.
     */
    public static final String ACTION_START_CALL = "com.quamerix.app.action.START_ALARM";
    public static final String ACTION_ORDER      = "com.quamerix.app.action.ORDER_ALERT";
    public static final String ACTION_STOP       = "com.quamerix.app.action.STOP_ALARM";

    public static final String EXTRA_TABLE_NUMBER = "table_number";
    public static final String EXTRA_ZONE         = "zone";
    public static final String EXTRA_TABLE_NAME   = "table_name";
    public static final String EXTRA_CALL_ID      = "call_id";
    public static final String EXTRA_ACK_TOKEN    = "ack_token";
    public static final String EXTRA_ORDER_TYPE = "order_type";
    public static final String EXTRA_TITLE      = "title";
    public static final String EXTRA_BODY       = "body";
    public static final String EXTRA_REPEAT     = "repeat";

    /**
     * Channel ids; createChannels creates each one only when it is absent.
     */
    static final String CH_CALLS    = "waiter_calls_alarm";
    static final String CH_ORDERS   = "order_alerts";
    static final String CH_SERVICE  = "alarm_service";
    static final String CH_UPDATES  = "call_updates";

    /**
     * NOTIF_CALL and NOTIF_SERVICE compete for the single foreground slot, and promoteForeground
     * picks one by whether calls exist; NOTIF_UPDATE is reused, so each update replaces the
     * previous one.
     */
    static final int NOTIF_CALL    = 4001;
    static final int NOTIF_SERVICE = 4003;
    static final int NOTIF_UPDATE  = 4004;
    /**
     * Cycles through 5000..5999, so at most 1000 order notifications coexist before a new one
     * replaces the one posted with the same id.
     */
    private static int orderNotifId = 5000;

    /**
     * Immutable snapshot of one call. The constructor turns null fields into empty strings so
     * label and raw-name building can test isEmpty directly. The zone is trimmed and lowercased,
     * e.g. " Rooftop " becomes "rooftop", to match zoneSuffix and the zone_ raw names.
     */
    static final class CallInfo {
        final String callId;
        final String tableNumber;
        final String ackToken;
        final String zone;
        final String tableName;

        CallInfo(String callId, String tableNumber, String ackToken, String zone, String tableName) {
            this.callId = callId;
            this.tableNumber = tableNumber == null ? "" : tableNumber;
            this.ackToken = ackToken;
            this.zone = zone == null ? "" : zone.trim().toLowerCase(Locale.ROOT);
            this.tableName = tableName == null ? "" : tableName.trim();
        }

        /**
         * A non-empty tableName wins outright; otherwise the displayTable text gets a zone suffix,
         * e.g. zone "indoor" appends " · Indoor".
         */
        String label() {
            if (!tableName.isEmpty()) return tableName;
            return CallAcknowledger.displayTable(tableNumber) + AlarmForegroundService.zoneSuffix(zone);
        }
    }

    /**
     * Guards activeCalls and lastMessage. Both are static so callResolved and acknowledgeLocally
     * can update them even when no service instance is running.
     */
    private static final Object LOCK = new Object();
    /**
     * Keyed by callId; insertion order makes the last value the newest call, which the alarm and
     * the notification target.
     */
    private static final LinkedHashMap<String, CallInfo> activeCalls = new LinkedHashMap<>();
    private static String lastMessage = "";

    /**
     * Returns a copy so callers can iterate without holding LOCK while other threads change the
     * map.
     */
    static List<CallInfo> currentCalls() {
        synchronized (LOCK) {
            return new ArrayList<>(activeCalls.values());
        }
    }

    static String lastMessage() {
        synchronized (LOCK) {
            return lastMessage;
        }
    }

    /**
     * refresh posts onCallsChanged here, so the player, queue and vibrator fields are driven from
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One entry per repetition of an order type, played front to back by playNextOrder.
     */
    private final ArrayDeque<String> orderQueue = new ArrayDeque<>();

    private MediaPlayer callPlayer;
    /**
     * Id of the call the current call audio belongs to; playCallSequence callbacks compare against
     * it, so clearing or changing it ends a stale voice loop.
     */
    private String callVoiceFor;
    private MediaPlayer orderPlayer;
    /**
     * Lets preemptOrderVoice put an interrupted announcement back in the queue.
     */
    private String playingOrderType;
    /**
     * Non-null while vibration is running, which makes startVibration a no-op.
     */
    private Vibrator vibrator;

    public static void startCall(Context c, String tableNumber, String callId, String ackToken) {
        startCall(c, tableNumber, callId, ackToken, null);
    }

    public static void startCall(Context c, String tableNumber, String callId, String ackToken, String zone) {
        startCall(c, tableNumber, callId, ackToken, zone, null);
    }

    public static void startCall(Context c, String tableNumber, String callId, String ackToken, String zone, String tableName) {
        Intent i = new Intent(c, AlarmForegroundService.class);
        i.setAction(ACTION_START_CALL);
        i.putExtra(EXTRA_TABLE_NUMBER, tableNumber);
        i.putExtra(EXTRA_CALL_ID, callId);
        i.putExtra(EXTRA_ACK_TOKEN, ackToken);
        i.putExtra(EXTRA_ZONE, zone);
        i.putExtra(EXTRA_TABLE_NAME, tableName);
        launch(c, i);
    }

    public static void startOrder(Context c, String orderType, String title, String body) {
        startOrder(c, orderType, title, body, 1);
    }

    /**
     * Clamps the repeat count to 1..7, e.g. 10 becomes 7 and 0 becomes 1.
     */
    public static void startOrder(Context c, String orderType, String title, String body, int repeat) {
        Intent i = new Intent(c, AlarmForegroundService.class);
        i.setAction(ACTION_ORDER);
        i.putExtra(EXTRA_ORDER_TYPE, orderType);
        i.putExtra(EXTRA_TITLE, title);
        i.putExtra(EXTRA_BODY, body);
        int n = Math.max(1, Math.min(7, repeat));
        i.putExtra(EXTRA_REPEAT, n);
        launch(c, i);
    }

    /**
     * On Android O and later a foreground-service start is required, and the service must then
     * call startForeground. Any exception from starting is logged here and not passed back to the
     * caller.
     */
    private static void launch(Context c, Intent i) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start alarm service", e);
        }
    }

    /**
     * Acts only if the call was still in the map, so a call already acknowledged locally or never
     * shown produces no update. The message is chosen in this order: expired gives "… call went
     * unanswered", a non-empty claimHandler gives "<handler> is handling …", otherwise "… was
     * handled".
     */
    public static void callResolved(Context c, String callId, String tableNumber,
                                    String claimHandler, boolean expired) {
        if (callId == null) return;
        boolean wasShown;
        synchronized (LOCK) {
            wasShown = activeCalls.remove(callId) != null;
        }
        if (!wasShown) return;

        String where = CallAcknowledger.displayTable(tableNumber);
        // When displayTable yields "the call", the subject becomes "The table", so the sentences
        // read e.g. "The table was handled".
        if (where.equals("the call")) where = "The table";
        String msg;
        if (expired) {
            msg = where + "'s call went unanswered";
        } else if (claimHandler != null && !claimHandler.isEmpty()) {
            msg = claimHandler + " is handling " + where;
        } else {
            msg = where + " was handled";
        }
        // Set in a second locked block, so a reader may briefly see the call removed while the old
        // message is still in place.
        synchronized (LOCK) {
            lastMessage = msg;
        }
        postUpdate(c.getApplicationContext(), msg);
        refresh();
    }

    /**
     * Removes the call and sets the message even if the call was absent. A later callResolved for
     * the same id then returns early, so this device posts no "is handling" update for it.
     */
    public static void acknowledgeLocally(Context c, String callId) {
        if (callId == null) return;
        synchronized (LOCK) {
            activeCalls.remove(callId);
            lastMessage = "You're on it";
        }
        refresh();
    }

    /**
     * With no running instance only the activity is refreshed; otherwise onCallsChanged is posted
     * to the main looper instead of running on the caller's thread.
     */
    private static void refresh() {
        AlarmForegroundService svc = runningInstance;
        if (svc != null) {
            svc.main.post(svc::onCallsChanged);
        }
        AlarmActivity.refreshIfShown();
    }

    /**
     * Volatile so static helpers on other threads see the instance set in onCreate and cleared in
     * onDestroy.
     */
    private static volatile AlarmForegroundService runningInstance;

    @Override public void onCreate() {
        super.onCreate();
        runningInstance = this;
    }

    /**
     * Channels are ensured on every start so the notifications below can be posted.
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after a
     * kill.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            createChannels(this);
            String action = intent == null ? null : intent.getAction();

            if (ACTION_START_CALL.equals(action)) {
                String callId = intent.getStringExtra(EXTRA_CALL_ID);
                // An intent without a callId adds nothing, but onCallsChanged still re-evaluates
                // the current state.
                if (callId != null) {
                    synchronized (LOCK) {
                        // Removing before putting moves a re-sent callId to the end, because put
                        // on an existing key keeps its old position; the re-sent call thus becomes
                        // the newest.
                        activeCalls.remove(callId);
                        activeCalls.put(callId, new CallInfo(callId,
                                intent.getStringExtra(EXTRA_TABLE_NUMBER),
                                intent.getStringExtra(EXTRA_ACK_TOKEN),
                                intent.getStringExtra(EXTRA_ZONE),
                                intent.getStringExtra(EXTRA_TABLE_NAME)));
                    }
                }
                onCallsChanged();
                AlarmActivity.refreshIfShown();

            } else if (ACTION_ORDER.equals(action)) {
                // Foreground is entered before handleOrder, which may stop the service straight
                // away for a null order type.
                promoteForeground();
                handleOrder(
                        intent.getStringExtra(EXTRA_ORDER_TYPE),
                        intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_BODY),
                        intent.getIntExtra(EXTRA_REPEAT, 1)
                );

            } else if (ACTION_STOP.equals(action)) {
                synchronized (LOCK) {
                    activeCalls.clear();
                }
                orderQueue.clear();
                // Promotes before stopping, so a stop that arrives through startForegroundService
                // still calls startForeground first.
                promoteForeground();
                stopEverything();

            } else {
                promoteForeground();
                finishIfIdle();
            }
        } catch (Exception e) {
            // Any failure tears down sound, vibration and notifications rather than leaving an
            // alarm ringing.
            Log.e(TAG, "onStartCommand failed, stopping so nothing gets stuck ringing", e);
            stopEverything();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        stopCallSound();
        releaseOrderPlayer();
        stopVibration();
        // Only clears the reference if it still points at this instance.
        if (runningInstance == this) runningInstance = null;
        super.onDestroy();
    }

    /**
     * With calls active, the service stays foreground with the call notification, cancels the
     * service notification, pauses order audio and alarms for the newest call. With none, it
     * silences the call, then resumes orders or stops if idle.
     */
    private void onCallsChanged() {
        List<CallInfo> calls = currentCalls();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (!calls.isEmpty()) {
            promoteForeground();
            if (nm != null) nm.cancel(NOTIF_SERVICE);
            preemptOrderVoice();
            startCallAlarm(calls.get(calls.size() - 1));
        } else {
            stopCallSound();
            stopVibration();
            if (nm != null) nm.cancel(NOTIF_CALL);
            // When an order is still playing, playNextOrder returns at once, so the current clip
            // simply continues.
            if (!orderQueue.isEmpty() || orderPlayer != null) {
                promoteForeground();
                playNextOrder();
            } else {
                finishIfIdle();
            }
        }
    }

    /**
     * A null type only checks for idle. A notification is posted for every order intent, but
     * repetitions are added only when the type is not already queued. Example: queue [A, A], then
     * a new A with repeat 3 adds nothing; the check looks at the queue only, not at the clip now
     * playing.
     */
    private void handleOrder(String orderType, String title, String body, int repeat) {
        if (orderType == null) {
            finishIfIdle();
            return;
        }
        postOrderNotification(orderType, body);
        if (!orderQueue.contains(orderType)) {
            int times = Math.max(1, Math.min(7, repeat));
            for (int i = 0; i < times; i++) orderQueue.addLast(orderType);
        }
        // While calls are active the order waits in the queue; onCallsChanged plays it once the
        // calls clear.
        if (currentCalls().isEmpty()) {
            playNextOrder();
        }
    }

    /**
     * Idle means no calls, no order playing and nothing queued.
     */
    private void finishIfIdle() {
        if (currentCalls().isEmpty() && orderPlayer == null && orderQueue.isEmpty()) {
            stopEverything();
        }
    }

    /**
     * stopForeground(true) removes the foreground notification; order and update notifications
     * stay posted.
     */
    private void stopEverything() {
        stopCallSound();
        releaseOrderPlayer();
        stopVibration();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.cancel(NOTIF_CALL);
            nm.cancel(NOTIF_SERVICE);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * getIdentifier returns 0 for a missing resource, and play treats 0 as "use the fallback".
     */
    private int rawId(String name) {
        return getResources().getIdentifier(name, "raw", getPackageName());
    }

    /**
     * Unknown or null types fall back to the incoming-order clip.
     */
    private static String orderRawName(String orderType) {
        if ("order_updated".equals(orderType)) return "order_updated";
        if ("order_cancelled".equals(orderType)) return "order_cancelled";
        return "order_incoming";
    }

    /**
     * Returns a started player or null. The source is the raw resource if the id is non-zero, else
     * the fallback URI, else nothing. Alarm usage routes the sound through the alarm stream.
     * prepare() is synchronous, so the clip is loaded before start.
     */
    private MediaPlayer play(int rawId, Uri fallbackUri, boolean loop,
                             MediaPlayer.OnCompletionListener onFinished) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (rawId != 0) {
                AssetFileDescriptor afd = getResources().openRawResourceFd(rawId);
                if (afd == null) throw new IllegalStateException("raw resource missing");
                try {
                    // For this setDataSource overload the platform lets the caller close the
                    // descriptor once the call returns, which the finally does.
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else if (fallbackUri != null) {
                mp.setDataSource(this, fallbackUri);
            } else {
                mp.release();
                return null;
            }
            mp.setLooping(loop);
            if (onFinished != null) {
                mp.setOnCompletionListener(onFinished);
                // Errors are routed to onFinished so a chained sequence or order queue moves on
                // after a failed clip; returning true marks the error handled, so the completion
                // listener is not also called.
                mp.setOnErrorListener((p, w, e) -> { onFinished.onCompletion(p); return true; });
            }
            mp.prepare();
            mp.start();
            return mp;
        } catch (Exception e) {
            Log.e(TAG, "Failed to start audio", e);
            try { mp.release(); } catch (Exception ignore) {}
            return null;
        }
    }

    /**
     * Expects the lowercased zone that CallInfo stores; any other value adds nothing.
     */
    static String zoneSuffix(String zone) {
        if ("indoor".equals(zone)) return " · Indoor";
        if ("rooftop".equals(zone)) return " · Rooftop";
        if ("outdoor".equals(zone)) return " · Outdoor";
        return "";
    }

    private void startCallAlarm(CallInfo call) {
        // Audio restarts only when nothing is playing or the newest call changed; a re-sent
        // current call keeps its sound running.
        if (callPlayer == null || !call.callId.equals(callVoiceFor)) {
            stopCallSound();

            // A per-table clip is tried only when there is no tableName. The name is sanitized,
            // e.g. "12A" becomes "table_12a" and "B-3" becomes "table_b_3". Failing that,
            // generic_call is used; if that is also missing the id stays 0 and play uses the
            // default alarm ringtone.
            int generalId = call.tableName.isEmpty() && !call.tableNumber.isEmpty()
                    ? rawId("table_" + call.tableNumber.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"))
                    : 0;
            if (generalId == 0) generalId = rawId("generic_call");
            int zoneId = call.zone.isEmpty()
                    ? 0
                    : rawId("zone_" + call.zone.replaceAll("[^a-z0-9_]", "_"));

            // Set before any playback starts so the completion callbacks see the current call.
            callVoiceFor = call.callId;
            if (zoneId != 0) {
                playCallSequence(call.callId, zoneId, generalId);
            } else {
                callPlayer = play(generalId, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), true, null);
            }
        }
        startVibration();
    }

    // Plays the zone clip, then the table clip, then repeats after a short pause while the call is current.
    private void playCallSequence(String callId, int zoneId, int generalId) {
        // Checking callVoiceFor both before and after the 350 ms delay drops the loop if
        // stopCallSound ran or a newer call took over in between.
        MediaPlayer.OnCompletionListener afterGeneral = mp -> {
            if (!callId.equals(callVoiceFor)) return;
            main.postDelayed(() -> {
                if (callId.equals(callVoiceFor)) playCallSequence(callId, zoneId, generalId);
            }, 350);
        };
        // Swaps to the table clip, non-looping, so that afterGeneral can schedule the next round.
        MediaPlayer.OnCompletionListener afterZone = mp -> {
            if (!callId.equals(callVoiceFor)) return;
            releaseCallPlayer();
            callPlayer = play(generalId, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), false, afterGeneral);
        };
        releaseCallPlayer();
        callPlayer = play(zoneId, null, false, afterZone);
        // If the zone clip cannot start, the call falls back to the looping table clip alone.
        if (callPlayer == null) {
            callPlayer = play(generalId, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), true, null);
        }
    }

    /**
     * Unlike stopCallSound this keeps callVoiceFor, so the running sequence stays valid.
     */
    private void releaseCallPlayer() {
        if (callPlayer != null) {
            try { callPlayer.reset(); callPlayer.release(); } catch (Exception ignore) {}
            callPlayer = null;
        }
    }

    private void stopCallSound() {
        if (callPlayer != null) {
            try {
                if (callPlayer.isPlaying()) callPlayer.stop();
            } catch (Exception ignore) {}
            try { callPlayer.reset(); callPlayer.release(); } catch (Exception ignore) {}
            callPlayer = null;
        }
        // Clearing this invalidates any pending playCallSequence callbacks.
        callVoiceFor = null;
    }

    /**
     * Plays one clip at a time. Its completion releases the player and recurses to the next entry,
     * and a clip that fails to start is skipped the same way. When the queue empties, finishIfIdle
     * may stop the service. The method does not check for calls itself; its callers do.
     */
    private void playNextOrder() {
        if (orderPlayer != null) return;
        String type = orderQueue.pollFirst();
        if (type == null) {
            finishIfIdle();
            return;
        }
        playingOrderType = type;
        orderPlayer = play(rawId(orderRawName(type)), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                false, mp -> {
                    releaseOrderPlayer();
                    playNextOrder();
                });
        if (orderPlayer == null) {
            playingOrderType = null;
            playNextOrder();
        }
    }

    /**
     * Requeues the interrupted type at the front only if it is not already queued. Example:
     * playing B with queue [A] gives [B, A], while playing A with queue [A] leaves [A], so that
     * repetition is dropped.
     */
    private void preemptOrderVoice() {
        if (orderPlayer != null) {
            String type = playingOrderType;
            releaseOrderPlayer();
            if (type != null && !orderQueue.contains(type)) {
                orderQueue.addFirst(type);
            }
        }
    }

    private void releaseOrderPlayer() {
        if (orderPlayer != null) {
            try {
                if (orderPlayer.isPlaying()) orderPlayer.stop();
            } catch (Exception ignore) {}
            try { orderPlayer.reset(); orderPlayer.release(); } catch (Exception ignore) {}
            orderPlayer = null;
        }
        playingOrderType = null;
    }

    private void startVibration() {
        if (vibrator != null) return;
        // Off 0 ms, then 800 on, 400 off, 800 on, 400 off; repeat index 0 loops the whole 2.4 s
        // pattern until cancel.
        long[] pattern = new long[]{0, 800, 400, 800, 400};
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                vibrator = ((VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            // A null vibrator leaves the field null, so the next call tries again.
            if (vibrator == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start vibration", e);
        }
    }

    private void stopVibration() {
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignore) {}
            vibrator = null;
        }
    }

    /**
     * Static so postUpdate can use it without a running service. Existing channels are left
     * untouched. The call and order channels are silent and do not vibrate, because the service
     * plays its own sound and vibration; the call channel also asks to bypass Do Not Disturb.
     */
    static void createChannels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;

        if (nm.getNotificationChannel(CH_CALLS) == null) {
            NotificationChannel calls = new NotificationChannel(CH_CALLS, "Waiter calls",
                    NotificationManager.IMPORTANCE_HIGH);
            calls.setDescription("Alerts when a table calls a waiter");
            calls.setSound(null, null);
            calls.enableVibration(false);
            calls.setBypassDnd(true);
            nm.createNotificationChannel(calls);
        }
        if (nm.getNotificationChannel(CH_ORDERS) == null) {
            NotificationChannel orders = new NotificationChannel(CH_ORDERS, "Order alerts",
                    NotificationManager.IMPORTANCE_HIGH);
            orders.setDescription("New, updated and cancelled orders");
            orders.setSound(null, null);
            orders.enableVibration(false);
            nm.createNotificationChannel(orders);
        }
        if (nm.getNotificationChannel(CH_SERVICE) == null) {
            NotificationChannel svc = new NotificationChannel(CH_SERVICE, "Alert service",
                    NotificationManager.IMPORTANCE_MIN);
            svc.setDescription("Shown briefly while an order announcement plays");
            svc.setShowBadge(false);
            nm.createNotificationChannel(svc);
        }
        if (nm.getNotificationChannel(CH_UPDATES) == null) {
            NotificationChannel upd = new NotificationChannel(CH_UPDATES, "Call updates",
                    NotificationManager.IMPORTANCE_LOW);
            upd.setDescription("Who is handling a call");
            upd.setSound(null, null);
            nm.createNotificationChannel(upd);
        }
    }

    /**
     * The notification id and content come from one snapshot. Calling startForeground again with
     * the same id updates its notification. On Android 14 and later a foreground service type must
     * be given, here special use.
     */
    private void promoteForeground() {
        List<CallInfo> calls = currentCalls();
        int id = calls.isEmpty() ? NOTIF_SERVICE : NOTIF_CALL;
        Notification n = calls.isEmpty() ? buildServiceNotification() : buildCallNotification(calls);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(id, n);
        }
    }

    /**
     * Example: three calls give the title "3 tables are calling". The Acknowledge action carries
     * only the newest call's id, table and token. The full-screen intent uses request code 1,
     * separate from the order notification's 0.
     */
    private Notification buildCallNotification(List<CallInfo> calls) {
        CallInfo newest = calls.get(calls.size() - 1);
        boolean multiple = calls.size() > 1;
        String title = multiple
                ? calls.size() + " tables are calling"
                : newest.label() + " is calling";
        String text = multiple
                ? "Newest: " + newest.label() + " — Acknowledge stops it for everyone"
                : "Acknowledge stops the alarm for everyone";

        PendingIntent openScreen = PendingIntent.getActivity(this, 1, AlarmActivity.intent(this),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent acknowledge = AlarmAcknowledgeReceiver.pendingFor(this,
                newest.callId, newest.tableNumber, newest.ackToken);

        return new NotificationCompat.Builder(this, CH_CALLS)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(openScreen, true)
                .setContentIntent(openScreen)
                .addAction(0, "Acknowledge", acknowledge)
                .build();
    }

    /**
     * Minimal placeholder that satisfies startForeground while only order audio plays.
     */
    private Notification buildServiceNotification() {
        return new NotificationCompat.Builder(this, CH_SERVICE)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Order alert")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    /**
     * An empty or null body shows a generic prompt. If the package has no launch intent, the
     * notification has no tap action.
     */
    private void postOrderNotification(String orderType, String body) {
        String title;
        if ("order_updated".equals(orderType)) title = "Order updated";
        else if ("order_cancelled".equals(orderType)) title = "Order cancelled";
        else title = "New order";

        PackageManager pm = getPackageManager();
        Intent launcher = pm.getLaunchIntentForPackage(getPackageName());

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ORDERS)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body == null || body.isEmpty() ? "Open the app to see it" : body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        if (launcher != null) {
            b.setContentIntent(PendingIntent.getActivity(this, 0, launcher,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.notify(orderNotifId, b.build());
            // Example: after posting id 5999 the next id is 5000. If the manager is null the id
            // does not advance.
            orderNotifId = orderNotifId >= 5999 ? 5000 : orderNotifId + 1;
        }
    }

    /**
     * The update disappears by itself after 8000 ms, and a newer one replaces it under the same
     * id. A null NotificationManager ends in the catch, as would any other failure.
     */
    private static void postUpdate(Context c, String message) {
        try {
            createChannels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            Notification n = new NotificationCompat.Builder(c, CH_UPDATES)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(message)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setTimeoutAfter(8000)
                    .setAutoCancel(true)
                    .build();
            nm.notify(NOTIF_UPDATE, n);
        } catch (Exception e) {
            Log.e(TAG, "Could not post call update", e);
        }
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    private static final String TAG = "AlarmForegroundService";
}
