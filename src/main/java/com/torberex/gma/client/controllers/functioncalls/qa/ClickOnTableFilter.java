/*
 * Acts on the filter of the focused full-screen table. A call while the filter is collapsed
 * expands it. A call while it is already expanded queues a Keystroke on the application, which
 * types into the filter when dispatched. Both cases reply 0, and with no focused table controller
 * an error is raised instead. The focused table is looked up again at dispatch time, so the key
 * goes to whichever table is focused then.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.view.KeyEvent;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.core.android.Log;

public class ClickOnTableFilter extends AbstractFunctionCall {

    @Override
    public void invoke(Object[] args) throws RuntimeException {

        Log.v("public void invoke(args='", args, "')");

        if (args.length != 0) {
            throwIllegalArgumentException(Arg.NO);
        }

        TableController tableController = getFocusedTableFullScreenController();
        if (tableController != null) {
            if (tableController.isFilterExpanded()) {
                Application application = ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication();
                // The event is only built here; it takes effect when the application later
                // dispatches the queued Keystroke.
                KeyEvent event = new KeyEvent(0L, "", 0, 0);
                Keystroke keystroke = new Keystroke(event);
                application.addQASendEvent(keystroke);
            } else {
                tableController.expandFilter();
            }
            returnValues(0);
        } else {
            raiseError("No filter action available because a table is not focused or is inline");
        }
    }

    /*
     * Returns the table controller of the focused table node, or null if the focused node is not a table.
     */
    private TableController getFocusedTableFullScreenController() {
        AbstractClientActivity clientActivity = (AbstractClientActivity) getCurrentActivity();
        AbstractNode node = clientActivity.getCurrentApplication().getUserInterfaceNode().getFocusedNode();
        TableController tableController = null;

        // Both checks are needed: a TableNode whose controller isn't a TableController yields
        // null. A null focused node also yields null, because instanceof is false for null.
        if ((node instanceof TableNode) && (node.getController() instanceof TableController)) {
            tableController = ((TableController) node.getController());
        }
        return tableController;
    }

    /**
     * Key event typed into the focused table filter when dispatched
     */
    private class Keystroke implements SendEvents.IEvent {

        /**
         * Holds the event given at construction; dispatch passes it unchanged to the filter.
         */
        KeyEvent mEvent;

        public Keystroke(KeyEvent event) {
            Log.v("public Keystroke(event='", event, "')");

            this.mEvent = event;
        }

        @Override
        public void dispatch() {
            // Resolving the table again, instead of keeping the one seen in invoke, means a focus
            // change before dispatch redirects the key. With no focused table at that moment,
            // dispatch does nothing.
            TableController tableController = getFocusedTableFullScreenController();
            if (tableController != null) {
                tableController.typeInFilter(mEvent);
            }
        }
    }
}
