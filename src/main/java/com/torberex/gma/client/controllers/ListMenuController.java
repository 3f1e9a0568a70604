/*
 * Presents a list-style menu as a ListView whose rows are the views owned by the menu's visible
 * MenuActionNode children. An inline adapter maps visible positions to nodes by skipping hidden
 * children, and it passes each row's controller the row position and the visible count before
 * returning that controller's view. Clicking a row fires an ActionEvent for its node. The
 * mShowImages flag is shared with the row controllers, which read it in configureView and set it
 * once an icon loads. Attribute changes switch the list's visibility and refresh the window title
 * and icon of the enclosing user interface.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.android.Log;

/**
 * This class controls a MenuNode of the list style.
 */
public final class ListMenuController extends AbstractActionContainerController
{
	private final MenuNode mMenuNode;
	private final BaseAdapter mMenuAdapter;
	private final ListView mListView;
	/**
	 * Starts false, so rows reserve no icon column until some visible row has loaded an icon.
	 */
	private boolean mShowImages = false;

	/**
	 * This method instantiates an ListMenuController related to a MenuNode.
	 * @param menuNode The MenuNode.
	 */
	public ListMenuController(final MenuNode menuNode)
	{
		super(menuNode);

		Log.v("public ListMenuController(menuNode='", menuNode, "')");
		mMenuNode = menuNode;

		mMenuAdapter = new BaseAdapter()
		{
			@Override public final int getCount()
			{
				// A menu whose hidden attribute is set to anything but VISIBLE shows no rows at
				// all, whatever its children's visibility.
				if(mMenuNode.hasAuiHidden() && mMenuNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
				{
					return 0;
				}

				int visibleControllers = 0;
				for (final MenuActionNode menuActionNode : mMenuNode.getChildren(MenuActionNode.class))
				{
					if (menuActionNode.isVisible())
					{
						visibleControllers++;
					}
				}

				return visibleControllers;
			}

			@Override public final Object getItem(final int childFormGuiIndex)
			{
				return getVisibleMenuActionNode(childFormGuiIndex);
			}

			@Override public final long getItemId(final int childFormGuiIndex)
			{
				return getVisibleMenuActionNode(childFormGuiIndex).getIdRef();
			}

			@Override public final View getView(final int position, final View convertView, final ViewGroup parent)
			{
				// convertView is ignored: each node's controller owns one persistent row view, and
				// that same view is returned every time for its node.
				final AbstractController controller =
					getVisibleMenuActionNode(position).getController();
				Bundle b = new Bundle();
				b.putInt(ListMenuActionController.POSITION,position);
				// getCount() is passed as SIZE so that the last row can hide its divider.
				b.putInt(ListMenuActionController.SIZE, getCount());
				controller.configureView(b, parent);
				return controller.getView();
			}

			// Walks the children and counts only the visible ones. Example: with children A
			// visible, B hidden and C visible, index 0 gives A, index 1 gives C, and index 2
			// returns null.
			public final MenuActionNode getVisibleMenuActionNode(final int visibleIndex){
				int iteration = 0;
				for (final MenuActionNode menuActionNode : mMenuNode.getChildren(MenuActionNode.class)){
					if(menuActionNode.isVisible()){
						if(iteration == visibleIndex){
							return menuActionNode;
						}
						iteration++;
					}
				}
				return null;
			}
		};

		mListView = new ListView(getActivity());
		mListView.setId(getNextViewId());
		mListView.setAdapter(mMenuAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The ListView's own divider is suppressed because each row draws its own divider view.
		mListView.setDividerHeight(0);
		mListView.setDivider(new ColorDrawable(
			getActivity().getResources().getColor(android.R.color.transparent)));

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
			{
				Log.v("public void onItemClicked(adapter='", adapterView, "', view='", view, "', position='", position, "', id='", id, "')");
				final MenuActionNode node = (MenuActionNode) mMenuAdapter.getItem(position);
				// A click fires an action only for nodes whose controller is a
				// ListMenuActionController.
				if(node.getController() instanceof ListMenuActionController)
				{
					new ActionEvent(node).fire();
				}
			}
		});

		addViewToParent(menuNode, this, mListView);
		// Marks the menu as added; the ACTIVE branch consults this flag when deciding whether to
		// hide the list.
		menuNode.setAlreadyAdded(true);
	}

