/*
 * Shows a TimePicker inside a dialog with OK, Clear and Cancel buttons, and onClick sends each
 * button to its own listener callback. The hour, minute and 24-hour mode are saved to and restored
 * from instance state. The dialog also converts between time strings and Calendar or Date using
 * two formats: an ISO one fixed to the US locale, and a display one that follows the device's
 * 24-hour setting. Both format fields start null, so initFormats must run before any parse or
 * format method.
 */
package com.torberex.gma.client.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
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
import java.util.Locale;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

  /**
   * The callback interface used to indicate the user is done filling in the time (they clicked on the OK button).
   */
  public interface OnTimeSetListener {
    /**
     * Called after the Cancel button.
     */
    void onTimeCanceled();

    /**
     * Called after the Clear button, which is separate from cancelling.
     */
    void onTimeCleared();

    /**
     * @param view   The view associated with this listener.
     * @param hour   The hour that was set (0-23)
     * @param minute The minute that was set (0-59)
     */
    void onTimeSet(TimePicker view, int hour, int minute);
  }

  /**
   * Bundle keys written by onSaveInstanceState and read back under the same names by
   * onRestoreInstanceState.
   */
  private static final String HOUR = "HOUR";
  private static final String MINUTE = "MINUTE";
  private static final String IS_24_HOUR = "IS_24_HOUR";

  /**
   * Serves as the dialog's content and is also returned as its view group.
   */
  private final TimePicker mTimePicker;
  private final OnTimeSetListener mCallback;

  /**
   * Set only by initFormats. It uses a 12-hour pattern with an am/pm marker when the device is not
   * in 24-hour mode.
   */
  private DateFormat mLocaleFormat;
  private DateFormat mIsoFormat;

  /**
   * @param context  Parent.
   * @param callBack How parent is notified.
   */
  public TimePickerDialog(Context context, OnTimeSetListener callBack) {
    this(context, 0, callBack);
    Log.v("public TimePickerDialog(context='", context, "', callBack='", callBack, "')");
  }

  /**
   * @param context  Parent.
   * @param theme the theme to apply to this dialog
   * @param callBack How parent is notified.
   */
  public TimePickerDialog(Context context, int theme, OnTimeSetListener callBack) {
    super(context, theme);
    Log.v("public TimePickerDialog(context='", context, "', theme='", theme, "', callBack='", callBack, "')");

    final Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);

    mCallback = callBack;

    setIcon(0);
    // All three buttons share this dialog as their listener, so onClick tells them apart by button
    // id.
    setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(android.R.string.ok), this);
    setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.clear), this);
    setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(android.R.string.cancel), this);

    mTimePicker = new TimePicker(context);
    // The picker follows the device's clock setting and starts at 00:00 rather than the current
    // time; callers set the real value with updateTime.
    mTimePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(context));
    mTimePicker.setCurrentHour(0);
    mTimePicker.setCurrentMinute(0);
    setView(mTimePicker);
  }

  public void onClick(DialogInterface dialog, int which) {
    Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        tryNotifyTimeSet();
      break;

      case DialogInterface.BUTTON_NEGATIVE:
        tryNotifyCancel();
      break;

      case DialogInterface.BUTTON_NEUTRAL:
        tryNotifyCleared();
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

  @Override
  public Bundle onSaveInstanceState() {
    Log.v("public Bundle onSaveInstanceState()");
    // Adds the picker's hour, minute and mode to the superclass state so they survive recreation.
    final Bundle state = super.onSaveInstanceState();
    state.putInt(HOUR, mTimePicker.getCurrentHour());
    state.putInt(MINUTE, mTimePicker.getCurrentMinute());
    state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
    return state;
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    Log.v("public void onRestoreInstanceState(savedInstanceState='", savedInstanceState, "')");
    // Restores the mode before the hour and minute, using the keys written in onSaveInstanceState.
    mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
    mTimePicker.setCurrentHour(savedInstanceState.getInt(HOUR));
    mTimePicker.setCurrentMinute(savedInstanceState.getInt(MINUTE));
  }

  public void updateTime(int hourOfDay, int minuteOfHour) {
    Log.v("public void updateTime(hourOfDay='", hourOfDay, "', minuteOfHour='", minuteOfHour, "')");
    mTimePicker.setCurrentHour(hourOfDay);
    mTimePicker.setCurrentMinute(minuteOfHour);
  }

  private void tryNotifyTimeSet() {
    Log.v("private void tryNotifyTimeSet()");
    // With no listener, pressing the button triggers no callback.
    if (mCallback != null) {
      // Clearing focus commits any value still being typed into the picker's fields before the
      // current hour and minute are read.
      mTimePicker.clearFocus();
      mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
    }
  }

  private void tryNotifyCleared() {
    Log.v("private void tryNotifyCleared()");
    if (mCallback != null) {
      mTimePicker.clearFocus();
      mCallback.onTimeCleared();
    }
  }

  private void tryNotifyCancel() {
    Log.v("private void tryNotifyCancel()");
    if (mCallback != null) {
      mTimePicker.clearFocus();
      mCallback.onTimeCanceled();
    }
  }

  public Calendar timeIsoStringToCalendar(String value) {
    Log.v("public Calendar timeIsoStringToCalendar(value='", value, "')");
    // Returns null if the text does not match the ISO pattern. Otherwise setTime replaces every
    // calendar field with the parsed value, so a time-only pattern yields that time on 1 January
    // 1970.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);

    Date parsedValue = null;
    try {
      parsedValue = mIsoFormat.parse(value);
      // Drops any seconds the HH:mm:ss pattern parsed, so "14:05:30" becomes 14:05:00.
      parsedValue.setSeconds(0);
      calendar.setTime(parsedValue);
    }
    catch (ParseException e) {
      Log.w(e.getMessage());
      return null;
    }

    return calendar;
  }

  /**
   * Works the same way as the ISO parser but uses the display pattern, for example "02:05 PM"
   * under hh:mm aa in an English locale.
   */
  public Calendar timeLocaleStringToCalendar(String value) {
    Log.v("public Calendar timeLocaleStringToCalendar(value='", value, "')");
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);

    Date parsedValue = null;
    try {
      parsedValue = mLocaleFormat.parse(value);
      parsedValue.setSeconds(0);
      calendar.setTime(parsedValue);
    }
    catch (ParseException e) {
      Log.w(e.getMessage());
      return null;
    }

    return calendar;
  }


  /**
   * The output holds only the time fields of the pattern chosen by initFormats, for example
   * "14:05" or "14:05:00".
   */
  public String dateToIsoDateString(Date date) {
    Log.v("public String dateToIsoDateString(date='", date, "')");
    return mIsoFormat.format(date);
  }

  public String dateToLocaleDateString(Date date) {
    Log.v("public String dateToLocaleDateString(date='", date, "')");
    return mLocaleFormat.format(date);
  }

  public void initFormats(Application application, AbstractNode.VariableType varType) {
    Log.v("public void initFormats(application='", application, "', varType='", varType, "')");
    // Only a DATETIME whose precision runs from HOUR to MINUTE gets minute-level patterns; every
    // other type falls through to patterns that include seconds.
    if (varType.getVarType().equals(AbstractNode.VarType.DATETIME) && varType.getQual1().equals(AbstractNode.PrecisionType.HOUR) && varType.getQual2().equals(AbstractNode.PrecisionType.MINUTE)) {
      mIsoFormat = new SimpleDateFormat("HH:mm", Locale.US);
      mLocaleFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
      // On a 12-hour device, 14:05 is displayed as "02:05 PM" in an English locale, while the ISO
      // format still gives "14:05".
      if(!android.text.format.DateFormat.is24HourFormat(getContext())) {
        mLocaleFormat = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
      }
    }
    else {
      mIsoFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
      mLocaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
      if(!android.text.format.DateFormat.is24HourFormat(getContext())) {
        mLocaleFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.getDefault());
      }
    }
  }

  /**
   * Always uses the second-level patterns, the same ones as the non-minute branch above.
   */
  public void initFormats(Context context) {
    Log.v("public void initFormats(context='", context, "')");
    mIsoFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    mLocaleFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    if(!android.text.format.DateFormat.is24HourFormat(context)) {
      mLocaleFormat = new SimpleDateFormat("hh:mm:ss aa", Locale.getDefault());
    }
  }

  @Override
  protected ViewGroup getViewGroup() {
    return mTimePicker;
  }

}
