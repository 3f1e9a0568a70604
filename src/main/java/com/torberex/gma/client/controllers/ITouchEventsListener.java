package com.torberex.gma.client.controllers;

import android.view.MotionEvent;

/**
 * Gets every touch event that the client activity dispatches.
 */
public interface ITouchEventsListener {
    void onDispatchTouchEvent(MotionEvent ev);
}
