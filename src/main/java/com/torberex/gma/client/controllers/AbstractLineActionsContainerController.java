/*
 * Handles taps, focus and the action-bar filter for a container of rows, turning each gesture into
 * events on the container node. A click records a pending LineAction, with an optional object such
 * as a row-bound TableActionNode, and asks for focus if needed. If the touched row is already
 * current, the action runs at once; otherwise a CURRENT_ROW configure event selects the row.
 * tryToExecuteTableLineAction also runs, through the input handler's queue, each time the
 * controller gains focus, and it resets the pending action to NONE after every run. The filter
 * lives in a menu item whose EditText sends its text as a FILTER configure event through a
 * TextWatcher kept in the view's tag.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;

import com.torberex.gma.client.ActionBarManager;
import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

public abstract class AbstractLineActionsContainerController extends AbstractFocusableController {
	/**
	 * Style attribute names read from the container node; reduceFilter defaults to true and,
	 * together with the node's filter flag, decides whether the filter menu item exists at all.
	 */
	private static final String REDUCE_FILTER = "reduceFilter";
	private static final String HIGHLIGHT_CURRENT_ROW_STYLE = "highlightCurrentRow";
	private static final String HIGHLIGHT_CURRENT_CELL_STYLE = "highlightCurrentCell";
	private final AbstractMultipleValuesContainerNode mMultipleValuesContainerNode;
	private final boolean mHighlightCurrentRow;
	private final boolean mReduceFilter;
	/**
	 * Passed with FILTER_MENU_ITEM_ID to the action bar manager when the filter item is created or
	 * looked up.
	 */
	private static final int FILTER_ACTION = 0;

	/**
	 * Gesture waiting for its row to become current or for focus; the object that goes with it
	 * sits in mDelayedLineActionObject, and setLineAction always overwrites both together.
	 */
	private LineAction mDelayedLineAction = LineAction.NONE;
	private Object mDelayedLineActionObject;
	private static final int FILTER_MENU_ITEM_ID = -1;
	/**
	 * Null until invalidateFilterMenuItem finds the filter enabled and reduced, and set back to
	 * null when either condition stops holding; typeInFilter needs it set, while the other filter
	 * methods check it.
	 */
	private MenuItem mFilterMenuItem = null;

	public enum LineAction {
		NONE,
		SINGLE_TAP,
		ROWBOUND_BUTTON,
		ROWBOUND_MENU_BUTTON,
		ROW_DELETION,
	}

	AbstractLineActionsContainerController(AbstractMultipleValuesContainerNode multipleValuesContainerNode) {
		super(multipleValuesContainerNode);
		Log.v("public AbstractLineActionsContainerController(multipleValuesContainerNode='", multipleValuesContainerNode, "')");
		mMultipleValuesContainerNode = multipleValuesContainerNode;

		// Row highlighting is read once here, whereas cell highlighting is re-read on each call to
		// shouldHighlightCurrentCell.
		mHighlightCurrentRow = multipleValuesContainerNode.getStyleAttributeBool(HIGHLIGHT_CURRENT_ROW_STYLE, false);
		mReduceFilter = multipleValuesContainerNode.getStyleAttributeBool(REDUCE_FILTER, true);
	}

	/**
	 * Clears the companion object, so a ROWBOUND_BUTTON action has to be set through the
	 * two-argument form to carry its TableActionNode.
	 */
	void setLineAction(LineAction lineAction) {
		Log.v("public void setLineAction(lineAction='", lineAction, "')");
		setLineAction(lineAction, null);
	}

	void setLineAction(LineAction lineAction, Object object) {
		mDelayedLineAction = lineAction;
		mDelayedLineActionObject = object;
	}

	LineAction getLineAction() {
		return mDelayedLineAction;
	}

	Object getLineActionObject() {
		return mDelayedLineActionObject;
	}

	/**
	 * Runs the pending action and then resets it to NONE in every case, so each gesture fires at
	 * most once; ROWBOUND_MENU_BUTTON and NONE do nothing but the reset.
	 */
	void tryToExecuteTableLineAction(int position) {
		Log.v("public void tryToExecuteTableLineAction(position='", position, "')");
		// Read before the reset at the end, so the runnable posted below still holds the
		// TableActionNode after the fields are cleared.
		final Object actionObject = getLineActionObject();
		switch (getLineAction()) {
			case SINGLE_TAP:
				// The container's own action is sent first; then, if the window has a split view,
				// that split view gets its implicit left action.
				new ActionEvent(mMultipleValuesContainerNode).fire();
				WindowSplitViewController splitViewController = mMultipleValuesContainerNode.getAncestor(WindowNode.class).getSplitViewController();
				if (splitViewController != null)
					splitViewController.triggerImplicitLeftAction();
				break;
			case ROWBOUND_BUTTON:
				// Deferred to the view's message queue; by the time it runs, the container may
				// have no window ancestor, so that is checked before the button's action fires.
				getView().post(new Runnable() {
					@Override
					public void run() {

						WindowNode win = mMultipleValuesContainerNode.getAncestor(WindowNode.class);
						if (actionObject instanceof TableActionNode && null != win) {
							new ActionEvent((IActionNode) actionObject).fire();
						}
					}
				});

				break;
			case ROW_DELETION:
				// Fires only when the node declares an action named "delete"; otherwise the
				// deletion gesture is dropped.
				IActionNode deleteAction = mMultipleValuesContainerNode.getActionNode("delete");
				if (null != deleteAction) {
					new ActionEvent(deleteAction).fire();
				}
				break;

			case ROWBOUND_MENU_BUTTON:
			default:
				break;
		}
		setLineAction(LineAction.NONE);
	}
	
	/**
	 * Asks for the row to become current by sending its position as CURRENT_ROW; selecting a row
	 * does not by itself run the pending line action.
	 */
	public void selectRow(AbstractNode currentRowNode,int rowPosition) {
		Log.v("public void selectRow(currentRowNode='", currentRowNode, "', rowPosition='", rowPosition, "')");
		new ConfigureEvent(currentRowNode)
        	.add(AbstractNode.AttributeType.CURRENT_ROW, Integer.toString(rowPosition))
        	.fire();
	}

	/**
	 * Example: with current row 3, a tap on row 3 fires SINGLE_TAP and then resends CURRENT_ROW 3,
	 * while a tap on row 5 only sends CURRENT_ROW 5 and leaves SINGLE_TAP pending.
	 */
	void onItemClicked(AbstractNode currentRowNode, int position) {
        Log.v("public void onItemClicked(position='", position, "')");
        setLineAction(LineAction.SINGLE_TAP);
        if (!mMultipleValuesContainerNode.isFocused()) {
            sendFocusRequest(mMultipleValuesContainerNode, 0);
        }
        if (mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
            tryToExecuteTableLineAction(position);
        }
        selectRow(currentRowNode,position);
    }

    /**
     * Records no line action; a long press only brings focus and selects the row when it is not
     * already current.
     */
    void onItemLongClicked(AbstractNode currentRowNode, int position) {
        Log.v("public boolean onItemLongClicked(position='", position, "')");
        if (!mMultipleValuesContainerNode.isFocused()) {
            sendFocusRequest(mMultipleValuesContainerNode, 0);
        }
        if (mMultipleValuesContainerNode.getAuiCurrentRow() != position) {
        	selectRow(currentRowNode,position);
        }
    }

    /**
     * When the container is unfocused, this only requests focus, and ROW_DELETION waits for
     * onFocusedChanged to run it against the row that is current then. When focused, the current
     * row is deleted at once and any other row is selected first.
     */
    public void onDeleteButtonClicked(AbstractNode currentRowNode, int position) {
        Log.v("public void onDeleteButtonClicked(position='", position, "')");
        setLineAction(LineAction.ROW_DELETION);
        if (mMultipleValuesContainerNode.isFocused()) {
            if (mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
                tryToExecuteTableLineAction(position);
            } else {
            	selectRow(currentRowNode,position);
            }
        } else {
            sendFocusRequest(mMultipleValuesContainerNode, 0);
        }
    }

    /**
     * Unlike deletion, focus is requested and the row is handled in the same call, with the
     * TableActionNode carried as the line-action object.
     */
    void onRowBoundButtonClicked(AbstractNode currentRowNode, int position, TableActionNode tableActionNode) {
        Log.v("public void onRowBoundButtonClicked(position='", position, "')");
        setLineAction(LineAction.ROWBOUND_BUTTON, tableActionNode);
        if (!mMultipleValuesContainerNode.isFocused()) {
            sendFocusRequest(mMultipleValuesContainerNode, 0);
        }
        if (mMultipleValuesContainerNode.getAuiCurrentRow() == position) {
            tryToExecuteTableLineAction(position);
        } else {
        	selectRow(currentRowNode,position);
        }
    }

	boolean shouldHighlightCurrentRow() {
		Log.v("public boolean shouldHighlightCurrentRow()");
		return mHighlightCurrentRow;
	}

	boolean shouldHighlightCurrentCell() {
		Log.v("public boolean shouldHighlightCurrentCell()");
		// The style wins when it is set; otherwise the default follows the node's focus-on-field
		// flag.
		return mMultipleValuesContainerNode.getStyleAttributeBool(HIGHLIGHT_CURRENT_CELL_STYLE, mMultipleValuesContainerNode.isFocusOnField());
	}

	private boolean shouldReduceFilter() {
		Log.v("public boolean shouldDisableFilter()");
		return mReduceFilter;
	}
	
	/**
	 * Sends the whole filter text as one FILTER configure event; called by the TextWatcher and
	 * when the edit text and the node disagree.
	 */
	private void updateFilter(String filter) {
		Log.v("private void updateFilter(filter='", filter, "')");
	    ConfigureEvent configureEvent = new ConfigureEvent(mMultipleValuesContainerNode);
	    configureEvent.add(AbstractNode.AttributeType.FILTER, filter);    
	    configureEvent.fire();
	}
	
	/**
	 * Requires the filter menu item to exist; replacing the text triggers the stored TextWatcher,
	 * which then sends the characters as the new filter.
	 */
	public void typeInFilter(KeyEvent keyEvent){
		Log.v("public void typeInFilter(keyEvent='", keyEvent, "')");
		EditText editText = (EditText)mFilterMenuItem.getActionView().findViewById( R.id.filter_edit );
		editText.setText(keyEvent.getCharacters() );
	}

	@Override
	public void onFocusedChanged(boolean isFocused) {
		super.onFocusedChanged(isFocused);
		Log.v("public void onFocused(polarity='", isFocused, "')");
		if (isFocused) {
			// Queued on the input handler, so the filter refresh and the pending action run later
			// and read the current row at that moment, not at the focus change.
			getApplication().getDvmInputHandler().post(new Runnable() {
				@Override
				public void run() {
					if (mMultipleValuesContainerNode.isFilterEnabled()) {
						invalidateFilterMenuItem();
					}
					tryToExecuteTableLineAction(mMultipleValuesContainerNode.getAuiCurrentRow());
				}
			});

		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Drops the filter entry from the activity menu by its item id, and only when one was
		// created.
		if (mFilterMenuItem != null) {
			Menu activityMenu = getActivity().getMenu();
			activityMenu.removeItem(mFilterMenuItem.getItemId());
		}
	}
	
	public boolean isFilterExpanded() {
		return mFilterMenuItem != null && mFilterMenuItem.isActionViewExpanded();
	}
	
	/**
	 * Does nothing unless the filter is enabled and its item exists; an item that is already
	 * expanded is left alone, so the expand listener runs only on a real expansion.
	 */
	public void expandFilter() {
		Log.v("public void expandFilter()");
		if (mMultipleValuesContainerNode.isFilterEnabled() && mFilterMenuItem != null) {
			if (!mFilterMenuItem.isActionViewExpanded())
				mFilterMenuItem.expandActionView();
		}
	}
	
	void refreshActionsVisibility() {
		Log.v("public void refreshActionsVisibility()");
		if (mFilterMenuItem != null) {
			// Shown only while the container is active and its window allows actions; in every
			// other case the item is hidden, not removed.
			mFilterMenuItem.setVisible(mMultipleValuesContainerNode.isAuiActive()
				&& mMultipleValuesContainerNode.getAncestor(WindowNode.class).canDisplayActions());
		}
	}

	
	/**
	 * Defers invalidateFilterMenuItem to the list view's message queue.
	 */
	void postInvalidateFilterMenuItem(GeneroListView listView) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				invalidateFilterMenuItem();
			}
		});
	}

	/**
	 * Creates, refreshes or removes the filter item to match the node's filter flag and
	 * reduceFilter style, reusing whatever item the action bar manager already holds for this node
	 * and id.
	 */
	void invalidateFilterMenuItem() {
		Log.v("public void invalidateFilterMenuItem()");
		final boolean filterEnabled = mMultipleValuesContainerNode.isFilterEnabled();
		final boolean reduceFilter = shouldReduceFilter();
		if (filterEnabled && reduceFilter) {
			ActionBarManager.StaticMenuItem staticMenuItem = getApplication().getActionBarManager().addOrGetLeftStaticMenuItem(
				mMultipleValuesContainerNode, FILTER_MENU_ITEM_ID, FILTER_ACTION, "");
			mFilterMenuItem = staticMenuItem.getMenuItem();
			// Icon, titles and action view are set only when the manager has just created the
			// item; later calls reuse them.
			if (staticMenuItem.hasBeenCreated()) {
				final int actionsIconsColor = getActivity().getResources().getColor(R.color.action_bar_text);
				final float actionsIconsSize = getActivity().getResources().getDimension(R.dimen.menu_icon_size);

				IconicsDrawable filterDrawable = new GeneroIconicsDrawable(getActivity())
						.icon(MaterialDesignIconic.Icon.gmi_filter_list)
						.color(actionsIconsColor);
				filterDrawable.sizeDp(Math.round(actionsIconsSize));
				mFilterMenuItem.setIcon(filterDrawable);

				mFilterMenuItem.setTitleCondensed("Filter");
				mFilterMenuItem.setTitle("Filter");
				// MenuItem.setContentDescription exists only from API 26.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					mFilterMenuItem.setContentDescription("Filter");
				}
				mFilterMenuItem.setActionView(R.layout.gma_widget_filter);
			}

			final EditText editText = (EditText) mFilterMenuItem.getActionView().findViewById(R.id.filter_edit);
			// Keeps the soft keyboard from switching to the full-screen editor, for example in
			// landscape.
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

			final InputMethodManager inputMethodManager =
				(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Expanding focuses the edit text and forces the soft keyboard open; collapsing clears
			// the focus and hides the keyboard.
			MenuItemCompat.setOnActionExpandListener(mFilterMenuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					Log.v("public boolean onMenuItemActionExpand(item='", item, "')");
					editText.requestFocus();
					editText.setCursorVisible(true);
					if (inputMethodManager != null)
						inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					Log.v("public boolean onMenuItemActionCollapse(item='", item, "')");
					editText.clearFocus();
					if (inputMethodManager != null)
						inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
			});

			// A new watcher is built on each call; only afterTextChanged acts, and it sends the
			// full text as the filter.
			final TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
				}

				@Override
				public void afterTextChanged(Editable s) {
					Log.v("public void afterTextChanged(s='", s, "')");
					updateFilter(s.toString());
				}
			};

			// ========= Remove Watcher before value restoration ==========
			final TextWatcher watcherTag = (TextWatcher) editText.getTag(R.id.lines_container_filter_watcher);
			editText.removeTextChangedListener(watcherTag);

			// Example: the node's filter is "ab" and the item was just placed on the bar, so the
			// text becomes "ab" and the filter opens. If the item is already expanded with "abc"
			// typed while the node still holds "ab", "abc" is sent instead.
			if (!mFilterMenuItem.isActionViewExpanded() // Menu item is not expanded, it has just been put on bar
				&& !mMultipleValuesContainerNode.getAuiFilter().isEmpty()) { // The filter is defined in the PER
				editText.setText(mMultipleValuesContainerNode.getAuiFilter());
				expandFilter();
			} else { // The field should take current value (it is either shown
						// or event in progress)
				String editFilterText = editText.getText().toString();
				if (!mMultipleValuesContainerNode.getAuiFilter().equals(editFilterText)) {
					updateFilter(editFilterText);
				}
			}

			// =============== Set Watcher again ====================
			editText.addTextChangedListener(textWatcher);
			// Save the textWatcher in tag
			editText.setTag(R.id.lines_container_filter_watcher, textWatcher);
		}
		// Runs whether or not the item was just set up, so visibility follows the node's active
		// state on every call.
		refreshActionsVisibility();
		
		// Remove the filter button when the filter is disabled or not reduced
		if ((!filterEnabled || !reduceFilter) && mFilterMenuItem != null) {
			// Removed with the same node and id used to create it, and the field is cleared so
			// later calls see no filter.
			getApplication().getActionBarManager().removeLeftStaticMenuItem(mMultipleValuesContainerNode, FILTER_MENU_ITEM_ID);
			mFilterMenuItem = null;
		}
	}

    /**
     * Prepares the VM before the table takes focus. It flushes a focused non-table field's edits,
     * switches the current window when the table lies in another one, resends the current row and
     * syncs the scroll offset. viewType is only logged.
     */
    @Override
    protected void sendFocusRequest(final AbstractNode node, final int viewType) {
        Log.v("protected void sendFocusRequest(node='", node, "', position='", viewType, "')");

        UserInterfaceNode uiNode = node.getAncestor(UserInterfaceNode.class);
        WindowNode currentWindowNodeFromTable = node.getAncestor(WindowNode.class);
        WindowNode currentWindowNode = uiNode.getCurrentWindowNode();
        AbstractNode currentNodeFocused = uiNode.getFocusedNode();

        //if already focused node is not table we send VM cursors and value modifications preventively
        if (null != currentNodeFocused && !(currentNodeFocused instanceof AbstractMultipleValuesContainerNode)) {
            AbstractController currentControllerFocused = currentNodeFocused.getController();
            if (currentControllerFocused instanceof AbstractFocusableController) {
                AbstractFocusableController focusableController = (AbstractFocusableController) currentControllerFocused;
                focusableController.sendValueAndCursorsIfModified();
            }
        }

        // CURRENT_WINDOW goes to the UI node, carrying the table's window id, and is sent before
        // the row and offset events.
        if (currentWindowNodeFromTable != currentWindowNode) {
            new ConfigureEvent(uiNode)
                    .add(AbstractNode.AttributeType.CURRENT_WINDOW, Integer.toString(currentWindowNodeFromTable.getIdRef()))
                    .fire();
        }
        // Sends the node's current row, not the touched one; the click handlers select the touched
        // row separately.
        new ConfigureEvent(node)
                .add(AbstractNode.AttributeType.CURRENT_ROW, Integer.toString(mMultipleValuesContainerNode.getAuiCurrentRow()))
                .fire();
        // The offset is sent only when the view has scrolled away from the value the node holds.
        if (getView().getOffset() != mMultipleValuesContainerNode.getAuiOffset()) {
            new ConfigureEvent(node)
                    .add(AbstractNode.AttributeType.OFFSET, Integer.toString(getView().getOffset()))
                    .fire();
        }
    }
	
	/**
	 * With no VM answer, the view is scrolled back to the offset the node still holds, undoing
	 * local scrolling.
	 */
	@Override
	public void onNoVMResponse() {
		Log.v("public void onNoVMResponse()");
		// We update the offset of the table
		getView().scrollToOffset(mMultipleValuesContainerNode.getAuiOffset());
	}

	/**
	 * Supplied by subclasses; getView provides the list whose offset and message queue this class
	 * uses.
	 */
	public abstract int getFirstVisiblePosition();
	public abstract GeneroListView getView();

	/**
	 * Defined which view should be highlighted (View in view of table widget or in of View in view of table cell view holder)
	 *
	 * @param view view to verify
	 * @param node node associated to view to verify
	 *
	 * @return true is view should be highlighted
	 */
	public abstract boolean isViewHighlighted(View view, INode node);
}
