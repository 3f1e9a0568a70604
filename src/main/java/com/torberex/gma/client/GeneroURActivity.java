/*
 * Client activity that loads the browser layout, creates a URApplication bound to itself and then
 * calls bootstrapInteractivity. Back presses and moves to the background or foreground are passed
 * to that application as native actions only while it reports ready. When it is not ready, back
 * just finishes the activity.
 */
package com.torberex.gma.client;

import android.os.Bundle;

import com.torberex.gma.client.ur.URApplication;
import com.torberex.gma.client.ur.URNativeAction;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class GeneroURActivity extends AbstractClientActivity {

    private URApplication mURApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(new Object[]{"protected void onCreate(savedInstanceState='", savedInstanceState, "')"});

        super.onCreate(savedInstanceState);

        setContentView(R.layout.gma_activity_browser);
        Log.d("[CLIENT][UR] Created activity");

        mURApplication = new URApplication(this);
        bootstrapInteractivity();
    }

    public URApplication getURApplication() {
        return mURApplication;
    }

    @Override
    public void onBackPressed() {
        Log.v(new Object[]{"public void onBackPressed()"});
        boolean isClosed;
        // The connection counts as closed when the URApplication has no activity, that activity
        // has no DVM connection, or the connection reports itself closed.
        if (mURApplication.getActivity() == null || mURApplication.getActivity().getDvmConnection() == null || mURApplication.getActivity().getDvmConnection().isClosed()) {
            isClosed = true;
        } else {
            isClosed = false;
        }

        // Example: UR ready with an open connection sends BACK with BACK_ACTIONS; UR not ready, or
        // ready with a closed connection, finishes the activity.
        if (mURApplication.isURReady() && isClosed == false) {
            mURApplication.sendNativeAction(URNativeAction.BACK, BACK_ACTIONS);
        } else {
            Log.d("[CLIENT][UR] Finish the activity as UR isn't ready");
            finish();
        }
    }

    @Override
    protected void applicationWillEnterForeground() {
        Log.v(new Object[]{"private void applicationWillEnterForeground()"});
        // The flag stops ENTER_FOREGROUND being sent twice; it is cleared even when UR isn't
        // ready, so no foreground action is sent later for that return.
        if (mIsInBackground) {
            mIsInBackground = false;
            if (mURApplication.isURReady()) {
                mURApplication.sendNativeAction(URNativeAction.ENTER_FOREGROUND);
            }
        }
    }

    @Override
    public void applicationDidEnterBackground() {
        Log.v(new Object[]{"public void applicationDidEnterBackground()"});
        mIsInBackground = true;
        if (mURApplication.isURReady()) {
            mURApplication.sendNativeAction(URNativeAction.ENTER_BACKGROUND);
        }
    }
}
