package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.controllers.AbstractLineActionsContainerController;
import com.torberex.gma.client.controllers.IMultipleValuesContainerController;
import com.torberex.gma.core.android.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Multiple values containers are TableNode and ScrollGridNode.<br/>
 * Multiple values containers can produce several line controllers.<br />
 * These controllers are grouped together because they share the same value nodes offset.
 */

public abstract class AbstractMultipleValuesContainerNode extends AbstractGridLayoutableNode implements IActionNode {

    /**
     * Each entry represents one visible line, shared by the value nodes of every container at that
     * index.
     */
    private final List<AbstractLineController> mLineControllers = new ArrayList<>();

    /**
     * Constructor to create a new MultipleValuesContainerNode instance
     *
     * @param application       reference to the application (for instance used to access some configuration)
     * @param id                id of the node
     * @param parentNode        parent node
     */
    public AbstractMultipleValuesContainerNode(Application application, int id, AbstractNode parentNode) {
        super(application, id, parentNode);
        Log.v("public AbstractMultipleValuesContainerNode(app='", application, "', idRef='", id, "', parent='", parentNode, "')");
    }

    public abstract String getAuiFilter();

    public abstract boolean isFocusOnField();

    public abstract int getAuiCurrentRow();

    public abstract boolean isAuiActive();

    public abstract boolean isAuiNoFilter();

    public abstract int getAuiOffset();

    @Override
    public abstract AbstractLineActionsContainerController getController();

    /**
     * Create a controller for the multiple values controllers.
     * Should be implemented in each class extending AbstractMultipleValuesContainerNode
     *
     * @param valueNode the value node that serve as the creation node of the line controller
     * @return instance of a class extending AbstractLineController
     */
    public abstract AbstractLineController createLineController(ValueNode valueNode);

    /**
     * Created controller are added here so they can be easily compared and used
     *
     * @param valueNode The ValueNode
     * @return the existing line controller sharing the value node's index, or the newly created line controller
     */
    public AbstractLineController addLineController(final ValueNode valueNode) {
        Log.v("public AbstractLineController addLineController(valueNode='", valueNode, "')");
        // The container's controller must implement IMultipleValuesContainerController. Otherwise
        // this throws before any line is created.
        if (!(getController() instanceof IMultipleValuesContainerController)) {
            throw new RuntimeException("Controller of the multiple value nodes container should implement the interface IMultipleValuesContainerController");
        }
        final IMultipleValuesContainerController multipleValuesContainerController = (IMultipleValuesContainerController) getController();

        final IValueContainerNode valueContainerNode = valueNode.getAncestor(IValueContainerNode.class);
        // A value node joins an existing line only if that line's creation node has the same index
        // and sits in a different value container. Example: column A index 2 creates the line, and
        // column B index 2 joins it. A second node from column A with index 2 gets a new line.
        for (final AbstractLineController controller : mLineControllers) {
            final ValueNode node = controller.getCreationNode();
            final IValueContainerNode nodeContainer = node.getAncestor(IValueContainerNode.class);
            if (nodeContainer != valueContainerNode && node.getIndex() == valueNode.getIndex()) {
                controller.getValueNodes().add(valueNode);
                return controller;
            }
        }
        AbstractLineController controller = createLineController(valueNode);
        if (mLineControllers.add(controller)) {
            // The container controller is told the index of the node that created the line.
            multipleValuesContainerController.onLineControllerAdded(valueNode.getIndex(), controller);
            return controller;
        }
        throw new RuntimeException(getClass().getSimpleName() + " line controller should always be created");
    }

    /**
     * Deleted controller are removed from the multiple values container node here
     *
     * @param lineController The line controller to remove
     */
    public void removeLineController(final AbstractLineController lineController) {
        Log.v("public void removeLineController(lineController='", lineController, "')");
        if (!(getController() instanceof IMultipleValuesContainerController)) {
            throw new RuntimeException("Controller of the multiple value nodes container should implement the interface IMultipleValuesContainerController");
        }
        final IMultipleValuesContainerController multipleValuesContainerController = (IMultipleValuesContainerController) getController();
        // The controller is notified while the line is still in the list, and removal follows.
        multipleValuesContainerController.onLineControllerRemoved(lineController);
        mLineControllers.remove(lineController);
    }

    public List<AbstractLineController> getLineControllers() {
        return mLineControllers;
    }

    /**
     * Action lookup is delegated to the enclosing window. Without a window, this returns null.
     */
    public IMenuActionNode getActionNode(String actionName) {
        WindowNode window = this.getAncestor(WindowNode.class);
        if (window != null) {
            return window.getActionNode(actionName);
        }
        return null;
    }

    /**
     * Get all actions available for rows
     *
     * @return rowbound actions
     */
    public Iterable<TableActionNode> getRowBoundActions() {
        final ArrayList<TableActionNode> rowBoundActions = new ArrayList<>();
        final TableActionsNode tableActionsNode = getFirstChild(TableActionsNode.class);
        // If there is no TableActionsNode, or it is inactive, the result is empty.
        if (tableActionsNode != null &&
                tableActionsNode.isAuiActive()) {
            for (TableActionNode tableAction : tableActionsNode.getChildren(TableActionNode.class)) {
                // The table action points to its real action through an id reference, which is
                // resolved through the nodes manager.
                ActionNode action = (ActionNode) getNodesManager().getNode(tableAction.getAuiActionIdRef());
                // The action must be row bound, visible according to shouldActionsBeVisible, and
                // not hidden. Not having a hidden attribute at all counts as visible.
                if (tableAction.isAuiRowBound() &&
                        shouldActionsBeVisible(action) &&
                        (!tableAction.hasAuiHidden() || tableAction.getAuiHidden() == Visibility.VISIBLE)) {
                    rowBoundActions.add(tableAction);
                }
            }
        }
        return rowBoundActions;
    }

    public boolean shouldActionsBeVisible(ActionNode action) {
        Log.v("public boolean shouldActionsBeVisible(action='", action, "')");
        final IActionNode backAction = getApplication().getActivity().searchBackAction();
        // The activity's back action and any action whose default view is SHOW_NEVER are excluded.
        return (backAction == null || !backAction.getActionName().equals(action.getAuiName())) && action.getAuiDefaultView() != ViewType.SHOW_NEVER;
    }

    public boolean isFilterEnabled() {
        // Filtering requires the container to be active and filtering not to be disabled.
        return !isAuiNoFilter() && isAuiActive();
    }

}
