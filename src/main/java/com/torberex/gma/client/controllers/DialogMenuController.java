/*
 * Shows a menu node as a modal dialog and turns its active, visible action children into ways to
 * fire those actions. checkMenuActionNodeAdded gathers the action nodes into
 * mAvailableActionNodes. With one to three actions it orders them by role and binds them to the
 * dialog's native buttons. With more than three it fills a list view inside the inflated layout
 * instead. onSetAttribute keeps the title, icon, comment and shown state in line with the node.
 * Buttons, list items and the back key all end in an ActionEvent being fired.
 */
package com.torberex.gma.client.controllers;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.MenuDialog;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Also receives the title icon: the IMAGE case passes this controller to the drawable factory, and
 * the result comes back through onDrawableRetrieved.
 */
public final class DialogMenuController extends AbstractActionContainerController implements IDrawableRequester {
    /**
     * Set once the buttons or the list have been built, so they are built at most once per
     * controller; later calls only append to mAvailableActionNodes.
     */
    private boolean mActionNodesAlreadyDraw = false;

    /**
     * Display order of the actions: the index here is the native button slot or the list row, and
     * item clicks look nodes up by this index.
     */
    private final LinkedList<MenuActionNode> mAvailableActionNodes = new LinkedList<MenuActionNode>();

    private final LinearLayout mMenuDialogLayout;
    private final TextView mNodeComment;
    private final MenuDialog mMenuDialog;
    private final MenuNode mMenuNode;