	public boolean canShowImages()
	{
		Log.v("public boolean canShowImages()");
		return mShowImages;
	}

	public void setCanShowImages(boolean showImages)
	{
		Log.v("public void setCanShowImages(showImages='", showImages, "')");
		// Only an actual change invalidates the views, which makes the adapter rebuild each row so
		// configureView can show or remove the icon column.
		if(showImages != mShowImages)
		{
			mShowImages = showImages;
			mListView.invalidateViews();
		}
	}

	@Override public final void onSetAttribute(final AbstractNode.AttributeType attributeType)
	{
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType)
		{
			case ACTIVE:
				WindowNode windowNode = (WindowNode)mMenuNode.getParent();
				// Active menu: the list is shown only when the window has no FormNode child.
				if ( mMenuNode.isAuiActive() )
				{
					mListView.setVisibility(
						windowNode.getChildren(FormNode.class).iterator().hasNext()
						? View.GONE : View.VISIBLE);
				}
				else
				{
					// Inactive menu: counts every MenuNode child of the window, whatever its
					// state.
					int visibleMenuNodesToFormNode = 0;
					for(MenuNode menuNode : windowNode.getChildren(MenuNode.class)) {
						visibleMenuNodesToFormNode++;
					}
					if(visibleMenuNodesToFormNode > 1){
						for(MenuNode menuNode : windowNode.getChildren(MenuNode.class))
						{
							// && binds tighter than ||, so the list is hidden when some other
							// sibling menu has DEFAULT style, or when this menu is already added.
							if(menuNode != mMenuNode
								&& menuNode.getAuiStyle() == MenuNode.MenuStyle.DEFAULT
								|| (
									menuNode == mMenuNode
									&& menuNode.isAlreadyAdded()
								)
							)
							{
								mListView.setVisibility(View.GONE);
								break;
							}
						}
					}
					else
					{
						// With at most one menu in the window, an inactive list is hidden.
						mListView.setVisibility(View.GONE);
					}
				}
				// After either branch, the enclosing user interface recomputes the window title
				// and icon.
				UserInterfaceNode uiNode = windowNode.getAncestor(UserInterfaceNode.class);
				uiNode.getController().updateWindowTitle();
				uiNode.getController().updateWindowIcon();
				break;
			case HIDDEN:
				if(mMenuNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE)
				{
					mListView.setVisibility(View.VISIBLE);
				}
				else
				{
					mListView.setVisibility(View.GONE);
				}
				// Refreshing the adapter makes getCount apply the new hidden state, which can drop
				// all rows.
				mMenuAdapter.notifyDataSetChanged();
				break;
			case TEXT:
			case NAME:
				UserInterfaceController ui = mMenuNode.getAncestor(UserInterfaceNode.class).getController();
				ui.updateWindowTitle();
				break;
			case IMAGE:
				ui = mMenuNode.getAncestor(UserInterfaceNode.class).getController();
				ui.updateWindowIcon();
				break;
		}
	}

	@Override public View getView() { return mListView; }

	public final void notifyDataSetChanged()
	{
		Log.v("public void notifyDataSetChanged()");
		this.mMenuAdapter.notifyDataSetChanged();
	}

	@Override public final void removeView(final AbstractNode child, final View widget)
	{
		Log.v("public void removeView(node='", child, "', widget='", widget, "')");
		// Rows come from the node's children through the adapter, so removing a child only needs a
		// refresh, and the widget itself is not touched.
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override public final void addView(final AbstractNode child, final AbstractController childController, final View view)
	{
		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view, "')");
		// Adding a child likewise only refreshes the adapter, which picks up the new node on its
		// next count.
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override public void onRemoved()
	{
		Log.v("public void onRemoved()");
		// Detaches the list from its parent, then asks the user interface to recompute the window
		// title and icon.
		removeViewFromParent(mMenuNode, mListView);
		UserInterfaceNode uiNode = mMenuNode.getAncestor(UserInterfaceNode.class);
		uiNode.getController().updateWindowTitle();
		uiNode.getController().updateWindowIcon();
	}
}
