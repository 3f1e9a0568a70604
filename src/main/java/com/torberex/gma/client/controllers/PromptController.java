/*
 * Shows a window's dialog actions in a modal AlertDialog and turns taps on them into action
 * events. At construction it finds the DialogNode that belongs to this window, queues its active,
 * visible, not-yet-added ActionNodes, and builds and shows the dialog once. Three or fewer actions
 * become the dialog's built-in positive, negative and neutral buttons. More than three become rows
 * of a ListView inside an inflated layout. The mHasMultipleActionNodes flag, set while drawing,
 * decides which layout later addView and removeView calls use. Each tap first sends the focused
 * control's pending value and then fires an ActionEvent.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.IActionContainerNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public class PromptController extends WindowController {

	/**
	 * Created in drawMenuActionNode; stays null when the window has no qualifying actions, so
	 * onRemoved then has nothing to dismiss.
	 */
	private AlertDialog       mAlertDialog;
	/**
	 * Dialog content in button mode; child views are inserted here unless list mode is active.
	 */
	private LinearLayout      mLayout;

	private final WindowNode  mWindowNode;
	private DialogNode        mDialogNode;

	private final AlertDialog.Builder           mAlertDialogBuilder;
	/**
	 * Guards against building and showing the dialog a second time for the same controller.
	 */
	private boolean                             mActionNodesAlreadyDraw = false;
	/**
	 * Set only when more than three actions exist; from then on child views go to
	 * mMenuDialogLayout instead of mLayout.
	 */
	private boolean                             mHasMultipleActionNodes = false;
	private LinearLayout                        mMenuDialogLayout;
	private final ArrayList<IActionContainerNode>   mMenuActionContainers;
	/**
	 * Order matters: in button mode indexes 0, 1 and 2 map to the positive, negative and neutral
	 * buttons, and in list mode each index is a row position.
	 */
	private final LinkedList<ActionNode>            mAvailableActionNodes = new LinkedList<ActionNode>();


	public PromptController(final WindowNode node) {
		super(node);
		Log.v("public PromptController(node='", node, "')");
		mWindowNode = node;

		// Create main layout
		mLayout = new LinearLayout(getActivity());
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mLayout.setLayoutParams(lp);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.setGravity(Gravity.CLIP_VERTICAL);
		// setPadding takes raw pixels, not density-independent units.
		mLayout.setPadding(16, 16, 16, 16);


		// Inflated without a parent and used as dialog content only in list mode.
		mMenuDialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.gma_prompt_dialog,null);
		mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the back key does not close the dialog and the user must pick an
		// action.
		mAlertDialogBuilder.setCancelable(false);
		mMenuActionContainers = node.getAncestor(UserInterfaceNode.class).getActionContainerNodes();
		checkActionNodesAdded();
	}




	/**
	 * Only the first DialogNode whose WindowNode ancestor is this window is used, because
	 * mDialogNode is non-null after that. Each child that is active, visible and not yet marked is
	 * queued and then flagged as added, so a later scan skips it.
	 */
	private  void checkActionNodesAdded() {
		Log.v("public void checkActionNodesAdded()");
		for (final IActionContainerNode actionNode : mMenuActionContainers) {
			if (actionNode instanceof DialogNode) {

				final WindowNode windowNode = actionNode.getAncestor(WindowNode.class);
				if (mDialogNode == null && windowNode == mWindowNode) {
					mDialogNode = (DialogNode) actionNode;
					for (final ActionNode childActionNode : mDialogNode.getChildren(ActionNode.class)) {
						final boolean isAuiVisible =  (childActionNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) ?  true: false;

						//add active and visible action nodes
						if (childActionNode.isAuiActive() && isAuiVisible && !childActionNode.isAlreadyAdded()){
							mAvailableActionNodes.add(childActionNode);
							childActionNode.setAlreadyAdded(true);
						}
					}

				}
			}
		}
		// An empty queue builds no dialog and leaves mAlertDialog null.
		if (mAvailableActionNodes.size() != 0 && !mActionNodesAlreadyDraw){
			drawMenuActionNode();
			mActionNodesAlreadyDraw = true;
		}
	}




	/**
	 * Details the actions required when the node's text or name attributes are updated.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
		case TEXT:
		case NAME:
			// Update Window title if it exists.
			final UserInterfaceController parentController = mWindowNode.getAncestor(UserInterfaceNode.class).getController();
			parentController.updateWindowTitle();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}


	@Override
	public final void removeView(final AbstractNode node, final View view) {
		Log.v("public void removeView(node='", node, "', view='", view, "')");
		// Views must go to the same layout the dialog was built with.
		if (mHasMultipleActionNodes) {
			mMenuDialogLayout.removeView(view);
		} else {
			mLayout.removeView(view);
		}

	}


	@Override
	public void addView(final AbstractNode child, final AbstractController childController, final View view) {
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		if (mHasMultipleActionNodes) {
			// Index 0 places each new view ahead of the existing children.
			mMenuDialogLayout.addView(view, 0);
		} else {
			mLayout.addView(view, 0);
		}
	}


	/**
	 * Looks up the action node with the given name in the dialog and menu
	 * action containers.
	 * @return the first matching action node, or null if none is found
	 */
	public IMenuActionNode getActionNode(final String nameActionNode) {
		IMenuActionNode actionNode = null;
		// Containers are read fresh from the user-interface node on each call. Container kinds
		// other than dialog and menu are skipped.
		final ArrayList<IActionContainerNode> menuActionContainers = mWindowNode.getAncestor(UserInterfaceNode.class).getActionContainerNodes();
		for (final IActionContainerNode container : menuActionContainers) {
			if (container instanceof DialogNode || container instanceof MenuNode) {
				actionNode = container.getActionNode(nameActionNode);
				if (actionNode !=null){
					break;
				 }
			}
		}
		return actionNode;
	}

	/**
	 * Create Action Node Menu when there are 1 or more action nodes
	 */
	public void drawMenuActionNode(){
		Log.v("public void drawMenuActionNode()");

		final ListView buttonsListView = (ListView) mMenuDialogLayout.findViewById(R.id.menuPromptButtonsListView);

		// Create AlertDialog by number of action nodes
		if (mAvailableActionNodes.size() <= 3) {  // Max number of built in dialog buttons is 3

			ActionNode positiveActionNode = null;
			ActionNode negativeActionNode = null;
			ActionNode neutralActionNode = null;
			for (final ActionNode node : mAvailableActionNodes){
				// Names are compared in lower case. "Accept" becomes positive, "CANCEL" becomes
				// negative, and any other name becomes neutral. When several names match none of
				// these, the last one wins the neutral slot.
				final String actionName = node.getAuiName().toLowerCase(Locale.getDefault());
				if (actionName.contentEquals("accept")) {
					positiveActionNode = node;
				} else if(actionName.contentEquals("cancel")) {
					negativeActionNode = node;
				} else {
					neutralActionNode = node;
				}
			}
			// Only when all three roles are filled, which needs exactly three actions. The list is
			// then reordered to positive, negative, neutral to match onShow, e.g. [cancel, ok,
			// accept] becomes [accept, cancel, ok].
			if (negativeActionNode!=null && positiveActionNode != null && neutralActionNode != null){
				createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, negativeActionNode);
				createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL, neutralActionNode);
				createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, positiveActionNode);
				mAvailableActionNodes.set(0, positiveActionNode);
				mAvailableActionNodes.set(1, negativeActionNode);
				mAvailableActionNodes.set(2, neutralActionNode);
			} else {
				// Otherwise roles follow position, not name: index 0 is positive, 1 is negative
				// and 2 is neutral. So [cancel, accept] puts cancel on the positive button.
				if (mAvailableActionNodes.size()>=1) { createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0)); }
				if (mAvailableActionNodes.size()>=3) { createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL , mAvailableActionNodes.get(2)); }
				if (mAvailableActionNodes.size()>=2) { createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1)); }
			}

			mAlertDialogBuilder.setView(mLayout);
			mAlertDialog = mAlertDialogBuilder.create();
			mAlertDialog.setCanceledOnTouchOutside(false);

			// Buttons are registered with null listeners. Attaching View listeners once the dialog
			// is shown and its buttons exist lets a tap fire the action without the dialog closing
			// itself.
			mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					Log.v("public void onShow(dialog='", dialog, "')");
					Log.v("public void onShow(dialog='", dialog, "')");
					//handler to set onclick action to buttons
					if (mAvailableActionNodes.size()>=1) buttonOnShowListener(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0));
					if (mAvailableActionNodes.size()>=2) buttonOnShowListener(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1));
					// Indexes match the order fixed above, so each button fires the node whose
					// label it shows.
					if (mAvailableActionNodes.size()>=3) buttonOnShowListener(DialogInterface.BUTTON_NEUTRAL,  mAvailableActionNodes.get(2));
				}
			});

		} else { //More than 3 button. List View

			// Set before the dialog is created so child views added afterwards land in the
			// inflated layout.
			mHasMultipleActionNodes = true;

			// The adapter holds the nodes themselves, but getView replaces each row's text.
			final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(
					mDialogNode.getApplication().getActivity(),
					android.R.layout.select_dialog_item,
					android.R.id.text1,
					mAvailableActionNodes.toArray()) {


				@Override
				public View getView(final int position, View convertView, final ViewGroup parent) {
					// The row position indexes the same queue that backs the adapter and the click
					// listener.
					final ActionNode actionNode = mAvailableActionNodes.get(position);
					convertView = super.getView(position, convertView, parent);

					final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
					// The label prefers the node's text, then its name, and falls back to an empty
					// string.
					textView.setText((actionNode.hasAuiText() ? actionNode.getAuiText() : (actionNode.hasAuiName() ? actionNode.getAuiName(): "")));

					textView.setTextColor(Color.parseColor("#9476c6"));
					textView.setTextSize(16);

					final float densityScale = mDialogNode.getApplication().getActivity().getResources().getDisplayMetrics().density;
					// Converts 5dp to pixels with rounding. Density 2.0 gives 10.7, cast to 10;
					// density 1.5 gives 8.2, cast to 8.
					final int drawablePadding = (int) ( (densityScale * 5) + 0.7f);

					final IDrawableRequester action = new IDrawableRequester() {

						/**
						 * Details the actions required to add an icon to the specified menu item.
						 *
						 * {@inheritDoc}
						 */
						@Override
						public final void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy) {
							Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
							// The icon goes at the start of the label, spaced by the padding
							// computed above.
							textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							textView.setCompoundDrawablePadding(drawablePadding);
						}

					};

					return convertView;
				}
			};
			mAlertDialogBuilder.setView(mMenuDialogLayout);
			mAlertDialog = mAlertDialogBuilder.create();
			mAlertDialog.setCanceledOnTouchOutside(false);

			// The list view is made visible only in list mode.
			buttonsListView.setVisibility(View.VISIBLE);
			buttonsListView.setAdapter(adapter);
			// A row tap hides the keyboard and fires the action at the same index; the dialog
			// stays open.
			buttonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View      view,
						final int       position,
						final long      id) {
					Log.v("public void onItemClicked(parent='", parent, "', view='", view, "', position='", position, "', id='", id, "')");
					mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					fireAction(mAvailableActionNodes.get(position));
				}
			});
		} // End multiple action node list view creation

		// Requests the soft keyboard before the dialog appears.
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		mAlertDialog.show();

		// Runs after show because the dialog's window flags are only final then. Clearing both
		// flags lets the dialog take focus and input-method input, so fields inside it can be
		// typed into.
		mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}


	/**
	 * The builder only affects dialogs created later, so this must run before create(). A null
	 * listener leaves click handling to buttonOnShowListener.
	 */
	private  void createNativeDialogButton(final int buttonId, final ActionNode child) {
		Log.v("private void createNativeDialogButton(buttonId='", buttonId, "', child='", child, "')");
		final String title = (child.hasAuiText() ? child.getAuiText() : (child.hasAuiName() ? child.getAuiName(): ""));
		if (buttonId == AlertDialog.BUTTON_POSITIVE ) {
			mAlertDialogBuilder.setPositiveButton(title, null);
		} else if (buttonId == AlertDialog.BUTTON_NEGATIVE) {
			mAlertDialogBuilder.setNegativeButton(title, null);
		} else {
			mAlertDialogBuilder.setNeutralButton(title, null);
		}

	}


	private  void buttonOnShowListener(final int buttonId,final ActionNode child) {
		Log.v("private void buttonOnShowListener(buttonId='", buttonId, "', child='", child, "')");
		// Null when no button of that kind was registered, e.g. the neutral button when there are
		// only two actions.
		final Button b = mAlertDialog.getButton(buttonId);
		if (b!=null) {
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					Log.v("public void onClick(view='", view, "')");
					mAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					fireAction(child);
				}
			});
		}
	}


	/**
	 * The focused control's modified value and cursors are sent first, so they go out before the
	 * action event does.
	 */
	private void fireAction(final ActionNode node) {

		Log.v("private void fireAction(node='", node, "')");
		// Need to ensure the currently focused control has transferred its value and cursors.
		final AbstractNode focusedNode = node.getAncestor(UserInterfaceNode.class).getFocusedNode();
		// With no focused node, or a controller that is not focusable, the event fires straight
		// away.
		if(focusedNode != null) {
			final AbstractController focusedController = focusedNode.getController();
			if(focusedController instanceof AbstractFocusableController) {
				((AbstractFocusableController)focusedController).sendValueAndCursorsIfModified();
			}
		}

		final ActionEvent actionEvent = new ActionEvent(node);
		actionEvent.fire();

	}
}
