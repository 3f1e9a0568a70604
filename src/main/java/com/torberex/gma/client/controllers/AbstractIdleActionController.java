package com.torberex.gma.client.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.BackgroundTimer;

public abstract class AbstractIdleActionController extends AbstractController {

	private final IdleActionNode mIdleActionNode;

	private BroadcastReceiver mActionEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.v("public void onReceive(context='", context, "', intent='", intent, "')");

			executeAction();
		}
	};

	/**
	 * Default constructor for idleAction controller, starts a background timer service for the given model.
	 * 
	 * @param idleActionNode {@link IdleActionNode} model
	 */
	public AbstractIdleActionController(final IdleActionNode idleActionNode) {
		super(idleActionNode);

		Log.v("public AbstractIdleActionController(idleActionNode='", idleActionNode, "')");

		mIdleActionNode = idleActionNode;

		// start the background timer for the idleAction model
		Intent bgTimerIntent = new Intent(getApplication().getActivity(), BackgroundTimer.class);
		// The timer service and the receiver filter are both keyed by idRef, so each controller
		// only receives events from its own timer.
		bgTimerIntent.putExtra("idRef", idleActionNode.getIdRef());
		bgTimerIntent.putExtra("timeout", idleActionNode.getAuiTimeout());

		getApplication().getActivity().startService(bgTimerIntent);

		// Register receiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mActionEventReceiver,
				new IntentFilter("BACKGROUND_TIMER_SEND_EVENT_" + idleActionNode.getIdRef()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torberex.gma.client.controllers.AbstractController#onSetAttribute(com.torberex.gma.client.model.AbstractNode
	 * .AttributeType)
	 */
	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {

		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		switch (attributeType) {

		case TIMEOUT:
			// A timeout change reschedules at once with the new value.
			scheduleTimerTask();

			break;

		default:
			break;

		}
	}

	/**
	 * Schedule a timerTask if the container of the idleAction node is active.
	 */
	public void scheduleTimerTask() {

		Log.v("public void scheduleTimerTask()");

		// check whether the IActionContainerNode ancestor is active
		IActionContainerNode actionContainerNode = mIdleActionNode.getAncestor(IActionContainerNode.class);

		// Nothing is scheduled while the enclosing action container is inactive.
		if (actionContainerNode.isActive()) {

			// The timeout is in seconds and is converted only to test it, e.g. 5 becomes 5000.
			// Zero or a negative value schedules nothing, and the seconds value is what gets sent.
			int delay = mIdleActionNode.getAuiTimeout() * 1000;

			if (0 < delay) {

				// schedule the service to trigger the actionEvent after the specified timeout
				Intent bgTimerIntent = new Intent("BACKGROUND_TIMER_SERVICE_SCHEDULE");
				bgTimerIntent.putExtra("idRef", mIdleActionNode.getIdRef());
				bgTimerIntent.putExtra("timeout", mIdleActionNode.getAuiTimeout());

				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(bgTimerIntent);

			}
		}
	}

	/**
	 * Cancel the timerTask previously scheduled.
	 */
	public void cancelTimer() {

		Log.v("public void cancelTimer()");

		Intent bgTimerIntent = new Intent("BACKGROUND_TIMER_SERVICE_CANCEL");
		bgTimerIntent.putExtra("idRef", mIdleActionNode.getIdRef());
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(bgTimerIntent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torberex.gma.client.controllers.AbstractController#onRemoved()
	 */
	@Override
	public void onRemoved() {

		Log.v("public void onRemoved()");

		// The timer is cancelled first, then the receiver is unregistered, then the service is
		// told to drop this idRef.
		cancelTimer();

		// Unregister receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mActionEventReceiver);

		Intent bgTimerIntent = new Intent("BACKGROUND_TIMER_SERVICE_REMOVE");
		bgTimerIntent.putExtra("idRef", mIdleActionNode.getIdRef());

		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(bgTimerIntent);
	}

	/**
	 * Called when the countdown of the timerTask has reached 0.
	 */
	public void executeAction() {

		Log.v("public void executeAction()");

		// If user actions are locked (because a webcomponent is waiting for a response) just reschedule the service
		if (!getApplication().isUserEventsLockedByWebComponent()) {
			new ActionEvent(mIdleActionNode).noSibling().lowPriority().fire();
		}
		// Rescheduling happens whether or not the event fired, so while events are locked the
		// action is retried after another full timeout.
		scheduleTimerTask();
	}
}
