/*
 * Shows a date spinner dialog with OK, Clear and Cancel buttons and reports the result to an
 * OnDateSetListener. The constructor starts the picker at the current date, drops the calendar
 * view if it would not fit the screen, and installs the picker as content. getViewGroup hands that
 * picker to the base class so wheel commands can step its day, month and year spinners. The chosen
 * date is kept across recreation in the state bundle. The string conversion methods need one of
 * the initFormats methods to run first, since both formats start out null.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerDialog extends AlertDialog  implements DialogInterface.OnClickListener {
    /**
     * Keys for the picker's date in the saved state bundle.
     */
    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";

    private final DatePicker mDatePicker;
    private final OnDateSetListener mCallback;

    /**
     * Set only by initFormats; before that, the conversion methods dereference a null format.
     */
    private DateFormat mLocaleFormat;
    private DateFormat mIsoFormat;


    /**
     * monthOfYear is 0-based, as returned by DatePicker.getMonth.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
        void onDateCleared();
    }

    public DatePickerDialog(Context context, OnDateSetListener callBack) {
        this(context, 0, callBack);

        Log.v("public DatePickerDialog(context='", context, "', callBack='", callBack, "')");

    }

    public DatePickerDialog(Context context, int theme, OnDateSetListener callBack) {
        super(context, theme);

        Log.v("public DatePickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");


        Calendar calendar = Calendar.getInstance();
        mCallback = callBack;


        // Removes the placeholder icon set by the base constructor.
        setIcon(0);

        // OK and Clear route to onClick below. Cancel has no listener, so pressing it only closes
        // the dialog.
        setButton(BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
        setButton(BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);

        mDatePicker = new DatePicker(context);
        mDatePicker.setCalendarViewShown(true);
        mDatePicker.setSpinnersShown(true);
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Hide the calendar view when the picker needs more width than the screen offers
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthMeasureSpec;
        int heightMeasureSpec;
        // Measuring first within the screen bounds and then unbounded compares the width the
        // screen allows with the picker's natural width. For example, 900 px wanted against 720 px
        // allowed hides the calendar and leaves only the spinners.
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST);
        mDatePicker.measure(widthMeasureSpec, heightMeasureSpec);
        int minWidth = mDatePicker.getMeasuredWidth();

        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mDatePicker.measure(widthMeasureSpec, heightMeasureSpec);
        int realWidth = mDatePicker.getMeasuredWidth();

        if (realWidth > minWidth) {
            mDatePicker.setCalendarViewShown(false);
        }

        setView(mDatePicker);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");

        // Only OK and Clear reach this listener, because Cancel was given none.
        switch (which) {
            case BUTTON_NEUTRAL:
                tryNotifyCleared();
                break;
            case BUTTON_POSITIVE:
                tryNotifyTimeSet();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("protected void onStop()");
    }

    @Override
    public Bundle onSaveInstanceState() {
        Log.v("public Bundle onSaveInstanceState()");

        // The month is stored 0-based, which matches what updateDate expects on restore.
        Bundle state = super.onSaveInstanceState();
        state.putInt(YEAR, mDatePicker.getYear());
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");

        // getInt yields 0 for a missing key, so a bundle without these entries passes year 0,
        // month 0 and day 0 to updateDate.
        final int year = savedInstanceState.getInt(YEAR);
        final int month = savedInstanceState.getInt(MONTH);
        final int day = savedInstanceState.getInt(DAY);
        mDatePicker.updateDate(year, month, day);
    }

    /**
     * @param year The year to set
     * @param monthOfYear The month to set (0-11), as in {@link Calendar}.
     * @param dayOfMonth The day of the month to set.
     */
    public void updateTime(int year, int monthOfYear, int dayOfMonth) {
        Log.v("public void updateTime(year='", year, "', month='", monthOfYear, "', day='", dayOfMonth, "')");

        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * Does nothing without a listener. Otherwise focus is cleared before the year, the 0-based
     * month and the day are read and sent.
     */
    private void tryNotifyTimeSet() {
        Log.v("private void tryNotifyTimeSet()");

        if (mCallback != null) {
            mDatePicker.clearFocus();
            mCallback.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth());
        }
    }

    /**
     * Clears focus the same way, then sends the cleared notice without any date.
     */
    private void tryNotifyCleared() {
        Log.v("private void tryNotifyCleared()");

        if (mCallback != null) {
            mDatePicker.clearFocus();
            mCallback.onDateCleared();
        }
    }

    /**
     * Parses with the fixed yyyy-MM-dd US format and zeroes the seconds before filling a
     * default-zone Calendar. Text that cannot be parsed from its start is logged and yields null
     * instead of throwing.
     */
    public Calendar dateIsoStringToCalendar(String value) {
        Log.v("public Calendar dateIsoStringToCalendar(value='", value, "')");

        Calendar calendar = Calendar.getInstance();

        try {
            Date date = mIsoFormat.parse(value);

            date.setSeconds(0);

            calendar.setTime(date);

        } catch (ParseException e) {
            Log.w(e.getMessage());
            return null;
        }

        return calendar;
    }

    /**
     * Uses the device's short date format from initFormats. Unparsable text is logged and yields
     * null.
     */
    public Calendar dateLocaleStringToCalendar(String value) {
        Log.v("public Calendar dateLocaleStringToCalendar(value='", value, "')");

        Calendar calendar = Calendar.getInstance();
        try {
            Date date = mLocaleFormat.parse(value);

            calendar.setTime(date);

            date.setSeconds(0);
        } catch (ParseException e) {
            Log.w(e.getMessage());
            return null;
        }

        return calendar;
    }

    /**
     * The ISO form always writes yyyy-MM-dd with US locale rules, whatever the device locale.
     */
    public String dateToIsoDateString(Date date) {
        Log.v("public String dateToIsoDateString(date='", date, "')");

        return mIsoFormat.format(date);
    }

    public String dateToLocaleDateString(Date date) {
        Log.v("public String dateToLocaleDateString(date='", date, "')");

        return mLocaleFormat.format(date);
    }

    /**
     * Builds the same two formats as the Context overload, but takes the locale format from the
     * dialog's own context.
     */
    public void initFormats(Application application, AbstractNode.VariableType type) {
        Log.v("public void initFormats(application='", application, "', varType='", type, "')");

        mLocaleFormat = android.text.format.DateFormat.getDateFormat(getContext());
        mIsoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public void initFormats(Context context) {
        Log.v("public void initFormats(context='", context, "')");

        mLocaleFormat = android.text.format.DateFormat.getDateFormat(context);
        mIsoFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }


    /**
     * Exposes the picker so the base wheel methods search its spinners.
     */
    @Override
    protected ViewGroup getViewGroup() {
        return mDatePicker;
    }

}
