/*
 * Controller for idle action nodes that only adds a verbose log call to the construction in
 * AbstractIdleActionController.
 */
package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.IdleActionNode;
import com.torberex.gma.core.android.Log;

public class TimerActionController extends AbstractIdleActionController {

	public TimerActionController(IdleActionNode idleActionNode) {
		super(idleActionNode);
		Log.v("public TimerActionController(idleActionNode='", idleActionNode, "')");
	}

}
