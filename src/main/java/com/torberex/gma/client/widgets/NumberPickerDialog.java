/*
 * Shows an alert dialog with a single number picker for choosing a value between a minimum and a
 * maximum in fixed steps. The picker works on integer indices rather than values. valueToIndex and
 * indexToValue convert between the two, relative to an anchor chosen in the constructor, and a
 * formatter displays each index as its value. Only OK notifies the listener, passing the converted
 * value. Saved state holds the index, not the value.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

/**
 * A simple dialog containing a {@link NumberPicker}.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * Bundle key for the picker's current index.
	 */
	private static final String VALUE = "INDEX";
	/**
	 * Which value maps to index 0: zero when the range spans zero, otherwise the maximum or the
	 * minimum.
	 */
	private enum StartingIndex {
		ZERO, MIN, MAX;
	}

	private final OnNumberSetListener mCallback;
	private final NumberPicker mNumberPicker;
	
	private int mValueMin;
	private int mValueMax;
	private int mStep;
	
	private StartingIndex mStartingIndex;

	/**
	 * The callback used to indicate the user has selected a new number.
	 */
	public interface OnNumberSetListener {
		void onNumberSet(NumberPicker numberPicker, int value);
	}

	public NumberPickerDialog(Context context, OnNumberSetListener callBack, int valueMin, int valueMax, int step) {
		this(context, 0, callBack, valueMin, valueMax, step);
		Log.v("public NumberPickerDialog(context='", context, "', callBack='", callBack, "', valueMin='", valueMin,
				"', valueMax='", valueMax, "', step='", step, "')");
	}

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param theme
	 *            The theme to apply to this dialog.
	 * @param callBack
	 *            How the parent is notified that the number is set.
	 * @param valueMin
	 *            The minimum number.
	 * @param valueMax
	 *            The maximum number.
	 * @param step
	 *            The difference between two consecutive numbers.
	 */
	@SuppressWarnings("deprecation")
	public NumberPickerDialog(Context context, int theme, OnNumberSetListener callBack, int valueMin, int valueMax,
			int step) {
		super(context, theme);
		Log.v("public NumberPickerDialog(context='", context, "', theme='", theme,
				"', callBack='", callBack, "', valueMin='", valueMin, "', valueMax='", valueMax, "', step='", step,
				"')");

		mCallback = callBack;
		
		setIcon(0);
		setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);

		mValueMax = valueMax;
		mValueMin = valueMin;
		mStep = step;
		
		// A range strictly straddling zero anchors index 0 at value 0; for example, min -10 and
		// max 10 give ZERO. Otherwise the maximum is the anchor, as with min 1 and max 10, unless
		// valueMax equals this constant, in which case the minimum is.
		if (valueMin < 0 && valueMax > 0) {
			mStartingIndex = StartingIndex.ZERO;
		} else if (valueMax != 1073741823) {
			mStartingIndex = StartingIndex.MAX;
		} else {
			mStartingIndex = StartingIndex.MIN;
		}

		LinearLayout linearLayout = new LinearLayout(context);
		View leftMargin = new View(context);
		View rightMargin = new View(context);
		final int minMarginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context
				.getResources().getDisplayMetrics());
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(minMarginSize, 0);
		params.weight = 1.0f;
		
		leftMargin.setLayoutParams(params);
		rightMargin.setLayoutParams(params);
		
		mNumberPicker = new NumberPicker(context);
		mNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mNumberPicker.setWrapSelectorWheel(false);
		// The picker stores indices, so the formatter converts each one to its value for display.
		mNumberPicker.setFormatter(new NumberPicker.Formatter() {
			public String format(int index) {
				Log.v("public String format(index='", index, "')");
				return Integer.toString(indexToValue(index));
			}
		});
		// Bounds are set as indices. Example with min -10, max 10, step 3: indices run from -4 to
		// 4. Their raw values, -12 and 12, are clamped back to -10 and 10 by indexToValue.
		mNumberPicker.setMaxValue(valueToIndex(valueMax));
		mNumberPicker.setMinValue(valueToIndex(valueMin));

		android.widget.LinearLayout.LayoutParams NumberPickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		NumberPickerParams.weight = 1.0f;
		mNumberPicker.setLayoutParams(NumberPickerParams);
		
		linearLayout.addView(leftMargin);
		linearLayout.addView(mNumberPicker);
		linearLayout.addView(rightMargin);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setHorizontalGravity(Gravity.CENTER);
		linearLayout.setVerticalGravity(Gravity.CENTER);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setView(linearLayout);
	}

	public void onClick(DialogInterface dialog, int which) {
		Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
		
		switch (which) {
		// Only the positive button is registered with this listener; Cancel was given null.
		case BUTTON_POSITIVE:
			tryNotifyNumberSet();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("protected void onStop()");
	}

	public Bundle onSaveInstanceState() {
		Log.v("public Bundle onSaveInstanceState()");
		
		Bundle state = super.onSaveInstanceState();
		// Stores the index, which onRestoreInstanceState puts back into the picker without
		// conversion.
		state.putInt(VALUE, mNumberPicker.getValue());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
		
		int index = savedInstanceState.getInt(VALUE);
		mNumberPicker.setValue(index);
	}

	public void updateNumber(int value) {
		Log.v("public void updateNumber(value='", value, "')");
		
		// Out-of-range values are clamped to the nearest bound by valueToIndex.
		mNumberPicker.setValue(valueToIndex(value));
	}

	private void tryNotifyNumberSet() {
		Log.v("private void tryNotifyNumberSet()");
		
		if (mCallback != null) {
			mNumberPicker.clearFocus();
			// The listener receives the value converted from the picker's index.
			mCallback.onNumberSet(mNumberPicker, indexToValue(mNumberPicker.getValue()));
		}
	}
	
	@Override
	protected ViewGroup getViewGroup() {
		return mNumberPicker;
	}

	/**
	 * Maps a value to an index by dividing its distance from the anchor by the step, after the
	 * recursive calls clamp out-of-range values. Values off the step grid round away from the
	 * anchor. Example with anchor MAX, max 10, min 1, step 2: the value 1 gives floor(-9 / 2) =
	 * -5.
	 */
	private int valueToIndex(int value) {
		Log.v("private int valueToIndex(value='", value, "')");
		
		if (value > mValueMax) {
			return valueToIndex(mValueMax);
		} else if (value < mValueMin) {
			return valueToIndex(mValueMin);
		}

		switch (mStartingIndex) {
		case ZERO:
			if (value == 0) {
				return 0;
			} else if (value < 0) {
				// Negative values round down and positive ones round up, so both move away from
				// zero.
				return (int) Math.floor((double) value / (double) mStep);
			} else {
				return (int) Math.ceil((double) value / (double) mStep);
			}
		case MAX:
			if (value == mValueMax) {
				return 0;
			} else {
				return (int) Math.floor((double) (value - mValueMax) / (double) mStep);
			}
		case MIN:
		default:
			if (value == mValueMin) {
				return 0;
			} else {
				return (int) Math.ceil((double) (value - mValueMin) / (double) mStep);
			}
		}
	}

	/**
	 * Inverse of valueToIndex: the anchor plus index times step, clamped to the range. In the MAX
	 * example, index -5 gives 10 - 10 = 0, which is clamped up to 1.
	 */
	private int indexToValue(int index) {
		Log.v("private int indexToValue(index='", index, "')");
		
		int value;
		switch (mStartingIndex) {
		case ZERO:
			value = index * mStep;
			break;
		case MAX:
			value = mValueMax + (index * mStep);
			break;
		case MIN:
		default:
			value = mValueMin + (index * mStep);
		}

		if (value > mValueMax) {
			return mValueMax;
		} else if (value < mValueMin) {
			return mValueMin;
		}

		return value;
	}
}
