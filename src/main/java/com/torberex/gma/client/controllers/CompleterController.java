/*
 * Attaches a completion dropdown to the edit text owned by the controller of a completable node.
 * When SIZE is set, the completer node's item children are copied into mData under mLock, and the
 * adapter shows that list whole, since its filter only triggers a refresh. A text watcher posts a
 * check that sends the completable controller's value when it changed, skipping the one text
 * change caused by picking an item. onRemoved empties the list and detaches the watcher and
 * adapter from the shared edit text.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListPopupWindow;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.CompleterNode;
import com.torberex.gma.client.model.ICompletableNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.core.android.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CompleterController extends AbstractController {

	/**
	 * Set by an item click and consumed by the next posted text-change check, which then resets
	 * it.
	 */
	private boolean mItemClicked = false;
	/**
	 * Guards mData, because Filter.performFiltering runs on a worker thread while SIZE updates and
	 * getCount run on the UI thread.
	 */
	private final Object mLock = new Object();
	private final AutoCompleteAdapter mAdapter;
	private final CompleterNode mCompleterNode;
	private final ICompletableNode mCompletableNode;
	private FEditText mAutoCompleteEditText;
	private ArrayList<ItemNode> mData;
	private final TextWatcher mTextWatcher;
	
	private class AutoCompleteAdapter extends ArrayAdapter<ItemNode> implements Filterable
	{
		public AutoCompleteAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			Log.v("public AutoCompleteAdapter(context='", context, "', textViewResourceId='", textViewResourceId, "')");
		}

		@Override
		public int getCount()
		{
			synchronized (mLock)
			{
				// getCount reads under the lock, but getItem below does not.
				return mData.size();
			}
		}

		@Override
		public ItemNode getItem(int index)
		{
			return mData.get(index);
		}

		@Override
		public Filter getFilter()
		{
			Filter myFilter = new Filter()
			{
				@Override
				protected FilterResults performFiltering(final CharSequence constraint)
				{
					Log.v("protected FilterResults performFiltering(constraint='", constraint, "')");
                    final FilterResults filterResults = new FilterResults();
                    // No filtering: the whole data list is returned,
                    // publishResults only looks at the count
                    if (constraint != null)
                    {
                        synchronized (mLock)
                        {
                            // Returns the same list object for any non-null constraint, so every
                            // item stays listed whatever is typed.
                            filterResults.values = mData;
                            filterResults.count = mData.size();
                        }
                    }
                    return filterResults;
				}

				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results)
				{
					Log.v("protected void publishResults(contraint='", constraint, "', results='", results, "')");
                    // A null result or a count of 0 marks the data invalidated rather than
                    // changed.
                    if (results != null && results.count > 0)
                    {
                        notifyDataSetChanged();
                    }
                    else
                    {
                        notifyDataSetInvalidated();
                    }
				}
			};
			return myFilter;
		}
	}

	public CompleterController(final CompleterNode completerNode, ICompletableNode completableNode)
	{
		super(completerNode);
		Log.v("public CompleterController(completerNode='", completerNode, "', completableNode='", completableNode, "')");
		mCompleterNode = completerNode;
		mCompletableNode = completableNode;
		mData = new ArrayList<ItemNode>();

		// Get the EditText from the completable node's controller
		final ICompletableController completableController = completableNode.getController();
		// The edit text belongs to the completable node's controller; this controller only adds an
		// adapter, a watcher and a click listener to it.
		mAutoCompleteEditText = completableController.getEdit();

		mAutoCompleteEditText.setAbstractController(this);
		mAdapter = new AutoCompleteAdapter(completerNode.getApplication().getActivity(), android.R.layout.simple_dropdown_item_1line);
		mAutoCompleteEditText.setAdapter(mAdapter);
		// A threshold of 1 starts completion after a single typed character.
		mAutoCompleteEditText.setThreshold(1);

		mTextWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
				Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
				// When an item is clicked, we set the EditText with the full value, which triggers a onTextChanged.
				// The mItemClicked flag helps to filter these events.
				mAutoCompleteEditText.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!mItemClicked)
						{
    						if (completableController.hasWidgetValueChanged())
    						{
    							completableController.sendValueAndCursorsIfModified();
    						}
						}
						else
						{
							mItemClicked = false;
						}
					}
				});
			}

			@Override
			public void afterTextChanged(final Editable s)
			{
				Log.v("public void afterTextChanged(s='", s, "')");
			}
		};
		mAutoCompleteEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				Log.v("public void onItemClicked(parent='", parent, "', view='", view, "', position='", position, "', id='", id, "')");
				mItemClicked = true;
			}
		});
		mAutoCompleteEditText.addTextWatcher(mTextWatcher);
	}

	@Override
	public FEditText getView()
	{
		return mAutoCompleteEditText;
	}

	@Override
	public final void onSetAttribute(final AbstractNode.AttributeType attributeType)
	{
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType)
		{
			case SIZE:
			{
				synchronized (mLock)
				{
					mData.clear();
					// The list is rebuilt from the first size children. Missing children are
					// skipped, so mData can end up shorter than size, and a size of 0 or less
					// leaves it empty.
					final int size = mCompleterNode.getAuiSize();
					if (size > 0)
					{
        				ItemNode item = null;

						// Iterate through the items to create and add to the data list
						for (int i = 0; i < size; i++)
						{
							// Get the i-th item from the Completer
							item = mCompleterNode.getChild(ItemNode.class, i);
							if (item != null) {
							    mData.add(item);
							}
						}
					}
				}
				// Listeners are notified outside the lock.
				mAdapter.notifyDataSetChanged();
			}
			break;
			default:
		}
	}

	@Override
	public void onRemoved()
	{
		Log.v("public void onRemoved()");
		synchronized (mLock)
		{
			mData.clear();

		}
		mAdapter.notifyDataSetChanged();
		// The watcher and adapter are removed because the edit text belongs to another controller
		// and outlives this one.
		mAutoCompleteEditText.removeTextWatcher(mTextWatcher);
        mAutoCompleteEditText.setAdapter(null);
	}

	public List<ItemNode> getItems()
	{
		synchronized (mLock)
		{
			// Returns the live list, not a copy, so later SIZE updates show through it.
			return mData;
		}
	}

	public ListPopupWindow getPopup() throws NoSuchFieldException, IllegalAccessException
		{
			// Reads the private field mPopup declared two classes above the edit text's runtime
			// class by reflection. It throws NoSuchFieldException when no such field is declared
			// there.
			final Field popup = mAutoCompleteEditText.getClass().getSuperclass().getSuperclass().getDeclaredField("mPopup");
			popup.setAccessible(true);
			return (ListPopupWindow) popup.get(mAutoCompleteEditText);
		}
}
