/*
 * Keeps the client's registry of UI tree nodes and applies tree changes in batches. The parser
 * calls addNode, removeNode and setNodeAttribute while it reads content, and each call is recorded
 * in a shared DvmEvents object. handleDvmEvents then replays the batch in a fixed order: removal
 * callbacks, then addition callbacks, then attribute callbacks, then controller state restore,
 * then children-changed notifications. After that it clears the batch. An unsupported feature
 * during the replay closes the DVM connection and shows an error popup. The connection node
 * becomes the tree root, and its state can be saved to and rebuilt from a Bundle.
 */
package com.torberex.gma.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;

import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ConnectionNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.vm.DvmChunk;
import com.torberex.gma.vm.DvmEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NodesManager implements Parser.Handler {

	public NodesManager(Application application) {
		Log.v("public NodesManager(application='", application, "')");
		
		this.mApplication = application;
	}

	private final Application mApplication;

	/**
	 * Lookup table from a node's id reference to the node; getNode, handleNoDvmEvents and cleanup
	 * read or reset it.
	 */
	private final SparseArray<AbstractNode> mNodes = new SparseArray<AbstractNode>();
	/**
	 * Nodes whose children-changed callback is checked after each batch; a node registered twice
	 * stays in the list twice.
	 */
	private final List<AbstractNode> mNodesListeningForChildrenChanges = new ArrayList<AbstractNode>();
	/**
	 * Pending batch of added, removed and modified nodes, filled by the parser callbacks and
	 * emptied by handleDvmEvents or cleanup.
	 */
	private DvmEvents mDvmEvents = new DvmEvents();
	private final Parser mParser = new Parser(this);

	/**
	 * Set only when a parentless CONNECTION node is added; parentless nodes of other types are
	 * attached under it.
	 */
	private ConnectionNode mRootNode = null;

	/**
	 * Bundle key under which the whole saved tree is stored.
	 */
	private static final String AUI_TREE = "auiTree";

	public Parser.ParseResult parse(String content) {
		Log.v("public parse(content='", content, "')");
		return mParser.parse(content);
	}

	public Parser getParser() {
		return mParser;
	}

	public SparseArray<AbstractNode> getNodes() {
		return mNodes;
	}

	/** {@inheritDoc} */
	@Override
	public final AbstractNode getNode(int idRef) {
		return mNodes.get(idRef);
	}

	public final ConnectionNode getRootNode() {
		return mRootNode;
	}
	
	public final UserInterfaceNode getUserInterfaceNode() {
		if(mRootNode != null) {
			// Expects the connection's first child to be the user interface node; returns null
			// while no root exists.
			return (UserInterfaceNode) mRootNode.getChild(0);
		}
		return null;
	}

	public final void registerNode(AbstractNode node) {
		Log.v("public void registerNode(node='", node, "')");

		// SparseArray.put replaces any node already registered under the same id.
		mNodes.put(node.getIdRef(), node);
	}

	public final void unregisterNode(AbstractNode node) {
		Log.v("public void unregisterNode(node='", node, "')");
		
		mNodes.delete(node.getIdRef());
		// The node's styles are dropped together with its registry entry.
		mApplication.getStylesManager().delete(node);
	}

	/**
	 * The optional state Bundle travels with the added node into the batch, and handleDvmEvents
	 * later hands it to a controller.
	 */
	public AbstractNode addNode(AbstractNode parent, Object type, int idRef, Bundle state) {
		Log.v("public AbstractNode addNode(parent='", parent, "', type='", type, "', idRef='", idRef, "', state='", state, "')");
		
		AbstractNode node;

		// creating the node
		if (parent != null) {
			node = AbstractNode.createNode(type, mApplication, idRef, parent);
		} else if (type == AbstractNode.NodeType.CONNECTION) {
			// we want to set the connection to have no parent
			node = AbstractNode.createNode(type, mApplication, idRef, null);
			// Only this branch replaces the root, so a second CONNECTION node without a parent
			// becomes the new root.
			mRootNode = (ConnectionNode) node;
		} else {
			// If no connection exists yet, mRootNode is null here and the node is created without
			// a parent.
			node = AbstractNode.createNode(type, mApplication, idRef, mRootNode);
		}

		// Only nodes that createNode actually produced are recorded, so a null result adds nothing
		// to the batch.
		if (node != null) {
			mDvmEvents.mAddedNodes.add(new DvmEvents.NodeData(node, state));
		}

		return node;
	}

	/** {@inheritDoc} */
	@Override
	public final AbstractNode addNode(AbstractNode parent, Object type, int idRef) {
		Log.v("public AbstractNode addNode(parent='", parent, "', type='", type, "', idRef='", idRef, "')");

		return addNode(parent, type, idRef, null);
	}

	/** {@inheritDoc} */
	@Override
	public final void removeNode(AbstractNode node) {
		Log.v("public void removeNode(node='", node, "')");

		// The node stays in mNodes here; its removal callback runs only when handleDvmEvents
		// processes the batch.
		if (node != null) {
			// removing the node from its parent
			AbstractNode parent = node.getParent();
			if (parent != null) {
				parent.removeChild(node);
				// The parent is recorded because the node is already detached by the time the
				// children-changed check runs, so only the parent can link the removal to a
				// listening ancestor.
				mDvmEvents.mRemovedNodesParents.add(parent);
			}

			mDvmEvents.mRemovedNodes.add(node);
		} else {
			Log.e("[CLIENT] Tried to remove a null node");
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void setNodeAttribute(AbstractNode node, Object attribute, String value) {
		Log.v("public void setNodeAttribute(node='", node, "', attribute='", attribute, "', value='", value, "')");

		if (node != null) {
			if (attribute instanceof AbstractNode.AttributeType) {
				node.setAttribute((AbstractNode.AttributeType) attribute, value);

				// Attributes are grouped per node, and the same attribute set twice is listed
				// twice, so onSetAttributes receives both entries.
				ArrayList<AbstractNode.AttributeType> attributes = mDvmEvents.mSetAttributes.get(node);

				if (attributes != null) {
					attributes.add((AbstractNode.AttributeType) attribute);
				} else {
					attributes = new ArrayList<AbstractNode.AttributeType>();
					attributes.add((AbstractNode.AttributeType) attribute);

					mDvmEvents.mSetAttributes.put(node, attributes);
				}
			} else if (attribute instanceof String) {
				// String-named attributes are stored on the node but are not recorded in the
				// batch, so they trigger no onSetAttributes callback.
				node.setUnknownAttribute((String) attribute, value);
			}
		}
	}

	public DvmEvents getDvmEvents() {
		return mDvmEvents;
	}

	public final void onSaveInstanceState(Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");
		
		if (mRootNode != null) {
			Log.d(this + " Saving AUI tree:" + mRootNode);
			
			Bundle bundle = new Bundle();
			
			// The root serialises its own subtree into the nested bundle; without a root nothing
			// is written under the key.
			mRootNode.onSaveInstanceState(bundle);

			state.putBundle(AUI_TREE, bundle);
		}
	}
	
	public final void onRestoreInstanceState(Bundle state) {
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		
		Bundle bundle = state.getBundle(AUI_TREE);

		if (bundle != null) {
			// Recreating the root through addNode also records it as an added node, so the next
			// handleDvmEvents runs its onAdded and style callbacks.
			addNode(null, AbstractNode.NodeType.CONNECTION, AbstractNode.INTERNAL_NODE_ID_START);
			mRootNode.onRestoreInstanceState(bundle);
			
			Log.d(this + " AUI tree restored: " + mRootNode);
		}
	}

	private void handleNoDvmEvents() {
		Log.v("private void handleNoDvmEvents()");
		
		// Tells every registered node that the VM sent no response.
		int nsize = mNodes.size();

		for (int i = 0; i < nsize; i++) {
			AbstractNode node = mNodes.valueAt(i);
			node.onNoVMRespond();
		}
	}

	/** Whether node is ancestor itself or lies below it; a null node is neither. */
	private static boolean isOrIsBelow(AbstractNode node, AbstractNode ancestor) {
		for (AbstractNode parentNode = node; parentNode != null; parentNode = parentNode.getParent()) {
			if (parentNode == ancestor) {
				return true;
			}
		}
		return false;
	}

	public final void handleDvmEvents() {
		Log.v("public void handleDvmEvents()");
		
		if (mDvmEvents == null) {
			handleNoDvmEvents();
			return;
		}
		
		try {
			// Removals run first, then additions, then attribute changes, so attribute callbacks
			// reach nodes whose onAdded has already run.
			onRemoved();
			onAdded();
			onSetAttributes();
						
			// restore controller state if any
			for (DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {
				// Only a non-empty saved state is restored, and the restore comes after onAdded so
				// the node's controller is in place.
				if (n.mControllerState != null && 
					!n.mControllerState.isEmpty()) {
					
					AbstractController controller;					
					// A node inside a value container gives its state to the container's
					// controller instead of its own.
					if (n.mNode.getParent() instanceof IValueContainerNode) {
						// Take the value container's controller
						controller = n.mNode.getParent().getController();
					} else {
						controller = n.mNode.getController();
					}

					if(controller != null) {
						controller.onRestoreInstanceState(n.mControllerState);
					}
				}
			}

			// handle onChildrenChanged
			if (!mNodesListeningForChildrenChanges.isEmpty()) {
				for (final AbstractNode listeningNode : mNodesListeningForChildrenChanges) {
					// Is there any added, removed or modified node that belongs to current listeningNode ?
					boolean childrenChanged = false;
					// A listener counts as changed when a batch entry overlaps its descendants, or
					// when an added node's new parent or a removed node's old parent is the
					// listener or lies below it.
					final ArrayList<AbstractNode> children = listeningNode.getChildrenRecursively();

					childrenChanged = !Collections.disjoint(mDvmEvents.mAddedNodes, children);
					childrenChanged |= !Collections.disjoint(mDvmEvents.mRemovedNodes, children);
					childrenChanged |= !Collections.disjoint(mDvmEvents.mSetAttributes.keySet(), children);
					// Don't forget newly added nodes could have been added in
					// a deeper sub-level of the current parent
					if (!childrenChanged) {
						for (DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {
							if (isOrIsBelow(n.mNode.getParent(), listeningNode)) {
								childrenChanged = true;
								break;
							}
						}
					}
					// Removed nodes are already detached, so check the parents they were removed from
					if (!childrenChanged) {
						for (AbstractNode removedParent : mDvmEvents.mRemovedNodesParents) {
							if (isOrIsBelow(removedParent, listeningNode)) {
								childrenChanged = true;
								break;
							}
						}
					}

					if (childrenChanged) {
						// The callback is posted to the DVM input handler, so it runs later on
						// that handler's thread; it is looked up again at run time because it may
						// have been cleared by then.
						mApplication.getDvmInputHandler().post(new Runnable() {
							@Override
							public void run() {
								if (listeningNode.getOnChildrenChangedCallback() != null) {
									listeningNode.getOnChildrenChangedCallback().onChanged();
								}
							}

						});
					}
				}
			}
	
			// Clearing the batch here keeps the same events from being replayed by the next call.
			mDvmEvents.clear();
		} catch (UnsupportedOperationException e) {
			// If we have an unknown feature or an unsupported feature
			// of DVM we have to close the connection
			
			mDvmEvents.clear();
			// Any UnsupportedOperationException thrown while replaying the batch drops the rest of
			// the batch and ends the session.
			AbstractClientActivity activity = mApplication.getActivity();
			activity.getDvmConnection().close();

			Log.e("[CLIENT] Unsupported feature: '", e.getMessage(), "'. Stopping", e);			
			String message = activity.getResources().getString(R.string.unsupported_feature_detected);
			Intent messagePopupIntent = new Intent(activity, MessagePopupActivity.class);
			messagePopupIntent.putExtra(MessagePopupActivity.TITLE, activity.getString(R.string.error));
			// The localized message is a format string whose argument is the exception's message.
			messagePopupIntent.putExtra(MessagePopupActivity.MESSAGE, String.format(message, e.getMessage()));
			activity.startActivity(messagePopupIntent);
			// The CLOSE chunk type byte is sent as the message code to the DVM input handler.
			mApplication.getDvmInputHandler().sendMessage(
				Message.obtain(mApplication.getDvmInputHandler(), DvmChunk.Type.CLOSE.getByte()));
		}
	}

	private void onRemoved() {
		Log.v("private void onRemoved()");

		for (AbstractNode n : mDvmEvents.mRemovedNodes) {
			n.onRecursiveRemoved();
		}
	}

	private void onAdded() {
		Log.v("private void onAdded()");

		for (DvmEvents.NodeData n : mDvmEvents.mAddedNodes) {
			// The style mapping is updated before onAdded, so the node is added with its styles
			// resolved, and onUpdateStyles then applies them.
			n.mNode.updateStylesMapping();

			n.mNode.onAdded();
			n.mNode.onUpdateStyles();
		}
	}

	public void onSetAttributes() {
		Log.v("public void onSetAttributes()");

		for (Map.Entry<AbstractNode, ArrayList<AbstractNode.AttributeType>> entry : mDvmEvents.mSetAttributes.entrySet()) {
			// Each node gets a single call with every attribute recorded for it in this batch.
			entry.getKey().onSetAttributes(entry.getValue());
		}
	}
	
	public void cleanup() {
		Log.v("public void cleanup()");
		
		// Resets the registry, the listeners, the root and all four batch collections, but keeps
		// the same DvmEvents object; unregisterNode is not called, so the styles manager is not
		// touched.
		mNodes.clear();
		mNodesListeningForChildrenChanges.clear();
		mDvmEvents.mAddedNodes.clear();
		mDvmEvents.mRemovedNodes.clear();
		mDvmEvents.mSetAttributes.clear();
		mDvmEvents.mRemovedNodesParents.clear();
		mRootNode = null;
		
	}

  public void registerNodeForChildrenChanges(AbstractNode abstractNode) {
		Log.v("public void registerNodeForChildrenChanges(abstractNode='", abstractNode, "')");
		
		mNodesListeningForChildrenChanges.add(abstractNode);
  }
  
  public void unregisterNodeFromChildrenChanges(AbstractNode abstractNode) {
		Log.v("public void unregisterNodeFromChildrenChanges(abstractNode='", abstractNode, "')");
	  
		// List.remove drops only the first occurrence of a node that was registered more than
		// once.
		mNodesListeningForChildrenChanges.remove(abstractNode);
  }
}
