/*
 * Builds a GeneroListView for a table node, attaches it under the parent view and makes itself the
 * list's callback. Attribute changes on the node reach onSetAttribute and are applied to the list:
 * enabled state, offset, size, page size, current row and visibility. List callbacks for scrolling
 * and resizing go the other way, as ConfigureEvents carrying the new offset, page size or buffer
 * size. A line controller's view is added to the list when it is added to the table and removed
 * when it is removed. A row-bound menu button stores a line action, which
 * tryToExecuteTableLineAction runs once the row is current.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.view.ViewParent;

import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.TableColumnNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.ValueListNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public class TableController extends AbstractLineActionsContainerController implements IMultipleValuesContainerController,
		GeneroListView.Callback {

	/**
	 * Holds the absolute row index from the last CURRENT_ROW update, or -1 when no row is current,
	 * so the previous line can be unhighlighted when the row is cleared; it starts at 0.
	 */
	private int mCurrentRowHighlited;
	private final TableNode mTableNode;
	/**
	 * Defaults to GONE and is read and written only through the package-level accessors below.
	 */
	private int mDefaultPictureVisibility = View.GONE;

	private GeneroListView mGeneroListView;

	public TableController(TableNode node) {
		super(node);
		Log.v("public TableController(node='", node, "')");

		mTableNode = node;

		// The list is built on the application's activity, and its scroll, size and highlight
		// callbacks are routed to this controller.
		mGeneroListView = new GeneroListView(getApplication().getActivity());
		mGeneroListView.setCallback(this);

		addViewToParent(node, this, mGeneroListView);

		registerListeners(node, mGeneroListView);
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);
		// Only the background style is applied to the list; a non-OK status restores the
		// background for the given mode instead of leaving a stale color.
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(StylesManager.Status result, int color, StyleHelper.From modeFrom) {
				Log.v("public void onBackgroundColorChanged(status='", result, "', colorId='", color, "')");
				if (result == StylesManager.Status.OK) {
					StyleHelper.applyBackgroundColor(mGeneroListView, color, modeFrom);
				} else {
					StyleHelper.restoreBackgroundColor(mGeneroListView, modeFrom);
				}
			}
		}, mTableNode, mGeneroListView, StylesManager.Style.BACKGROUND);
	}

	@Override
	public TableNode getNode() {
		return mTableNode;
	}

	@Override
	public int getFirstVisiblePosition() {
		// A negative position from the list is reported as 0.
		return Math.max(0, mGeneroListView.firstVisiblePosition());
	}

	@Override
	public GeneroListView getView() {
		return mGeneroListView;
	}

	@Override
	public boolean isViewHighlighted(View viewForNode, INode node) {
		boolean highlite = false;
		GeneroListView listView = getView();
		View currentRowView = listView.getLineAtPosition(mTableNode.getAuiCurrentRow());
		if (currentRowView != null) {
			if (currentRowView != viewForNode) {
				ViewParent parentRow = viewForNode.getParent();

				while (parentRow != null && parentRow != getView()) {
					if (parentRow == currentRowView) {
						highlite = shouldHighlightCurrentRow();
						break;
					}
					parentRow = parentRow.getParent();
				}
			} else {
				highlite = shouldHighlightCurrentRow();
			}
		}
		return highlite;
	}

	public String getDisplayType() {
		return "fullscreen";
	}

	@Override
	public View getView(String nodeIdRef, String subPartClassName) {

		// Any other id falls back to the whole list view, not null.
		if (!nodeIdRef.equals("Table_TableItem")) {
			Log.e("[CLIENT][CONTROLLER] Table node get view can only handle TableItem sub part");
			return getView();
		}

		// expected format: <column name>_<row index>
		String[] args = subPartClassName.split("_");
		if (args.length != 2) {
			Log.e("[CLIENT][CONTROLLER] Sub parts should have a length of 2");
			return null;
		}

		// For "name_3" this finds the column whose colName is "name" and returns the view of its
		// fourth value node; a missing value list or an index at or past its child count moves on
		// to the next column, and a name containing "_" splits into more than two parts, so null
		// is returned. A non-numeric index makes parseInt throw.
		for (TableColumnNode node : mTableNode.getChildren(TableColumnNode.class)) {
			if (!node.getAuiColName().equals(args[0]))
				continue;

			ValueListNode valuesListNode = node.getFirstChild(ValueListNode.class);
			int rowIndex = Integer.parseInt(args[1]);

			if (valuesListNode == null || rowIndex >= valuesListNode.getChildCount())
				continue;

			ValueNode valueNode = valuesListNode.getChild(ValueNode.class, rowIndex);
			return valueNode.getController().getViewForValueNode(valueNode);
		}
		return null;
	}

	@Override
	public void onLineControllerAdded(int index, AbstractLineController ctrl) {
		Log.v("public void onLineControllerAdded(index='", index, "', lineController='", ctrl, "')");

		// When the table has a "delete" action, every line added afterwards gets swipe-to-delete
		// bound to it.
		IMenuActionNode deleteButton = mTableNode.getActionNode("delete");
		if (deleteButton != null) {
			ctrl.enableSwipeToDelete(deleteButton);
		}

		ctrl.invalidate();
		mGeneroListView.addView(ctrl.getView());
	}

	@Override
	public void onLineControllerRemoved(AbstractLineController ctrl) {
		Log.v("public void onLineControllerRemoved(lineController='", ctrl, "')");
		mGeneroListView.removeView(ctrl.getView());
	}

	@Override
	public void onSetAttribute(AbstractNode.AttributeType type) {
		Log.v("public void onSetAttribute(attributeType='", type, "')");

		switch (type) {
		case ACTIVE:
			// Besides enabling the list, the filter menu item is refreshed on a posted call.
			boolean value = mTableNode.isAuiActive();
			mGeneroListView.setEnabled(value);
			postInvalidateFilterMenuItem(mGeneroListView);
			break;
		case OFFSET:
			mGeneroListView.scrollToOffset(mTableNode.getAuiOffset());
			break;
		case SIZE:
			mGeneroListView.setSize(mTableNode.getAuiSize());
			mGeneroListView.invalidateLayout();
			break;
		case NO_FILTER:
			invalidateFilterMenuItem();
			break;
		case CURRENT_ROW:
			// When a row becomes current while this table holds focus, the pending line action
			// runs for it.
			int currentRow = mTableNode.getAuiCurrentRow();
			getView().setCurrentRow(currentRow);
			if (currentRow != -1) {
				boolean isFocused = isFocused();
				if (isFocused) {
					tryToExecuteTableLineAction(currentRow);
				}
			} else {
				int highlitedIndex = mCurrentRowHighlited - mTableNode.getAuiOffset();
				if (mCurrentRowHighlited != -1 && highlitedIndex >= 0) {
					changeHighLightLineController(highlitedIndex, false);
				}
			}
			mCurrentRowHighlited = currentRow;
			break;
		case WANT_FIXED_PAGE_SIZE:
			mGeneroListView.setHasAuiWantFixedPageSize(mTableNode.hasAuiWantFixedPageSize());
			// The line count comes from the height attribute when present, otherwise from the page
			// size, before the PAGE_SIZE steps relayout and rescroll.
			if (mTableNode.hasAuiHeight()) {
				mGeneroListView.setLinesCount(mTableNode.getAuiHeight().getValue());
			} else {
				mGeneroListView.setLinesCount(mTableNode.getAuiPageSize());
			}
			mGeneroListView.invalidateLayout();
			// falls through
		case PAGE_SIZE:
			mGeneroListView.invalidateLayout();
			mGeneroListView.scrollToOffset(mTableNode.getAuiOffset());
			break;
		case DOUBLE_CLICK:
			// Hides the double-click action's permanent menu item; onRemoved shows it again.
			setDoubleClickActionVisibility(false);
			break;
		case FOCUS_ON_FIELD:
			// The focusOnField attribute is not supported here, so setting it raises an
			// application error naming the node type and attribute.
			if (mTableNode.isAuiFocusOnField()) {
				Log.d("[CLIENT][CONTROLLER] Close the application which has a table"
						+ " with the unsupported attribute focusOnField");
				getApplication().raiseError(
						getActivity().getString(
								R.string.application_has_been_closed_because,
								String.format(getActivity().getString(R.string.node_attribute_not_supported),
										mTableNode.getTypeString(),
										AbstractNode.AttributeType.FOCUS_ON_FIELD.getDvmName())));
			}
			break;
		case HIDDEN:
			// Any hidden value other than VISIBLE hides the list with GONE.
			mGeneroListView.setVisibility((mTableNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) ? View.VISIBLE
					: View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageSizeChanged(int lastPageSize) {
		Log.v("public void onPageSizeChanged(pageSize='", lastPageSize, "')");
		// create a buffersize = to the page size + buffer (size of step before
		// ask the server for fetching more data)
		int buffersize = lastPageSize + 5;

		ConfigureEvent event = new ConfigureEvent(mTableNode);
		// Only values that differ from the node are added, and the event is fired only if at least
		// one was added, so a resize to the same page size sends nothing.
		if (lastPageSize != mTableNode.getAuiPageSize()) {
			event.add(AbstractNode.AttributeType.PAGE_SIZE, Integer.toString(lastPageSize));
		}
		if (buffersize != mTableNode.getAuiBufferSize()) {
			event.add(AbstractNode.AttributeType.BUFFER_SIZE, Integer.toString(buffersize));
		}

		if (event.getAttributes().size() > 0) {
			event.fire();
		}
	}

	@Override
	public void onOffsetChanged(int offset) {
		Log.v("public void onOffsetChanged(offset='", offset, "')");

		// The offset event is sent only when the scrolled offset differs from the node's current
		// one.
		if (offset != mTableNode.getAuiOffset()) {
			new ConfigureEvent(mTableNode).add(AbstractNode.AttributeType.OFFSET, Integer.toString(offset)).fireUniq();
		}
	}

	private void changeHighLightLineController(int currentRow, boolean isHighlighted) {
		Log.v("private void changeHighLightLineController(currentRowPosition='", currentRow, "', highlighted='",
				isHighlighted, "')");
		// The index is relative to the offset; indexes past the last line controller are ignored.
		if (currentRow < mTableNode.getLineControllers().size()) {
			AbstractLineController lineController = mTableNode.getLineControllers()
					.get(currentRow);
			lineController.highlight(isHighlighted);
		}
	}

	@Override
	public void onCurrentRowPositionChanged(int currentRowPosition, boolean isHighlighted) {
		Log.v("public void onCurrentRowPositionChanged(currentRowPosition='", currentRowPosition, "', highlighted='",
				isHighlighted, "')");
		changeHighLightLineController(currentRowPosition, isHighlighted);
	}

	@Override
	public void onLineHeightChanged(int lineHeight) {
		Log.v("public void onLineHeightChanged(lineHeight='", lineHeight, "')");
		// The list's measured line height becomes the grid's minimum height.
		mTableNode.setGridMinimumHeight(lineHeight);
	}

	@Override
	final protected String getNodeValue() {
		return null;
	}

	@Override
	final protected String getWidgetValue() {
		return null;
	}

	@Override
	public void registerDialogTouchedListener() {
		Log.v("public void registerDialogTouchedListener()");
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Runs base removal first, restores the double-click item hidden on DOUBLE_CLICK, then
		// detaches the list.
		super.onRemoved();
		setDoubleClickActionVisibility(true);
		removeViewFromParent(mTableNode, mGeneroListView);
	}

	int getDefaultPictureVisibility() {
		return mDefaultPictureVisibility;
	}

	void setDefaultPictureVisibility(int visible) {
		Log.v("public void setDefaultPictureVisibility(visibility='", visible, "')");
		mDefaultPictureVisibility = visible;
	}

	private boolean isFocused() {
		// Compares, by identity, the focused node of the enclosing UserInterfaceNode with this
		// table.
		UserInterfaceNode parent = mTableNode.getAncestor(UserInterfaceNode.class);
		AbstractNode nodeFocused = parent.getFocusedNode();
		return nodeFocused == mTableNode;
	}

	@Override
	public int getGridExtraWidth() {
		return 0;
	}

	@Override
	public int getGridExtraHeight() {
		return 0;
	}

	private void setDoubleClickActionVisibility(boolean visible) {
		Log.v("protected void setDoubleClickActionVisibility(visible='", visible, "')");
		// Looks up the action named by the table's doubleClick attribute and changes it only when
		// its controller is an AbstractActionController.
		IMenuActionNode doubleClick = mTableNode.getActionNode(mTableNode.getAuiDoubleClick());
		if (doubleClick != null && doubleClick.getController() instanceof AbstractActionController) {
			((AbstractActionController) doubleClick.getController()).setItemVisiblePermanently(visible);
		}
	}

	@Override
	void tryToExecuteTableLineAction(int newPosition) {
		Log.v("public void tryToExecuteTableLineAction(position='", newPosition, "')");
		// For a row-bound menu button, row 23 with offset 20 selects line controller 3, which is
		// cast to TableColumnLineController to show its popup; base handling then runs for every
		// line action.
		switch (getLineAction()) {
			case ROWBOUND_MENU_BUTTON:
				((TableColumnLineController)mTableNode.getLineControllers().get(newPosition - mTableNode.getAuiOffset())).initAndShowPopupMenu();
				break;
			default:
				break;
		}
		super.tryToExecuteTableLineAction(newPosition);
	}

	void onRowBoundMenuButtonClicked(AbstractNode rowNode, int auiCurrentRow) {
		Log.v("public void onRowBoundButtonClicked(position='", auiCurrentRow, "')");
		// The line action is stored first; if the row is already current it runs now, otherwise
		// the row is selected and the action waits until a CURRENT_ROW update arrives while the
		// table is focused.
		setLineAction(LineAction.ROWBOUND_MENU_BUTTON);
		if (mTableNode.getAuiCurrentRow() == auiCurrentRow) {
			tryToExecuteTableLineAction(auiCurrentRow);
		} else {
			selectRow(rowNode, auiCurrentRow);
		}
	}
}
