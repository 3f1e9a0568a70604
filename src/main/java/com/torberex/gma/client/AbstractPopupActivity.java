/*
 * Base activity for popup screens that, when the connectivity service instance exists and reports
 * QA mode, schedules its own finish after creation. Subclasses that call super.onCreate get this
 * timer without any extra code.
 */
package com.torberex.gma.client;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.monitor.ConnectivityService;

public abstract class AbstractPopupActivity extends AppCompatActivity {

    private static final int QA_AUTO_FINISH_TIMEOUT = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(new Object[]{"protected void onCreate(savedInstanceState='", savedInstanceState, "')"});

        // If QA is enabled we must auto finish the activity
        ConnectivityService service = ConnectivityService.getInstance();
        if (service != null && service.isQAEnabled()) {
            // The delay is QA_AUTO_FINISH_TIMEOUT in milliseconds, as postDelayed expects, so the
            // popup closes 5000 ms after onCreate; the handler uses the main looper, so finish
            // runs on the UI thread.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AbstractPopupActivity.this.finish();
                }
            }, QA_AUTO_FINISH_TIMEOUT);
        }
    }
}
