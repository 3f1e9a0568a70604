/*
 * Binds a toolbar separator node to the shared controller base. The constructor only passes the
 * node to the base class and logs the call.
 */
package com.torberex.gma.client.controllers;

import com.torberex.gma.client.model.ToolBarSeparatorNode;
import com.torberex.gma.core.android.Log;

public class ToolBarSeparatorController extends AbstractController {
    public ToolBarSeparatorController(ToolBarSeparatorNode toolBarSeparatorNode) {
        super(toolBarSeparatorNode);
        Log.v("public ToolBarSeparatorController(toolBarSeparatorNode='", toolBarSeparatorNode, "')");
    }
}