    public DialogMenuController(final MenuNode menuNode) {
        super(menuNode);
        Log.v("public DialogMenuController(menuNode='", menuNode, "')");
        mMenuNode = menuNode;

        final LayoutInflater inflater = menuNode.getApplication().getActivity().getLayoutInflater();
        // The same inflated layout holds both the comment text and the overflow list, so either
        // feature may attach it with setView.
        mMenuDialogLayout = (LinearLayout) (inflater.inflate(R.layout.gma_widget_menu_dialog, null));
        mNodeComment = ((TextView) mMenuDialogLayout.findViewById(R.id.menuDialogNodeComment));
        mMenuDialog = new MenuDialog(menuNode.getApplication().getActivity(), menuNode);
        mMenuDialog.setCanceledOnTouchOutside(false);

        // Builds the buttons now, so they are set on the dialog before the ACTIVE attribute first
        // shows it.
        checkMenuActionNodeAdded();

        mMenuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                Log.v("public boolean onKey(dialog='", dialog, "', keyCode='", keyCode, "', event='", event, "')");
                // Only the release of the back key fires the back action, so one press fires it
                // once rather than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    IActionNode action =
                        mMenuNode.getApplication().getActivity().searchBackAction();
                    if (action != null) {
                        ActionEvent newAction = new ActionEvent(action);
                        newAction.fire();
                    }
                }
                // Every key event is consumed, so the dialog's default back handling never
                // dismisses it; closing happens only through ACTIVE, onRemoved or a fired action.
                return true;
            }
        });
    }

    @Override
    public final void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        super.onSetAttribute(attributeType);
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case TEXT:
                mMenuDialog.setTitle(mMenuNode.getAuiText());
                break;

            case IMAGE: {
                String menuDialogIcon = mMenuNode.getAuiImage();
                // An empty image value clears the icon; otherwise the icon loads through the
                // drawable factory and arrives later in onDrawableRetrieved.
                if (menuDialogIcon.isEmpty()) {
                    mMenuDialog.setIcon(null);
                } else {
                    Resources applicationResources =
                        mMenuNode.getApplication().getActivity().getResources();
                    final float menuIconSize =
                        applicationResources.getDimension(R.dimen.menu_icon_size);
                    // Width and height both come from menu_icon_size, so the title icon is
                    // requested as a square.
                    mMenuNode.getApplication()
                        .getDrawableFactory()
                        .build(this, mMenuNode)
                        .setUri(UriHelper.parseAndCleanUri(mMenuNode.getAuiImage()))
                        .setWidth(menuIconSize)
                        .setHeight(menuIconSize)
                        .fire();
                }
                break;
            }

            case COMMENT: {
                String menuComment = mMenuNode.getAuiComment();
                if (!menuComment.isEmpty()) {
                    // The layout is attached only when a comment exists (or the list needs it), so
                    // a dialog without either shows just its title and buttons.
                    mMenuDialog.setView(mMenuDialogLayout);
                    mNodeComment.setVisibility(View.VISIBLE);
                    mNodeComment.setText(menuComment);
                } else {
                    // Clearing the text as well as hiding the view leaves no stale comment if the
                    // layout is shown later for the list.
                    mNodeComment.setVisibility(View.GONE);
                    mNodeComment.setText("");
                }

                break;
            }

            case ACTIVE: {
                // Re-collecting before show picks up action nodes that became active or visible
                // since the last call; once the buttons are built they only join
                // mAvailableActionNodes.
                if (mMenuNode.isAuiActive()) {
                    checkMenuActionNodeAdded();

                    mMenuDialog.show();
                } else {
                    // Deactivating cancels the dialog rather than just hiding it, which also
                    // triggers any cancel listener of the dialog.
                    mMenuDialog.cancel();
                }
                break;
            }
        }
    }

    @Override
    public final void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
        // Callback for the title icon requested in the IMAGE case.
        mMenuDialog.setIcon(drawable);
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // Removing the node must also take its dialog off screen, since nothing else closes it.
        mMenuDialog.cancel();
    }

    private void fireAction(final MenuActionNode node) {
        Log.v("private void fireAction(node='", node, "')");
        // The result of getAncestor is dereferenced directly, so the action node is expected to
        // sit under a UserInterfaceNode.
        AbstractNode focusedNode =
            node.getAncestor(UserInterfaceNode.class).getFocusedNode();
        if (focusedNode != null) {
            AbstractController controller = focusedNode.getController();
            if (controller instanceof AbstractFocusableController) {
                // Send pending input of the focused field before the action
                ((AbstractFocusableController) controller).sendValueAndCursorsIfModified();
            }
        }

        // Fired only after the focused field's value was sent, so the action is handled with the
        // latest input.
        ActionEvent newAction = new ActionEvent(node);
        newAction.fire();
    }

    private void createNativeDialogButton(final int buttonId, final MenuActionNode child) {
        Log.v("private void createNativeDialogButton(buttonId='", buttonId, "', child='", child, "')");
        final String title;

        // Label falls back from text to name to an empty string.
        if (child.hasAuiText()) {
            title = child.getAuiText();
        } else if (child.hasAuiName()) {
            title = child.getAuiName();
        } else {
            title = "";
        }
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                fireAction(child);
            }
        };
        // Setting a button on an existing slot replaces the previous one, so each of the three
        // slots holds at most one action.
        mMenuDialog.setButton(buttonId, title, click);
    }

    private void insertMenuActionNodeAtRightPosition(
            final int indexPosition,
            final int indexFalsePosition) {
        Log.v("private void insertMenuActionNodeAtRightPosition(indexPosition='", indexPosition,
                "', indexFalsePosition='", indexFalsePosition, "')");
        // Remove the action node from its bad position and insert it at
        // the good position
        MenuActionNode actionNodeToInsert = mAvailableActionNodes.get(indexFalsePosition);
        mAvailableActionNodes.remove(indexFalsePosition);
        mAvailableActionNodes.add(indexPosition, actionNodeToInsert);
    }

    /**
     * Maps cancel and close to "cancel", and accept, yes and ok to "ok"; any other name (including
     * "no") is its own role, compared in lower case.
     */
    private static String actionRole(final MenuActionNode node) {
        String name = node.getAuiName().toLowerCase(Locale.getDefault());
        if (name.contentEquals("cancel") || name.contentEquals("close")) {
            return "cancel";
        } else if (name.contentEquals("accept") || name.contentEquals("yes") || name.contentEquals("ok")) {
            return "ok";
        }
        return name;
    }

    /**
     * Used by the ordering loop to skip a move when the target slot already holds an action of the
     * same role, so two actions such as "ok" and "yes" do not swap back and forth.
     */
    private static boolean hasSameRole(final MenuActionNode first, final MenuActionNode second) {
        return actionRole(first).equals(actionRole(second));
    }

    /**
     * Adds each active, visible child not yet marked as added, then, on the first call that finds
     * at least one, builds the native buttons or the list. The alreadyAdded flag lives on the node
     * itself, so a node is added once even across repeated calls.
     */
    private void checkMenuActionNodeAdded() {
        Log.v("public void checkMenuActionNodeAdded()");

        for (final MenuActionNode menuChild : mMenuNode.getChildren(MenuActionNode.class)) {
            boolean isAuiVisible = (menuChild.getAuiHidden() == AbstractNode.Visibility.VISIBLE);

            if (menuChild.isAuiActive() && isAuiVisible && !menuChild.isAlreadyAdded()) {
                mAvailableActionNodes.add(menuChild);
                menuChild.setAlreadyAdded(true);
            }
        }

        final int nbMenuChildActive = mAvailableActionNodes.size();
        // Nothing is built while there are no actions; a later call (for example from ACTIVE)
        // builds once some appear.
        if (!mActionNodesAlreadyDraw && nbMenuChildActive > 0) {
            // Show the native buttons
            if (nbMenuChildActive <= 3) {
                boolean correctlyOrderedActionName = false;
                // Declared outside the while loop, so once a cancel or close is seen in any pass
                // it stays true for later passes.
                boolean cancelActionFound = false;

                // Order the main dialog action if they are not already ordered
                while (!correctlyOrderedActionName) {
                    correctlyOrderedActionName = true;

                    for (int actionNodePosition = 0; actionNodePosition < nbMenuChildActive; actionNodePosition++) {
                        MenuActionNode actionNode = mAvailableActionNodes.get(actionNodePosition);
                        String actionName = actionNode.getAuiName().toLowerCase(Locale.getDefault());

                        if (actionName.contentEquals("no")) {
                            // If the no is second, there are only two buttons
                            // and no cancel was found, the no must be the first one.
                            if (mAvailableActionNodes.size() == 2) {
                                // A "no" already in the second slot is left there when a cancel
                                // was seen, since the cancel then takes the first slot.
                                if (actionNodePosition == 1 && cancelActionFound != true
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(0))) {
                                    correctlyOrderedActionName = false;
                                    insertMenuActionNodeAtRightPosition(1, 0);
                                    // Setting the index to the count ends the for loop, so the
                                    // next while pass rescans the reordered list from index 0.
                                    actionNodePosition = nbMenuChildActive;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                // If the no is not at the second position
                                if (actionNodePosition != 1
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(1))) {
                                    correctlyOrderedActionName = false;
                                    insertMenuActionNodeAtRightPosition(1, actionNodePosition);
                                    actionNodePosition = nbMenuChildActive;
                                }
                            }

                        } else if (actionName.contentEquals("cancel")
                                || actionName.contentEquals("close")) {
                            // If the cancel is second and there are only two
                            // buttons, the cancel must be the first one.
                            cancelActionFound = true;
                            if (mAvailableActionNodes.size() == 2) {
                                if (actionNodePosition == 1
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(0))) {
                                    insertMenuActionNodeAtRightPosition(0, 1);
                                    actionNodePosition = nbMenuChildActive;
                                    correctlyOrderedActionName = false;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                // If the cancel is not at the left side
                                if (actionNodePosition != 0
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(0))) {
                                    correctlyOrderedActionName = false;
                                    insertMenuActionNodeAtRightPosition(0, actionNodePosition);
                                    actionNodePosition = nbMenuChildActive;
                                }
                            }

                        } else if (actionName.contentEquals("accept")
                                || actionName.contentEquals("yes")
                                || actionName.contentEquals("ok")) {
                            // If the yes is first and there are only two buttons,
                            // the yes must be the second one.
                            if (mAvailableActionNodes.size() == 2) {
                                // Example: [Yes, No] has "yes" at index 0 with a role unlike "no",
                                // so they swap to [No, Yes]; the next pass moves nothing.
                                if (actionNodePosition == 0
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(1))) {
                                    insertMenuActionNodeAtRightPosition(1, 0);
                                    actionNodePosition = nbMenuChildActive;
                                    correctlyOrderedActionName = false;
                                }
                            } else if (mAvailableActionNodes.size() > 2) {
                                // If the yes is not at the right side
                                if (actionNodePosition != 2
                                        && !hasSameRole(actionNode, mAvailableActionNodes.get(2))) {
                                    correctlyOrderedActionName = false;
                                    insertMenuActionNodeAtRightPosition(2, actionNodePosition);
                                    actionNodePosition = nbMenuChildActive;
                                }
                            }

                        }
                    }
                }

                // Slot mapping after ordering: a single action is positive; two become negative
                // then positive; three become neutral, negative, positive, so index 0 is the
                // cancel-like slot and the last index the accept-like slot.
                if (mAvailableActionNodes.size() == 1) {
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(0));
                } else if (mAvailableActionNodes.size() == 2) {
                    createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(0));
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(1));
                } else {
                    createNativeDialogButton(DialogInterface.BUTTON_NEUTRAL, mAvailableActionNodes.get(0));
                    createNativeDialogButton(DialogInterface.BUTTON_NEGATIVE, mAvailableActionNodes.get(1));
                    createNativeDialogButton(DialogInterface.BUTTON_POSITIVE, mAvailableActionNodes.get(2));
                }

            } else {// Show the buttons list

                // The adapter gets an array copy of the list for its items, while getView reads
                // the node for each row from mAvailableActionNodes at the same position.
                ListAdapter adapter =
                    new ArrayAdapter<Object>(
                            mMenuNode.getApplication().getActivity(),
                            android.R.layout.select_dialog_item,
                            android.R.id.text1,
                            mAvailableActionNodes.toArray()) {
                        @Override
                        public View getView(
                                final int position,
                                final View convertView,
                                final ViewGroup parent) {
                            final MenuActionNode menuActionNode = mAvailableActionNodes.get(position);

                            // The superclass writes the array element's text into text1; that text
                            // is overwritten just below with the node's text or name.
                            View v = super.getView(position, convertView, parent);
                            final TextView listedItem = (TextView) v.findViewById(android.R.id.text1);

                            listedItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                            String childText;
                            if (menuActionNode.hasAuiText()) {
                                childText = menuActionNode.getAuiText();
                            } else if (menuActionNode.hasAuiName()) {
                                childText = menuActionNode.getAuiName();
                            } else {
                                childText = "";
                            }

                            listedItem.setText(childText);
                            listedItem.setTag(menuActionNode);
                            // The icon is cleared first because list rows are recycled, and a
                            // reused view could otherwise show the icon of the node it displayed
                            // before.
                            listedItem.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                            final int menuIconSize =
                                    menuActionNode.getApplication().getActivity().getResources().getDimensionPixelSize(
                                        R.dimen.menu_icon_size);

                            // 5dp converted to pixels
                            final int paddingLeft =
                                    (int) ((5 * mMenuNode.getApplication().getActivity().getResources().getDisplayMetrics().density) + 0.7f);

                            IDrawableRequester drawableRequester = new IDrawableRequester() {
                                @Override
                                public final void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy) {
                                    Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
                                    // The icon can arrive after the row view was reused for
                                    // another node, so it is applied only while the tag still
                                    // names this node.
                                    if (listedItem.getTag() == menuActionNode) {
                                        listedItem.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                        listedItem.setCompoundDrawablePadding(paddingLeft);
                                    }
                                }
                            };

                            // Rows without an image send no request and keep no icon.
                            if (menuActionNode.getAuiImage() != null && !menuActionNode.getAuiImage().isEmpty()) {
                                mMenuNode.getApplication()
                                    .getDrawableFactory()
                                    .build(drawableRequester, mMenuNode)
                                    .setUri(UriHelper.parseAndCleanUri(menuActionNode.getAuiImage()))
                                    .setWidth(menuIconSize)
                                    .setHeight(menuIconSize)
                                    .fire();
                            }

                            return v;
                        }
                    };

                // The list lives in the same layout as the comment, so the layout is attached here
                // even when there is no comment.
                mMenuDialog.setView(mMenuDialogLayout);
                final ListView buttonsListView =
                    ((ListView) mMenuDialogLayout.findViewById(R.id.menuDialogButtonsListView));
                final View divider = mMenuDialogLayout.findViewById(R.id.menuDialogDivider);

                // The divider is shown only when a comment sits above the list; otherwise it keeps
                // the visibility set by the layout.
                if (!mMenuNode.getAuiComment().isEmpty()) {
                    divider.setVisibility(View.VISIBLE);
                }

                buttonsListView.setVisibility(View.VISIBLE);
                buttonsListView.setAdapter(adapter);

                buttonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            final AdapterView<?> parent,
                            final View view,
                            final int position,
                            final long id) {
                        Log.v("public void onItemClick(parent='", parent, "', view='", view, "', position='",
                                position, "', id='", id, "')");
                        // The clicked row's position indexes the live list, matching the order in
                        // which the rows were built.
                        fireAction(mAvailableActionNodes.get(position));
                    }
                });
            }

            // Set after either branch, so later calls never rebuild the buttons or the list.
            mActionNodesAlreadyDraw = true;
        }
    }
}
