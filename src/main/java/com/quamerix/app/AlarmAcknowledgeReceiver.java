package com.quamerix.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives the "Acknowledge" action of a call notification and the "Retry" action of a
 * "couldn't acknowledge" notice, and acknowledges that call through CallAcknowledger.
 */
public class AlarmAcknowledgeReceiver extends BroadcastReceiver {

    static PendingIntent pendingFor(Context c, String callId, String table, String ackToken) {
        Intent i = new Intent(c, AlarmAcknowledgeReceiver.class);
        // The call id in the data keeps each call's PendingIntent apart, so one call's action never
        // carries another call's values.
        i.setData(Uri.fromParts("call", String.valueOf(callId), null));
        i.putExtra(AlarmForegroundService.EXTRA_CALL_ID, callId);
        i.putExtra(AlarmForegroundService.EXTRA_TABLE_NUMBER, table);
        i.putExtra(AlarmForegroundService.EXTRA_ACK_TOKEN, ackToken);
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CallAcknowledger.acknowledge(context,
                intent.getStringExtra(AlarmForegroundService.EXTRA_CALL_ID),
                intent.getStringExtra(AlarmForegroundService.EXTRA_TABLE_NUMBER),
                intent.getStringExtra(AlarmForegroundService.EXTRA_ACK_TOKEN),
                goAsync());
    }
}
