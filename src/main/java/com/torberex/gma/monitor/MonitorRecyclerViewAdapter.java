/*
 * Feeds a RecyclerView one flat list made of two sections: a title row, the event rows, a second
 * title row, then the action rows. getItemViewType maps each position to a type code: 0 for a
 * title, 1 for an event, 2 for an action. onCreateViewHolder inflates the layout for that code,
 * and onBindViewHolder turns the position back into an index into mTitles, mEvents or mActions.
 * Each mutator changes one list and then calls notifyDataSetChanged, so every row is rebound.
 */
package com.torberex.gma.monitor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

public class MonitorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final LinkedList<MonitorEventItem> mEvents = new LinkedList<>();
	private final LinkedList<MonitorActionItem> mActions = new LinkedList<>();
	private final Activity mActivity;
	/**
	 * Two section headings, events first, then actions. The array length (2) is part of
	 * getItemCount and of the action index offset in onBindViewHolder.
	 */
	private final String[] mTitles;

	public MonitorRecyclerViewAdapter(Activity activity) {
		Log.v("public MonitorRecyclerViewAdapter(activity='", activity, "')");

		mActivity = activity;
		mTitles = new String[]{activity.getString(R.string.monitor_events_title), activity.getString(R.string.monitor_actions_title)};
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.v("public onCreateViewHolder(parent='", parent, "', viewType='", viewType, "')");
		// The codes come from getItemViewType. Any other value falls through and returns null.
		switch (viewType) {
			case 0: {
				RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gma_recycler_view_list_item_title, parent, false);
				return new TitleViewHolder(v);
			}

			case 1: {
				LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gma_recycler_view_list_item_event, parent, false);
				return new EventViewHolder(v);
			}

			case 2: {
				LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.gma_recycler_view_list_item_action, parent, false);
				return new ActionViewHolder(v);
			}
		}

		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Log.v("public void onBindViewHolder(holder='", holder, "', position='", position, "')");

		if (holder instanceof TitleViewHolder) {
			// The first title sits at position 0 and uses index 0. The only other title sits at
			// mEvents.size() + 1, so subtracting the event count gives 1. For example, with 3
			// events the second title is at position 4, and 4 - 3 = 1.
			int i = (position == 0 ? 0 : position - mEvents.size());
			((TitleViewHolder) holder).mTextView.setText(mTitles[i]);
		}

		if (holder instanceof EventViewHolder) {
			// Position 0 is the events title, so event i is shown at position i + 1.
			int i = position - 1;
			MonitorEventItem item = mEvents.get(i);
			((EventViewHolder) holder).mTextView.setText(item.getText());
			((EventViewHolder) holder).mProgressBar.setVisibility((item.showProgressBar() ? View.VISIBLE : View.GONE));
			((EventViewHolder) holder).mLayout.setOnClickListener(item.getOnClickListener());

			/* Last item */
			if (i == mEvents.size() - 1) {
				((EventViewHolder) holder).mDivider.setVisibility(View.GONE);
			} else {
				((EventViewHolder) holder).mDivider.setVisibility(View.VISIBLE);
			}
		}

		if (holder instanceof ActionViewHolder) {
			// Actions follow both titles and all events. With 3 events the first action is at
			// position 5, and 5 - 3 - 2 = 0.
			int i = position - mEvents.size() - mTitles.length;
			MonitorActionItem item = mActions.get(i);
			((ActionViewHolder) holder).mTextView.setText(item.getText());
			((ActionViewHolder) holder).mImageView.setImageDrawable(item.getDrawable());
			((ActionViewHolder) holder).mLayout.setOnClickListener(item.getOnClickListener());

			((ActionViewHolder) holder).mWidgetContainer.removeAllViews();
			// The container is emptied first because a recycled holder may still carry another
			// action's widget. A widget is detached from any earlier parent before being added,
			// since a View can have only one parent.
			if (item.getControlWidget() != null) {
				if (item.getControlWidget().getParent() != null) {
					((ViewGroup) item.getControlWidget().getParent()).removeView(item.getControlWidget());
				}
				((ActionViewHolder) holder).mWidgetContainer.addView(item.getControlWidget());
			}

			/* Last item */
			if (i == mActions.size() - 1) {
				((ActionViewHolder) holder).mDivider.setVisibility(View.GONE);
			} else {
				((ActionViewHolder) holder).mDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getItemCount() {
		return mTitles.length + mEvents.size() + mActions.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The two titles are at 0 and just after the last event. With no events they sit at 0 and
		// 1, and everything after them is an action.
		if (position == 0 || position == mEvents.size() + 1) {
			return 0;
		}

		if (position < mEvents.size() + 1) {
			return 1;
		}

		return 2;
	}

	public void addEvent(MonitorEventItem item) {
		Log.v("public void addEvent(event='", item, "')");

		mEvents.add(item);
		// Rebinding everything also refreshes the divider of the row that used to be last.
		notifyDataSetChanged();
	}

	public void addFirstEvent(MonitorEventItem item) {
		Log.v("public void addFirstEvent(event='", item, "')");

		// Inserting at the head shifts every existing event one position down.
		mEvents.addFirst(item);
		notifyDataSetChanged();
	}

	public void clearEvents() {
		Log.v("public void clearEvents()");

		mEvents.clear();
		notifyDataSetChanged();
	}

	public void addAction(MonitorActionItem item) {
		Log.v("public void addAction(action='", item, "')");

		mActions.add(item);
		notifyDataSetChanged();
	}

	public void removeAction(MonitorActionItem item) {
		Log.v("public void removeAction(action='", item, "')");

		// LinkedList.remove drops the first equal element. If the item is absent the list is
		// unchanged, but a refresh is still requested.
		mActions.remove(item);
		notifyDataSetChanged();
	}

	/**
	 * Section heading row. Its text is set from mTitles in onBindViewHolder.
	 */
	public static class TitleViewHolder extends RecyclerView.ViewHolder {
		public final RelativeLayout mLayout;
		private final TextView mTextView;

		public TitleViewHolder(RelativeLayout v) {
			super(v);
			Log.v("public TitleViewHolder(v='", v, "')");

			mLayout = v;
			mTextView = v.findViewById(R.id.recyclerViewListItemTitleText);
		}
	}

	public static class EventViewHolder extends RecyclerView.ViewHolder {
		public final LinearLayout mLayout;
		public final TextView mTextView;
		public final ProgressBar mProgressBar;
		public final View mDivider;

		public EventViewHolder(LinearLayout v) {
			super(v);
			Log.v("public EventViewHolder(v='", v, "')");

			mLayout = v;
			mTextView = v.findViewById(R.id.monitorListItemEventText);
			mProgressBar = v.findViewById(R.id.monitorListItemEventProgressBar);
			mDivider = v.findViewById(R.id.monitorListItemEventDivider);
		}
	}

	/**
	 * mWidgetContainer receives an action's optional control widget. mDivider is hidden on the
	 * last action.
	 */
	public static class ActionViewHolder extends RecyclerView.ViewHolder {
		public final LinearLayout mLayout;
		public final TextView mTextView;
		public final ImageView mImageView;
		public final FrameLayout mWidgetContainer;
		public final View mDivider;

		public ActionViewHolder(LinearLayout v) {
			super(v);
			Log.v("public ActionViewHolder(v='", v, "')");

			mLayout = v;
			mTextView = v.findViewById(R.id.recyclerViewListItemActionText);
			mImageView = v.findViewById(R.id.recyclerViewListItemActionIcon);
			mWidgetContainer = v.findViewById(R.id.recyclerViewListItemActionWidgets);
			mDivider = v.findViewById(R.id.recyclerViewListItemActionDivider);
		}
	}
}
