/*
 * Shows a dialog with a date picker and a time picker, inflated from one scroll-view layout, and
 * reports the choice through OnDateTimeSetListener. OK sends the picked year, month, day, hour and
 * minute, while the neutral button reports a cleared value. Picker state survives recreation
 * through the saved-instance bundle. Separately, the class converts between strings and Calendar
 * or Date values using two formats, one for display and one for storage. initFormats must be
 * called before any of those conversion methods.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener
{
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState, so the two methods must
     * keep using the same names.
     */
    private static final String YEAR = "YEAR";
    private static final String MONTH = "MONTH";
    private static final String DAY = "DAY";

    private static final String HOUR = "HOUR";
    private static final String MINUTE = "MINUTE";

    private static final String IS_24_HOUR = "IS_24_HOUR";

    private final TimePicker mTimePicker;
    private final DatePicker mDatePicker;
    private final OnDateTimeSetListener mCallback;

    /**
     * The display format (device date pattern plus a time part) and the fixed machine format. Both
     * are null until one of the initFormats overloads assigns them.
     */
    private DateFormat mLocaleFormat;
    private DateFormat mIsoFormat;

    private ScrollView mLayout;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener callBack)
    {
        // Passes theme 0 to the three-argument constructor.
        this(context,0,callBack);
        Log.v("public DateTimePickerDialog(","context='",context,"', callBack='",callBack,"')");
    }

    public DateTimePickerDialog(Context context, int theme, OnDateTimeSetListener callBack)
    {
        super(context, theme);
        Log.v("public DateTimePickerDialog(","context='", context,"', theme='",theme,"', callBack='",callBack,"')");

        mLayout = (ScrollView) getLayoutInflater().inflate(R.layout.gma_widget_datetimepicker, null);

        // Current date and time with seconds zeroed; only its date fields are used, to start the
        // date picker on today.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);

        mCallback = callBack;

        setIcon(0);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
        // The negative button has no listener, so onClick never sees it and it only dismisses the
        // dialog.
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), (DialogInterface.OnClickListener)null);

        mTimePicker = mLayout.findViewById(R.id.gmaWidgetTimePicker);
        // Follows the device's 12/24-hour setting; onRestoreInstanceState can later overwrite this
        // with the saved flag.
        mTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
        // The time starts at 00:00 rather than the current time, unless updateTime or a restore
        // sets it.
        setTimePickerHourMinute(0, 0);

        mDatePicker = mLayout.findViewById(R.id.gmaWidgetDatePicker);
        // Calendar.MONTH is zero-based, as DatePicker expects, so March is passed as 2.
        mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        setView(mLayout);
    }

    public int getTimePickerHour()
    {
        // getHour and getMinute exist from API 23; older devices use the getCurrent variants. The
        // setter below splits the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return mTimePicker.getHour();
        }
        else
        {
            return mTimePicker.getCurrentHour();
        }
    }

    public int getTimePickerMinute()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return mTimePicker.getMinute();
        }
        else
        {
            return mTimePicker.getCurrentMinute();
        }
    }

    public void setTimePickerHourMinute(int hour, int minute)
    {
        Log.v("public void setTimePickerHourMinute(","hour='",hour,"', minute='",minute,"')");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            mTimePicker.setHour(hour);
            mTimePicker.setMinute(minute);
        }
        else
        {
            mTimePicker.setCurrentHour(hour);
            mTimePicker.setCurrentMinute(minute);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Log.v("public void onClick(","dialog='",dialog,"', which='",which,"')");
        // BUTTON_NEGATIVE never reaches here because it was registered with a null listener; other
        // values fall to the default case and do nothing.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                tryNotifyTimeSet();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                tryNotifyCleared();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.v("protected void onStop()");
    }

    @Override
    public Bundle onSaveInstanceState()
    {
        Log.v("public Bundle onSaveInstanceState()");
        Bundle state = super.onSaveInstanceState();
        // Saves the time, the 12/24-hour mode and the date. Month is stored zero-based, exactly as
        // the picker reports it.
        state.putInt(HOUR, getTimePickerHour());
        state.putInt(MINUTE, getTimePickerMinute());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        state.putInt(YEAR, mDatePicker.getYear());
        state.putInt(MONTH, mDatePicker.getMonth());
        state.putInt(DAY, mDatePicker.getDayOfMonth());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Log.v("public void onRestoreInstanceState(","savedInstanceState='", savedInstanceState,"')");
        // Bundle.getInt and getBoolean return 0 or false for a missing key, so a bundle without
        // these entries resets the pickers to 00:00 and 24-hour off.
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        setTimePickerHourMinute(savedInstanceState.getInt(HOUR), savedInstanceState.getInt(MINUTE));

        mDatePicker.updateDate(savedInstanceState.getInt(YEAR), savedInstanceState.getInt(MONTH),
            savedInstanceState.getInt(DAY));
    }

    /**
     * month is zero-based and hourOfDay uses the 0-23 range; the time is set before the date.
     */
    public void updateTime(int year, int month, int day, int hourOfDay, int minuteOfHour)
    {
        Log.v("public void updateTime(","year='", year,"', month='",month,"', day='",day,"', hourOfDay='",hourOfDay,"', minuteOfHour='",minuteOfHour,"')");
        setTimePickerHourMinute(hourOfDay, minuteOfHour);
        mDatePicker.updateDate(year, month, day);
    }

    private void tryNotifyTimeSet()
    {
        Log.v("private void tryNotifyTimeSet()");
        if (mCallback != null)
        {
            // Clearing focus first lets a value still being typed into a picker field be committed
            // before the getters read it.
            mTimePicker.clearFocus();
            mDatePicker.clearFocus();

            // All values come from the pickers at click time. monthOfYear is zero-based, and the
            // hour is 0-23 even when the picker shows 12-hour mode.
            mCallback.onDateTimeSet(mDatePicker, mTimePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth(), getTimePickerHour(), getTimePickerMinute());
        }
    }

    private void tryNotifyCleared()
    {
        Log.v("private void tryNotifyCleared()");
        if (mCallback != null)
        {
            mDatePicker.clearFocus();

            mCallback.onDateTimeCleared();
        }
    }

    /**
     * Parses value with mIsoFormat, whose pattern depends on which initFormats branch ran. It
     * returns a Calendar with seconds set to zero, or null after logging a warning when the text
     * does not match the pattern.
     */
    public Calendar dateTimeIsoStringToCalendar(String value)
    {
        Log.v("public Calendar dateTimeIsoStringToCalendar(","value='",value,"')");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);

        try
        {
            Date parsedValue = mIsoFormat.parse(value);

            // The parsed instant passes through a GregorianCalendar only so its seconds can be
            // zeroed before it is copied into the returned calendar.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(parsedValue);
            cal.set(Calendar.SECOND, 0);
            calendar.setTime(cal.getTime());

            return calendar;
        }
        catch (ParseException e)
        {
            Log.w(e.getMessage());
            return null;
        }
    }

    /**
     * Parses display-format text, for example a device date followed by " 02:30 PM" in 12-hour
     * mode, which gives hour 14 and minute 30. Seconds are zeroed and null is returned on a parse
     * failure.
     */
    public Calendar dateTimeLocaleStringToCalendar(String value)
    {
        Log.v("public Calendar dateTimeLocaleStringToCalendar(","value='",value,"')");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);

        try
        {
            // Resets the display format to the current default zone before each parse.
            mLocaleFormat.setTimeZone(TimeZone.getDefault());
            Date parsedValue = mLocaleFormat.parse(value);

            calendar.setTime(parsedValue);
            calendar.set(Calendar.SECOND, 0);

            return calendar;
        }
        catch (ParseException e)
        {
            Log.w(e.getMessage());
            return null;
        }
    }

    public String dateToIsoDateString(Date date)
    {
        Log.v("public String dateToIsoDateString(","date='",date,"')");
        // Formats with mIsoFormat, so the output is "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" or
        // the same with ".SSS" milliseconds, depending on the initFormats branch.
        return mIsoFormat.format(date);
    }

    public String dateToLocaleDateString(Date date)
    {
        Log.v("public String dateToLocaleDateString(","date='", date,"')");
        return mLocaleFormat.format(date);
    }

    public void initFormats(Application application, AbstractNode.VariableType varType)
    {
        Log.v("public void initFormats(","application='", application,"', varType='",varType,"')");
        SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(getContext());
        // Chooses the formats from the variable's type and qualifiers. DATETIME YEAR TO SECOND,
        // YEAR TO MINUTE and YEAR TO FRACTION (precision 3 or -1) each have a branch. Any other
        // combination leaves both fields as they were.
        if (varType.getVarType().equals(AbstractNode.VarType.DATETIME) && varType.getQual1().equals(AbstractNode.PrecisionType.YEAR) && varType.getQual2().equals(AbstractNode.PrecisionType.SECOND))
        {
            // The display pattern is the device's short date pattern plus the time. The machine
            // pattern uses Locale.US so digits and separators do not change with the device
            // language.
            mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " HH:mm:ss", Locale.getDefault());
            mIsoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // In 12-hour mode the display time switches to "hh" with an "aa" AM/PM marker, so
            // 14:30 shows as "02:30 PM".
            if (!android.text.format.DateFormat.is24HourFormat(getContext()))
            {
                mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " hh:mm:ss aa", Locale.getDefault());
            }
        }
        else if (varType.getVarType().equals(AbstractNode.VarType.DATETIME) && varType.getQual1().equals(AbstractNode.PrecisionType.YEAR) && varType.getQual2().equals(
            AbstractNode.PrecisionType.MINUTE))
        {
            mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " HH:mm", Locale.getDefault());
            mIsoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            if (!android.text.format.DateFormat.is24HourFormat(getContext()))
            {
                mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " hh:mm aa", Locale.getDefault());
            }
        }
        else if (varType.getVarType().equals(AbstractNode.VarType.DATETIME) && varType.getQual1().equals(AbstractNode.PrecisionType.YEAR) && varType.getQual2().equals(
            AbstractNode.PrecisionType.FRACTION) && (varType.getIntegerPrecision() == 3 || varType.getIntegerPrecision() == -1))
        {
            mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " HH:mm:ss", Locale.getDefault());
            // Only the machine format keeps milliseconds here; the display format stops at
            // seconds.
            mIsoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            if (!android.text.format.DateFormat.is24HourFormat(getContext()))
            {
                mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " hh:mm:ss aa", Locale.getDefault());
            }
        }
    }

    /**
     * Sets the seconds-precision pair, the same as the YEAR TO SECOND branch above, but reads the
     * date pattern and 12/24-hour setting from the given context.
     */
    public void initFormats(Context context)
    {
        Log.v("public void initFormats(","context='",context,"')");
        SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context);
        mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " HH:mm:ss", Locale.getDefault());
        mIsoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (!android.text.format.DateFormat.is24HourFormat(context))
        {
            mLocaleFormat = new SimpleDateFormat(dateFormat.toPattern() + " hh:mm:ss aa", Locale.getDefault());
        }
    }

    /**
     * Receives OK and Clear results. The month argument is zero-based and the hour is 0-23.
     */
    public interface OnDateTimeSetListener
    {
        void onDateTimeCleared();

        void onDateTimeSet(DatePicker view, TimePicker view2, int year, int monthOfYear, int dayOfMonth, int hourOfDay,
            int minute);
    }

    /**
     * Gives the parent dialog class the inflated scroll view that was passed to setView.
     */
    @Override
    protected ScrollView getViewGroup()
    {
        return mLayout;
    }
}
