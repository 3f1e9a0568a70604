/*
 * Drives a single row of a list-style menu: it inflates a row layout once, adds it under its menu,
 * and keeps that row's text, hint, enabled state and icon in step with attribute changes on its
 * action node. Icons are requested asynchronously from the drawable factory with this object as
 * the requester, and the result arrives in onDrawableRetrieved, which may switch the owning
 * ListMenuController into image mode. That controller's adapter calls configureView with a Bundle
 * holding the row's POSITION and SIZE each time the row is shown, which sets the icon column, the
 * paddings and the bottom divider.
 */
package com.torberex.gma.client.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MenuActionNode;
import com.torberex.gma.client.model.MenuNode;
import com.torberex.gma.client.widgets.ProgressImage;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

/**
 * This class controls a MenuActionNode for a MenuNode of the list style.
 * It is used by ListMenuController MenuActionNode widgets.
 */
public final class ListMenuActionController
	extends AbstractActionController
	implements IDrawableRequester
{
	// Constants:

	public static final String POSITION = "POSITION";
	/**
	 * POSITION and SIZE are Bundle keys: the list adapter writes the row index and the visible row
	 * count under them, and configureView reads them to decide on the divider.
	 */
	public static final String SIZE = "SIZE";

	// Members:

	private final MenuActionNode mMenuActionNode;
	/**
	 * Nearest MenuNode ancestor; its controller supplies the inflation parent and, when it is a
	 * ListMenuController, the shared show-images flag.
	 */
	private final MenuNode mMenuNode;
	private final LinearLayout mLinearLayout;
	private final FrameLayout mProgressImageContainer;
	private final ProgressImage mProgressImage;
	private final LinearLayout mMainTextContainer;
	private final LinearLayout mSecondaryTextContainer;
	private final TextView mMainText;
	private final TextView mCommentText;
	private final RelativeLayout mTextContainer;
	private final LinearLayout mContentContainer;
	/**
	 * Bottom separator drawn by the row itself; it is hidden on the last visible row.
	 */
	private final View mDivider;

	// Methods:

	/**
	 * This method instantiates an ListMenuActionController related to a MenuActionNode.
	 * @param menuActionNode The MenuActionNode.
	 */
	public ListMenuActionController(final MenuActionNode menuActionNode)
	{
		super(menuActionNode);
		Log.v("public ListMenuActionController(menuActionNode='", menuActionNode, "')");

		mMenuActionNode = menuActionNode;

		mMenuNode = menuActionNode.getAncestor(MenuNode.class);

		// Inflated with the menu's view as parent but not attached, so the row's layout params are
		// resolved while the ListView adapter remains the one that places the row.
		mLinearLayout = (LinearLayout)getActivity().getLayoutInflater()
			.inflate(R.layout.gma_widget_list_line, (ViewGroup)mMenuNode.getController().getView(), false);
		mProgressImageContainer = (FrameLayout)mLinearLayout.findViewById(R.id.listLineProgressImageContainer);
		mProgressImage = (ProgressImage)mLinearLayout.findViewById(R.id.listLineProgressImage);
		mMainTextContainer = (LinearLayout)mLinearLayout.findViewById(R.id.listLineMainContainer);
		mSecondaryTextContainer = (LinearLayout)mLinearLayout.findViewById(R.id.listLineSecondaryContainer);
		mMainText = (TextView)mLinearLayout.findViewById(R.id.listLineMainText);
		mCommentText = (TextView)mLinearLayout.findViewById(R.id.listLineSecondaryText);
		mTextContainer = (RelativeLayout)mLinearLayout.findViewById(R.id.listLineTextContainer);
		mContentContainer = (LinearLayout)mLinearLayout.findViewById(R.id.listLineContentContainer);
		mDivider = mLinearLayout.findViewById(R.id.listLineDivider);
		// Until a non-empty comment arrives, the row shows one line of text centred vertically,
		// with the secondary line removed from layout.
		mMainTextContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		mSecondaryTextContainer.setVisibility(View.GONE);

		addViewToParent(menuActionNode, this, mLinearLayout);
	}

	@Override public final void onSetAttribute(final AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

		String text;
		switch (attributeType)
		{
			case ACTIVE:
				boolean isActive = mMenuActionNode.isAuiActive();
				mLinearLayout.setEnabled(isActive);
				break;
			case COMMENT:
				String comment = mMenuActionNode.getAuiComment();
				// The comment serves both as the hint of the main text, shown while that text is
				// empty, and as the second line.
				mMainText.setHint(comment);
				mCommentText.setText(comment);
				// An empty comment collapses the row back to the single centred line; otherwise
				// the main text moves to the top to make room for the second line.
				if(comment.isEmpty())
				{
					mMainTextContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
					mSecondaryTextContainer.setVisibility(View.GONE);
				}
				else
				{
					mMainTextContainer.setGravity(Gravity.START | Gravity.TOP);
					mSecondaryTextContainer.setVisibility(View.VISIBLE);
				}
				break;
			case DEFAULT_VIEW:
			case HIDDEN:
				((ListMenuController)mMenuActionNode.getParent().getController()).notifyDataSetChanged();
				break;
			case IMAGE:
				// Icons are requested square at the platform launcher icon size; the factory
				// answers later through onDrawableRetrieved.
				final float imageSize = mMenuActionNode.getApplication().getActivity().getResources()
					.getDimension(android.R.dimen.app_icon_size);
				mMenuActionNode.getApplication().getDrawableFactory().build(this, mMenuActionNode)
					.setUri(UriHelper.parseAndCleanUri(mMenuActionNode.getAuiImage()))
					.setWidth(imageSize)
					.setHeight(imageSize)
					.fire();
				break;
			case NAME:
				// Displayed text prefers the text attribute and falls back to the node's name.
				if (mMenuActionNode.hasAuiText())
				{
					text = mMenuActionNode.getAuiText();
				}
				else
				{
					text = mMenuActionNode.getAuiName();
				}
				mMainText.setText(text);
				// Without an explicit image, a default icon is fetched using the action name.
				if(!mMenuActionNode.hasAuiImage())
				{
					fetchDefaultActionImageWithName(mMenuActionNode, mMenuActionNode.getActionName());
				}
			// NAME has no break and continues into this case, which recomputes and sets the same
			// text.
			case TEXT:
				if (mMenuActionNode.hasAuiText())
				{
					text = mMenuActionNode.getAuiText();
				}
				else
				{
					text = mMenuActionNode.getAuiName();
				}
				mMainText.setText(text);
				break;
			default:
				break;
		}
	}

	@Override
	public void configureView(Bundle bundle, ViewGroup parent)
	{
		Log.v("public void configureView(bundle='", bundle, "', parent='", parent, "')");
		// Layout changes apply only under a ListMenuController, since the image flag lives there.
		if(mMenuNode.getController() instanceof ListMenuController)
		{
			final int marge = Math.round(mLinearLayout.getContext().getResources().getDimension(R.dimen.list_line_base_padding));
			// When images are shown, the icon column is visible and the content container carries
			// the left base padding; otherwise the icon is removed and the text container takes
			// that padding instead.
			if(((ListMenuController)mMenuNode.getController()).canShowImages())
			{
				mProgressImageContainer.setVisibility(View.VISIBLE);
				mContentContainer.setPadding(marge, mContentContainer.getPaddingTop(), mContentContainer.getPaddingRight(), mContentContainer.getPaddingBottom());
				mTextContainer.setPadding(0, mTextContainer.getPaddingTop(), mTextContainer.getPaddingRight(), mTextContainer.getPaddingBottom());
			}
			else
			{
				mProgressImageContainer.setVisibility(View.GONE);
				mContentContainer.setPadding(0, mContentContainer.getPaddingTop(), mContentContainer.getPaddingRight(), mContentContainer.getPaddingBottom());
				mTextContainer.setPadding(marge, mTextContainer.getPaddingTop(), mTextContainer.getPaddingRight(), mTextContainer.getPaddingBottom());
			}
			// Example: with SIZE 4, the row at POSITION 3 is the last one and hides its divider,
			// while positions 0 to 2 show theirs.
			if(bundle.containsKey(POSITION))
			{
				int position = bundle.getInt(POSITION);
				int size = bundle.getInt(SIZE);
				if(position == size-1)
				{
					mDivider.setVisibility(View.GONE);
				}
				else
				{
					mDivider.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override public final LinearLayout getView() { return mLinearLayout; }

	@Override
	public final void onDrawableRetrieved(final Drawable drawable, final DrawableFactory.LoadedBy loadedBy)
	{
		Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
		// The drawable is handed to the progress image even when it is null.
		mProgressImage.flipToDrawable(drawable);
		// One visible row with a loaded icon is enough to switch the whole list into image mode;
		// this method only ever sets the flag to true.
		if(drawable != null
				&& mMenuNode.getController() instanceof ListMenuController
				&& mMenuActionNode.isVisible())
		{
			((ListMenuController)mMenuNode.getController()).setCanShowImages(true);
		}
	}

	@Override void setItemVisible(boolean visible)
	{
		mLinearLayout.setVisibility(
			visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Permanent visibility is handled exactly like ordinary visibility for list rows.
	 */
	@Override void setItemVisiblePermanently(final boolean visiblePermanently)
	{
		setItemVisible(visiblePermanently);
	}

	@Override
	public void onRuntimeStatusUpdated(final AbstractNode.RuntimeStatus status)
	{
		Log.v("public void onRuntimeStatusChanged(status='", status, "')");
		// Only the action named interrupt reacts here; it is enabled while the node reports
		// PROCESSING and disabled for any other status.
		if(mMenuActionNode.getActionName().equals("interrupt")){
			mLinearLayout.setEnabled(status == AbstractNode.RuntimeStatus.PROCESSING);
		}
	}

	@Override
	public Drawable getImageDrawable()
	{
		// Returns the drawable currently on the progress image's inner image view, the one set
		// through onDrawableRetrieved.
		return mProgressImage.getImageView().getDrawable();
	}
}
