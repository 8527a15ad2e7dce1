/*
 * Keeps the test page's log view and appends incoming messages to it, each prefixed with the time
 * of day. bindEvent must run first, and it also wires the button that empties the log.
 */
package model;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zuipro.obdenor.R;

import common.Utils;

/**
 * The control screen's test page (DEV only): a log of every message from the bag.
 */
public class TestScene {
    private TextView logTxt;

    public void bindEvent(Context context) {
        // The cast needs an Activity whose layout holds test_log and test_clear.
        Activity activity = (Activity) context;
        logTxt = (TextView) activity.findViewById(R.id.test_log);
        activity.findViewById(R.id.test_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logTxt.setText("");
            }
        });
    }

    public void writeLog(String data) {
        // Lines that arrive before bindEvent are dropped.
        if (logTxt != null) logTxt.append(Utils.nowString("HH:mm:ss") + " " + data);
    }
}
