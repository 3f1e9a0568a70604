/*
 * Collects one batch of node changes in four collections: added nodes with their saved controller
 * state, removed nodes and removed nodes' parents in separate lists, and the attribute types set
 * per node. clear empties all four so one instance can gather the next batch.
 */
package com.torberex.gma.vm;

import android.os.Bundle;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DvmEvents {

	public static class NodeData {
		public AbstractNode mNode = null;
		public Bundle mControllerState = null;

		public NodeData(AbstractNode node, Bundle controllerState) {
			Log.v("public NodeData(node='", node, "', controllerState='", controllerState, "')");
			mNode = node;
			mControllerState = controllerState;
		}
	}

	public ArrayList<NodeData> mAddedNodes = new ArrayList<>();
	public ArrayList<AbstractNode> mRemovedNodes = new ArrayList<>();
	public ArrayList<AbstractNode> mRemovedNodesParents = new ArrayList<>();
	/**
	 * The LinkedHashMap keeps nodes in the order they were first inserted as keys.
	 */
	public LinkedHashMap<AbstractNode, ArrayList<AbstractNode.AttributeType>> mSetAttributes = new LinkedHashMap<>();

	public void clear() {
		Log.v("public void clear()");
		mAddedNodes.clear();
		mRemovedNodes.clear();
		mRemovedNodesParents.clear();
		mSetAttributes.clear();
	}
}
