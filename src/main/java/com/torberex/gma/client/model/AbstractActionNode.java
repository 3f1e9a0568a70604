package com.torberex.gma.client.model;

import android.os.Handler;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Action node that can appear in menus. In QA mode, the two "ready" actions run themselves once
 * they become active.
 */
public abstract class AbstractActionNode extends AbstractNode implements IMenuActionNode {

    AbstractActionNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public AbstractActionNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public void onAdded() {
        Log.v("public void onAdded()");
        // Automatic execution happens only when QA is enabled, and only for the actions named
        // qa_menu_ready and qa_dialog_ready.
        if (getApplication().isQAEnabled()) {
            final String actionName = getActionName();
            if (actionName.equals("qa_menu_ready") || actionName.equals("qa_dialog_ready")) {
                // The Handler is bound to the Looper of the thread calling onAdded, so this must
                // run on a thread that has one.
                final Handler handler = new Handler();
                // This is a one-element array so the anonymous Runnable can decrement it. With 10
                // retries 500 ms apart, the action waits about 5 seconds after the first check
                // before it is reported as failed.
                final int[] iterationCount = {10};
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final IActionContainerNode actionContainer = getAncestor(IActionContainerNode.class);
                        // The focused node is read on every attempt, but it only feeds the error
                        // message.
                        AbstractNode focusedNode = getAncestor(UserInterfaceNode.class).getFocusedNode();
                        // The action fires only when both the action and its container are active.
                        // Otherwise it retries until the count reaches zero.
                        if (!isActionActive() || !actionContainer.isActive()) {
                            if (iterationCount[0] != 0) {
                                iterationCount[0]--;
                                handler.postDelayed(this, 500);
                            } else {
                                StringBuilder errorMessage = new StringBuilder();
                                errorMessage.append("Cannot execute qa action '").append(actionName).append("'. ");
                                if (!isActionActive()) {
                                    errorMessage.append(" (Action isn't active) ");
                                }
                                if (!actionContainer.isActive()) {
                                    errorMessage.append(" (Action container isn't active) ");
                                }
                                // This is an identity comparison. Only this exact node counts as
                                // focused.
                                if (focusedNode != AbstractActionNode.this) {
                                    errorMessage.append(" (Action node isn't the focused node) ");
                                }
                                getApplication().addQAError(errorMessage.toString());
                                // qa_error is looked up in the same action container. If it is
                                // absent, the failure is only logged, after being recorded with
                                // addQAError.
                                IMenuActionNode qaError = actionContainer.getActionNode("qa_error");
                                if (qaError != null) {
                                    Log.e("[CLIENT][MODEL] EXECUTE QAERROR");
                                    new ActionEvent(qaError).fire();
                                } else {
                                    Log.e("[CLIENT][MODEL] Cannot find qa_error action node");
                                }
                            }
                        } else {
                            // Firing is handed to the DVM input handler, not to the handler that
                            // did the polling.
                            getApplication().getDvmInputHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    new ActionEvent(AbstractActionNode.this)
                                            .fireQA();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * According to the models, this method tells if the action button should be a floating action button.
     *
     * @return True if this action button should be a floating action button.
     */
    @Override
    public boolean isFloating() {
        // Without a window or window controller, the button is never floating.
        WindowNode window = getAncestor(WindowNode.class);
        if (window != null && window.getController() != null) {

            if (!window.getController().isFloatingActionButtonEnabled()) {
                return false;
            }

            // An explicit SHOW_NEVER default view overrides FAB membership.
            final String defaultView = getAttribute(AbstractNode.AttributeType.DEFAULT_VIEW);
            if (defaultView != null && ViewType.fromDvmName(defaultView) == ViewType.SHOW_NEVER) {
                return false;
            }

            final String actionName = getActionName();
            String[] floatingActionButtonList = window.getController().getFloatingActionButtonActionList();

            if (floatingActionButtonList != null) { // The window has a valid FAB list.
                UserInterfaceNode userInterface = window.getAncestor(UserInterfaceNode.class);
                return isActionFloating(actionName, floatingActionButtonList, userInterface.getActionContainerNodes());
            }
        }
        return false;
    }

    /**
     * Checks if an action button must be a floating action button or not.
     * <p>
     * Process explained:
     * - The first action of the FAB list is always floating.
     * - An action absent from the FAB list is never floating.
     * - For any other action of the list, all the previous actions in the list are checked: if one of them is already floating,
     * we return false. If none of them is floating, we return true.
     *
     * @param actionName            Name of the action to evaluate
     * @param floatingActionButtons List of all the floating action buttons present in the application
     * @param actionsNodeList       List of all the actionContainer of the application
     * @return true if the action is floating
     */
    private boolean isActionFloating(final String actionName, final String[] floatingActionButtons, ArrayList<IActionContainerNode> actionsNodeList) {

        // The list must hold at least one entry, because index 0 is read unconditionally.
        if (floatingActionButtons[0].equals(actionName)) {
            return true;
        }

        // Matching uses equals. If a name appears twice, its first position counts.
        int indexOfActionName = Arrays.asList(floatingActionButtons).indexOf(actionName);

        if (indexOfActionName == -1) {
            return false;
        }

        // Calling isFloating on earlier entries recurses back into this method, so at most one
        // listed action floats: the first one present in any container. Example: with list [a, b,
        // c] and no node for a, b floats and c does not.
        for (int i = 0; i < indexOfActionName; i++) {
            String actionString = floatingActionButtons[i];
            for (IActionContainerNode actionsNode : actionsNodeList) {
                IMenuActionNode currentActionNode = actionsNode.getActionNode(actionString);
                if (currentActionNode != null && currentActionNode.isFloating()) { // A previous action of the FAB list is already floating
                    return false;
                }
            }
        }

        return true;
    }
}
