/*
 * Shows a dialog's visible actions as the action bar's drop-down list navigation and turns a
 * picked entry into an action event. The constructor switches the bar to list mode, then registers
 * an adapter and a listener that both read the dialog's visible child actions again on each call.
 * As the dialog turns active or inactive, onSetAttribute switches list mode on or off. On
 * reactivation, updateCurrentItem reselects the entry whose name matches the current window, or
 * the left pane of that window's split view. onRemoved returns the bar to standard mode.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DialogNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.ArrayList;
import java.util.List;

public class NavigatorDialogController extends AbstractActionContainerController
{
    private final DialogNode mDialog;
    /**
     * Starts true so that only the first onNavigationItemSelected call is skipped. That call
     * clears it, and nothing sets it back.
     */
    private boolean mIgnoreItemSelectedEvent = true;

    public NavigatorDialogController(final DialogNode dialog)
    {
        super(dialog);

        Log.v("public NavigatorDialogController(dialog='", dialog, "')");

        mDialog = dialog;

        final ActionBar actionBar = enableListNavigationMode();

        // Checked once at construction, against the actions visible at that moment: if any of them
        // has an image, every row reserves an image view, otherwise every row hides it.
        boolean hasImage = false;

        for (final ActionNode action : getVisibleActionNodes())
        {
            if (action.hasAuiImage())
            {
                hasImage = true;
                break;
            }
        }

        // Copied into a final local so the anonymous adapter can capture it.
        final boolean finalHasImage = hasImage;

        final BaseAdapter adapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                // Count and rows rebuild the visible list on each call, so positions follow the
                // dialog's current children and their visibility.
                return getVisibleActionNodes().size();
            }

            @Override
            public Object getItem(final int position)
            {
                // The position itself serves as both item and id. The listener maps a position
                // back to its action through getVisibleActionNodes.
                return position;
            }

            @Override
            public long getItemId(final int position)
            {
                return position;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent)
            {
                final View view;

                // Reuses a recycled row when one is offered; otherwise inflates the drop-down row
                // layout without attaching it to the parent.
                if (convertView != null)
                {
                    view = convertView;
                }
                else
                {
                    view = mDialog.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_navigator_spinner_dropdown_item, null);
                }

                final ActionNode action = getVisibleActionNodes().get(position);
                final TextView text = (TextView) view.findViewById(R.id.navigatorSpinnerDropdownItemTextView);
                final ImageView image = (ImageView) view.findViewById(R.id.navigatorSpinnerDropdownItemImageView);

                // Falls back to the action's name when it has no text.
                text.setText(action.hasAuiText() ? action.getAuiText() : action.getAuiName());

                // Load the image if at least one action has one
                if (finalHasImage)
                {
                    // The icon is requested as a square at the platform app icon size.
                    final float imageSize = mDialog.getApplication().getActivity().getResources().getDimension(android.R.dimen.app_icon_size);

                    // Load the image of the corresponding action
                    final Object requestToken = new Object();
                    // A fresh token is tagged on the image view before the asynchronous load
                    // starts. If the row is recycled for another position before the drawable
                    // arrives, the tag no longer matches, and the identity check below drops the
                    // stale drawable.
                    image.setTag(requestToken);
                    mDialog.getApplication().getDrawableFactory().build(new IDrawableRequester()
                    {
                        @Override
                        public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy)
                        {
                            Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
                            if (image.getTag() == requestToken)
                            {
                                image.setImageDrawable(drawable);
                            }
                        }
                    }, mDialog).setUri(UriHelper.parseAndCleanUri(action.getAuiImage())).setWidth(imageSize).setHeight(imageSize).fire();
                }
                else
                {
                    // All actions have no image so hide the image view
                    image.setVisibility(View.GONE);
                }

                return view;
            }
        };

        // Register list navigation callbacks
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener()
        {
            @Override
            public boolean onNavigationItemSelected(final int itemPosition, final long itemId)
            {
                Log.v("public boolean onNavigationItemSelected(itemPosition='", itemPosition, "', itemId='", itemId, "')");

                // The first call only clears the flag and fires nothing. Every later call fires an
                // action event, unless the pick matches the split view's left pane.
                if (mIgnoreItemSelectedEvent)
                {
                    // Ignore the first selection event
                    mIgnoreItemSelectedEvent = false;
                }
                else
                {
                    // Check if the selected item would change an already selected left action of a split view
                    final UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);
                    // With no current window, or no split view, the check is skipped and the event
                    // is always fired.
                    final WindowNode currentWindow = ui.getCurrentWindowNode();

                    if (currentWindow != null)
                    {
                        final ActionNode action = getVisibleActionNodes().get(itemPosition);
                        final WindowSplitViewController splitViewController = currentWindow.getSplitViewController();

                        if (splitViewController != null)
                        {
                            final WindowNode leftPane = splitViewController.getLeftPaneNode();

                            // Picking the action whose name equals the left pane already shown
                            // counts as handled without firing another event. For example, with a
                            // left pane and an action both named the same, nothing is sent.
                            if (leftPane != null && leftPane.getAuiName().equals(action.getAuiName()))
                            {
                                return true;
                            }
                        }
                    }

                    // Send an action event on selected action
                    final ActionNode action = getVisibleActionNodes().get(itemPosition);
                    new ActionEvent(action).fire();
                }

                return true;
            }
        });
    }

    @Override
    public void onSetAttribute(final AbstractNode.AttributeType attributeType)
    {
        super.onSetAttribute(attributeType);

        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType)
        {
            case ACTIVE:
                // The order matters here: list mode is enabled first, because updateCurrentItem
                // does nothing unless the bar is already in list mode.
                if (mDialog.isActive())
                {
                    // When the dialog is again active, restore the list navigation mode.
                    enableListNavigationMode();
                    updateCurrentItem();
                }
                else
                {
                    // When the dialog is inactive, remove list navigation mode.
                    disableListNavigationMode();
                }
                break;

        default:
            break;
        }
    }

    @Override
    public final void onRemoved()
    {
        Log.v("public void onRemoved()");

        // Restores standard navigation so the bar stops showing this dialog's list once the dialog
        // is removed.
        disableListNavigationMode();
    }

    /**
     * Update the displayed action if needed.
     */
    public void updateCurrentItem()
    {
        Log.v("public void updateCurrentItem()");

        final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);

        // Acts only while the bar is in list mode; in any other mode the selection is left
        // untouched.
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)
        {
            final UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);
            WindowNode window = ui.getCurrentWindowNode();

            // At least one window should be displayed
            if (window == null)
            {
                // Thrown when the interface has no current window at all.
                throw new AssertionError();
            }

            final WindowSplitViewController splitViewController = window.getSplitViewController();

            if (splitViewController != null)
            {
                // With a split view, the match is made against the left pane instead. If that pane
                // is null, nothing is selected.
                window = splitViewController.getLeftPaneNode();
            }

            if (window != null)
            {
                // Counts only visible actions, so the index matches the adapter's positions. The
                // first name match is selected: with visible actions A, B and C and a window named
                // B, position 1 is chosen. With no match, the selection is left as it was.
                int i = 0;

                for (final ActionNode action : getVisibleActionNodes())
                {
                    if (action.getAuiName().equals(window.getAuiName()))
                    {
                        actionBar.setSelectedNavigationItem(i);
                        return;
                    }

                    i++;
                }
            }
        }
    }

    /**
     * Enable the list navigation mode.
     * @return the action bar. To avoid retrieving it twice.
     */
    public ActionBar enableListNavigationMode()
    {
        Log.v("public ActionBar enableListNavigationMode()");

        final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);
        final UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);

        // The window icon is refreshed before switching to list mode; disableListNavigationMode
        // refreshes it after switching back to standard.
        ui.getController().updateWindowIcon();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        return actionBar;
    }

    /**
     * Disable the list navigation mode.
     * @return the action bar. To avoid retrieving it twice.
     */
    public ActionBar disableListNavigationMode()
    {
        Log.v("public ActionBar disableListNavigationMode()");

        final ActionBar actionBar = ActivityHelper.getSupportActionBar(mDialog);

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        final UserInterfaceNode ui = mDialog.getAncestor(UserInterfaceNode.class);

        // Update window icon in action bar
        ui.getController().updateWindowIcon();

        return actionBar;
    }

    /**
     * Get all visible child actions.
     * @return all visible child actions.
     */
    private List<ActionNode> getVisibleActionNodes()
    {
        // Builds a new list on each call, keeping the dialog's child order and dropping actions
        // that are not visible.
        final List<ActionNode> actionNodes = new ArrayList<ActionNode>();

        for (final ActionNode actionNode : mDialog.getChildren(ActionNode.class))
        {
            if (actionNode.isVisible())
            {
                actionNodes.add(actionNode);
            }
        }

        return actionNodes;
    }
}
