package com.torberex.gma.client.controllers;

import android.view.KeyEvent;

/**
 * Gets every key event that the client activity dispatches.
 */
public interface IKeyEventsListener {
    void onDispatchKeyEvent(KeyEvent ev);
}
