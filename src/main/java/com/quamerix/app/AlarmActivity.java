package com.quamerix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The alarm screen, opened by the call notification's full-screen intent: the calls that are
 * ringing, or the last message once none is left, and a button that acknowledges the newest call.
 */
public class AlarmActivity extends Activity {

    // The screen while it is shown, so refreshIfShown can redraw it from any thread.
    private static volatile AlarmActivity shown;

    private TextView text;
    private Button acknowledge;

    static Intent intent(Context c) {
        return new Intent(c, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    static void refreshIfShown() {
        AlarmActivity a = shown;
        if (a != null) a.runOnUiThread(a::render);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code: the app's R class has no layout for this screen.
        text = new TextView(this);
        text.setTextSize(28);
        acknowledge = new Button(this);
        acknowledge.setText("Acknowledge");
        acknowledge.setOnClickListener(v -> acknowledgeNewest());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        root.addView(text);
        root.addView(acknowledge);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        shown = this;
        render();
    }

    @Override
    protected void onStop() {
        if (shown == this) shown = null;
        super.onStop();
    }

    private void render() {
        List<AlarmForegroundService.CallInfo> calls = AlarmForegroundService.currentCalls();
        if (calls.isEmpty()) {
            text.setText(AlarmForegroundService.lastMessage());
        } else {
            StringBuilder sb = new StringBuilder();
            for (AlarmForegroundService.CallInfo call : calls) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(call.label());
            }
            text.setText(sb);
        }
        acknowledge.setEnabled(!calls.isEmpty());
    }

    private void acknowledgeNewest() {
        List<AlarmForegroundService.CallInfo> calls = AlarmForegroundService.currentCalls();
        if (calls.isEmpty()) return;
        AlarmForegroundService.CallInfo newest = calls.get(calls.size() - 1);
        CallAcknowledger.acknowledge(this, newest.callId, newest.tableNumber, newest.ackToken, null);
    }
}
