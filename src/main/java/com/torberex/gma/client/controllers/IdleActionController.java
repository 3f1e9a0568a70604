/*
 * Watches user input for an idle-action node. It registers for touch and key events on creation,
 * calls the base class's scheduleTimerTask when a finger lifts and on every key event, and
 * unregisters both listeners when removed.
 */
package com.torberex.gma.client.controllers;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.core.android.Log;

public class IdleActionController extends AbstractIdleActionController implements ITouchEventsListener, IKeyEventsListener {
  public IdleActionController(final IdleActionNode idleActionNode) {
    super(idleActionNode);
    Log.v("public IdleActionController(idleActionNode='", idleActionNode, "')");

    getActivity().registerTouchEventsListener(this);
    getActivity().registerKeyEventsListener(this);
  }

  @Override
  public void onDispatchTouchEvent(final MotionEvent ev) {
    Log.v("public void onDispatchTouchEvent(ev='", ev, "')");

    // Only ACTION_UP counts, so one touch schedules once when the finger lifts, not on every move.
    if (ev.getAction() == MotionEvent.ACTION_UP) {
      scheduleTimerTask();
    }
  }

  @Override
  public void onDispatchKeyEvent(final KeyEvent ev) {
    Log.v("public void onDispatchKeyEvent(ev='", ev, "')");

    // Key events are not filtered by action, so down and up each schedule again.
    scheduleTimerTask();
  }

  @Override
  public void onRemoved() {
    super.onRemoved();
    Log.v("public void onRemoved()");

    // Unregistering stops the activity from calling this controller after removal.
    getActivity().unregisterTouchEventsListener(this);
    getActivity().unregisterKeyEventsListener(this);
  }
}
