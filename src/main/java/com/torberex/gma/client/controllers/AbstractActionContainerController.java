/*
 * When the ACTIVE attribute changes, this controller updates every descendant AUI timer and may
 * fire pending Cordova callbacks. It builds a map from each timer node's id to the container's
 * current active state and sends it as a local broadcast with the action
 * "BACKGROUND_TIMER_SERVICE_ADD_MAP". When the container is active, it also fires low-priority
 * action events for descendant action nodes named as the Cordova callback, but only while Cordova
 * has pending data. Any other attribute type is ignored.
 */
package com.torberex.gma.client.controllers;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torberex.gma.client.CordovaManager;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

import java.util.HashMap;
import java.util.List;

public abstract class AbstractActionContainerController extends AbstractController
{

	/**
	 * Kept as the container-typed view of the node that is also passed to super, so container
	 * queries such as getDescendants and isActive need no cast.
	 */
	private final IActionContainerNode mActionContainerNode;

	public AbstractActionContainerController(final IActionContainerNode actionContainerNode)
	{
		super(actionContainerNode);
		Log.v("public AbstractActionContainerController(actionContainerNode='", actionContainerNode, "')");
		mActionContainerNode = actionContainerNode;
	}

	@Override
	public void onSetAttribute(final AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType)
		{
			case ACTIVE:
				// Example: the container turns inactive and has two timer descendants with ids 4
				// and 7, both with controllers; the map becomes {4=false, 7=false}.
				final HashMap<Integer, Boolean> timersActivity = new HashMap<>();
				final List<IdleActionNode> timerNodes = mActionContainerNode.getDescendants(IdleActionNode.class);
				for (final IdleActionNode idleActionNode : timerNodes)
				{
					if (idleActionNode.isAuiTimer())
					{
						// A timer node with no controller is left out of the map entirely, so the
						// broadcast never mentions it.
						final AbstractIdleActionController controller = idleActionNode.getController();
						if (controller != null)
						{
							//Activate all timers in this actionContainer if it is active
							//Deactivate all timer children of this container if it is not active
							if (mActionContainerNode.isActive())
							{
								timersActivity.put(idleActionNode.getIdRef(), true);
							}
							else
							{
								timersActivity.put(idleActionNode.getIdRef(), false);
							}
						}
					}
				}
				// The broadcast is sent even when the map is empty, for example when the container
				// has no timer descendants.
				final Intent intent = new Intent("BACKGROUND_TIMER_SERVICE_ADD_MAP");
				intent.putExtra("map", timersActivity);
				LocalBroadcastManager.getInstance(getApplication().getActivity()).sendBroadcast(intent);
				if (mActionContainerNode.isActive())
				{
					final List<IActionNode> list = mActionContainerNode.getDescendants(IActionNode.class);
					for (final IActionNode actionNode : list)
					{
						// hasPendingData is checked again for each matching node, so every
						// callback node found while data is pending gets its own event.
						if (actionNode.getActionName().equals(CordovaManager.CORDOVA_CALLBACK_ACTION_NAME) && getApplication().getCordovaManager().hasPendingData())
						{
							new ActionEvent(actionNode).noSibling().lowPriority().fire();
						}
					}
				}
				break;
		}
	}
}
