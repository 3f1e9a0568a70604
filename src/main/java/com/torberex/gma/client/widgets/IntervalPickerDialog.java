/*
 * Shows an alert dialog where the user picks a signed interval as hours, minutes and seconds on
 * three number pickers, laid out in a row between two stretchable spacers. The OK, Clear and
 * Cancel buttons all report to this dialog's onClick. It clears picker focus and then calls the
 * matching method of the listener given at construction, if there is one. initFormats decides
 * whether the seconds picker is shown. A change listener on every picker carries minute and second
 * wrap-arounds into the next larger unit. The three values survive recreation through Bundle keys.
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
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

/**
 * A dialog containing hour, minute and second {@link NumberPicker}s.
 */
public class IntervalPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
	/**
	 * Bundle keys under which onSaveInstanceState stores the three picker values and
	 * onRestoreInstanceState reads them back.
	 */
	private static final String HOUR = "HOUR";
	private static final String MINUTE = "MINUTE";
	private static final String SECOND = "SECOND";

	private final OnIntervalSetListener mCallback;
	private final NumberPicker mHourPicker;
	private final NumberPicker mMinutePicker;
	private final NumberPicker mSecondPicker;
	private final LinearLayout mLinearLayout;
	private final TextView mSecondSeparator;
	/**
	 * True only after initFormats saw an HOUR-to-MINUTE interval. The seconds picker still reports
	 * its value when hidden, and isHourToMinute exposes this flag.
	 */
	private boolean mIsHourToMinute;


	/**
	 * The callback used to indicate the user has selected, cleared or canceled an interval.
	 */
	public interface OnIntervalSetListener {
		/**
		 * Receives the pickers as well as their values, which are read after focus on all three
		 * pickers has been cleared.
		 */
		void onIntervalSet(NumberPicker hourPicker, NumberPicker minutePicker,
				NumberPicker secondPicker, int hour, int minute, int second);

		void onIntervalCleared();

		void onIntervalCanceled();
	}

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param callBack
	 *            How the parent is notified that the interval is set.
	 */
	public IntervalPickerDialog(Context context, OnIntervalSetListener callBack) {
		// Theme 0 is passed on to the superclass constructor. Because this(...) must come first,
		// this log line runs after the three-argument constructor has finished.
		this(context, 0, callBack);
		Log.v("public IntervalPickerDialog(context='", context, "', callBack='", callBack, "')");
	}

	/**
	 * @param context
	 *            The context the dialog is to run in.
	 * @param theme
	 *            The theme to apply to this dialog.
	 * @param callBack
	 *            How the parent is notified that the interval is set.
	 */
	public IntervalPickerDialog(Context context, int theme, OnIntervalSetListener callBack) {
		super(context, theme);
		Log.v("public IntervalPickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");
		
		mLinearLayout = new LinearLayout(context);
		mCallback = callBack;
		mIsHourToMinute = false;
		
		setIcon(0);
		// All three buttons use this dialog as their listener, so every press goes through
		// onClick.
		setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
		setButton(BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
		setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

		TextView separator = new TextView(context);
		mSecondSeparator = new TextView(context);
		View leftMargin = new View(context);
		View rightMargin = new View(context);
		// Two density-independent pixels converted to physical pixels for this display: the
		// minimum width of each side spacer.
		final int minMarginSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context
				.getResources().getDisplayMetrics());
		
		// Both spacers share these params. With weight 1, like the pickers, leftover row width is
		// split evenly among spacers and pickers.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(minMarginSize, 0);
		params.weight = 1.0f;
		
		leftMargin.setLayoutParams(params);
		rightMargin.setLayoutParams(params);

		separator.setText(":");
		mSecondSeparator.setText(":");
		// Hours may be negative, down to -99. Wrapping is switched off again after
		// initNumberPicker enabled it, so the hour wheel stops at its ends.
		mHourPicker = initNumberPicker(context, -99, 99);
		mHourPicker.setWrapSelectorWheel(false);
		mMinutePicker = initNumberPicker(context, 0, 59);
		mSecondPicker = initNumberPicker(context, 0, 59);
		
		final int minSeparatorSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, context
				.getResources().getDisplayMetrics());
		
		// One params object is shared by the three pickers, giving them equal weight.
		LinearLayout.LayoutParams NumberPickerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		NumberPickerParams.weight = 1.0f;
		
		mHourPicker.setLayoutParams(NumberPickerParams);
		mMinutePicker.setLayoutParams(NumberPickerParams);
		mSecondPicker.setLayoutParams(NumberPickerParams);
		
		// The order of addView calls is the on-screen order: spacer, hours, colon, minutes, colon,
		// seconds, spacer.
		mLinearLayout.addView(leftMargin);
		mLinearLayout.addView(mHourPicker);
		mLinearLayout.addView(separator);
		mLinearLayout.addView(mMinutePicker);
		mLinearLayout.addView(mSecondSeparator);
		mLinearLayout.addView(mSecondPicker);
		mLinearLayout.addView(rightMargin);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setHorizontalGravity(Gravity.CENTER);
		mLinearLayout.setVerticalGravity(Gravity.CENTER);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setView(mLinearLayout);
	}
	
	/**
	 * Distinguishes between an interval hour to minute and an hour to second
	 * @param varType
	 *            A {@link AbstractNode.VariableType}
	 */
	public void initFormats(Application application, AbstractNode.VariableType varType) {
		Log.v("public void initFormats(application='", application, "', varType='", varType, "')");
		
		// Only INTERVAL types running from HOUR to MINUTE or from HOUR to SECOND change anything.
		// Any other type leaves visibility and mIsHourToMinute as the constructor or an earlier
		// call left them. GONE also removes the seconds column from the layout, not just from
		// view.
		if (varType.getVarType().equals(AbstractNode.VarType.INTERVAL)
				&& varType.getQual1().equals(AbstractNode.PrecisionType.HOUR)
				&& varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE)) {
			mSecondPicker.setVisibility(View.GONE);
			mSecondSeparator.setVisibility(View.GONE);
			mIsHourToMinute = true;
		} else if (varType.getVarType().equals(AbstractNode.VarType.INTERVAL)
				&& varType.getQual1().equals(AbstractNode.PrecisionType.HOUR)
				&& varType.getQual2().equals(AbstractNode.PrecisionType.SECOND)) {
			mSecondPicker.setVisibility(View.VISIBLE);
			mSecondSeparator.setVisibility(View.VISIBLE);
			mIsHourToMinute = false;
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
		
		// Every other value of which is ignored.
		switch (which) {
		case BUTTON_POSITIVE:
			tryNotifyIntervalSet();
			break;
		case BUTTON_NEUTRAL:
			tryNotifyCleared();
			break;

		case BUTTON_NEGATIVE:
			tryNotifyCancel();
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
		
		// Extends the superclass state with the raw picker values. The seconds value is stored
		// even when its picker is hidden.
		Bundle state = super.onSaveInstanceState();
		state.putInt(HOUR, mHourPicker.getValue());
		state.putInt(MINUTE, mMinutePicker.getValue());
		state.putInt(SECOND, mSecondPicker.getValue());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
		
		// Bundle.getInt returns 0 for a missing key, so a bundle without these entries sets all
		// three pickers to zero.
		int hour = savedInstanceState.getInt(HOUR);
		int minute = savedInstanceState.getInt(MINUTE);
		int second = savedInstanceState.getInt(SECOND);
		mHourPicker.setValue(hour);
		mMinutePicker.setValue(minute);
		mSecondPicker.setValue(second);
	}

	private void tryNotifyIntervalSet() {
		Log.v("private void tryNotifyIntervalSet()");
	
		// With no listener, a press does nothing here.
		if (mCallback != null) {
			mHourPicker.clearFocus();
			mMinutePicker.clearFocus();
			mSecondPicker.clearFocus();
			mCallback.onIntervalSet(mHourPicker, mMinutePicker, mSecondPicker, mHourPicker.getValue(),
					mMinutePicker.getValue(), mSecondPicker.getValue());
		}
	}

	/**
	 * Shared by the clear and cancel paths; tryNotifyIntervalSet makes the same three calls
	 * inline.
	 */
	private void clearFocus() {
		Log.v("private void clearFocus()");
		
		mHourPicker.clearFocus();
		mMinutePicker.clearFocus();
		mSecondPicker.clearFocus();
	}

	private void tryNotifyCleared() {
		Log.v("private void tryNotifyCleared()");
		
		if (mCallback != null) {
			clearFocus();
			mCallback.onIntervalCleared();
		}
	}

	private void tryNotifyCancel() {
		Log.v("private void tryNotifyCanceled()");
		
		if (mCallback != null) {
			clearFocus();
			mCallback.onIntervalCanceled();
		}
	}

	/**
	 * Takes raw picker values, the same form that onIntervalSet reports.
	 */
	public void updateTime(int hour, int minute, int second) {
		Log.v("public void updateTime(hour='", hour, "', minute='", minute, "', second='", second, "')");
		
		mHourPicker.setValue(hour);
		mMinutePicker.setValue(minute);
		mSecondPicker.setValue(second);
	}

	public boolean isHourToMinute() {
		return mIsHourToMinute;
	}

	/**
	 * Builds one picker with the given range, starting at 0 and wrapping. Blocking descendant
	 * focus keeps the picker's own child views from taking focus.
	 */
	private NumberPicker initNumberPicker(Context context, int valueMin, int valueMax) {
		Log.v("private NumberPicker initNumberPicker(context='", context, "', valueMin='", valueMin, "', valueMax='", valueMax, "')");
		
		NumberPicker numberPicker = new NumberPicker(context);
		
		numberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		numberPicker.setMaxValue(valueMax);
		numberPicker.setMinValue(valueMin);
		numberPicker.setWrapSelectorWheel(true);
		numberPicker.setValue(0);
		// Carry wrap-arounds of minutes and seconds over to the next larger unit
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Minutes carry into hours and seconds into minutes. The hour picker has no larger
				// unit, so its changes carry nowhere.
				NumberPicker numberPickerToChange = null;
				if (picker == mMinutePicker) {
					numberPickerToChange = mHourPicker;
				} else if (picker == mSecondPicker) {
					numberPickerToChange = mMinutePicker;
				}
				if (numberPickerToChange != null) {
					// Only a jump from one end of the range straight to the other counts as a
					// wrap. For the seconds picker going from 59 to 0, the minute picker gets
					// changeValueByOne(true); going from 0 to 59 it gets false. numberPicker is
					// the picker this listener is attached to, so its bounds are those of picker.
					if (oldVal == numberPicker.getMaxValue() && newVal == numberPicker.getMinValue()) {
						numberPickerToChange.changeValueByOne(true);
					} else if (oldVal == numberPicker.getMinValue() && newVal == numberPicker.getMaxValue()) {
						numberPickerToChange.changeValueByOne(false);
					}
				}
			}
		});
		return numberPicker;
	}

	@Override
	protected ViewGroup getViewGroup() {
		// Hands the superclass the row that holds all the pickers.
		return mLinearLayout;
	}
}
