/*
 * Shows a time or interval value from a model node in a field that takes no typing, and lets the
 * user change it only through a picker dialog opened by a click. Values from the VM pass through
 * updateValueFromVM, which turns a parsable ISO time into locale text and shows other values as
 * they are. Picker results are sent back with sendValueAndCursorIfModified before the field text
 * is replaced. onSetAttribute routes each model attribute to styling, hints, length limits or
 * picker setup. A VAR_TYPE of INTERVAL creates the interval picker, and from then on clicks,
 * displayed values, button lookups and the current dialog use it instead of the time picker.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TimeEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.IntervalPickerDialog;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.TimePickerDialog;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings("PMD.GodClass")
public final class TimeEditController extends AbstractFocusableController implements IDialogContainer,
        IDecorationController {

    /**
     * Set by cancelValue when a picker is canceled. The next showTimePicker or showIntervalPicker
     * clears it and builds a fresh dialog before showing, so a canceled dialog is not shown again.
     */
    private boolean mIgnoreTimeSet = false;

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; INTERVALPICKER is written
     * only when an interval picker exists.
     */
    private static final String WIDGET_VALUE = "WIDGET_VALUE";
    private static final String TIMEPICKER = "TIMEPICKER";
    private static final String INTERVALPICKER = "INTERVALPICKER";

    private final TimeEditNode mTimeEditNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;
    private final FSpinnerEditText mTimeEdit;
    /**
     * Reassigned by initPickerDialog after a cancel, so a reference kept elsewhere may point to a
     * dialog that is no longer used.
     */
    private TimePickerDialog mTimePickerDialog;
    /**
     * Null until a VAR_TYPE of INTERVAL arrives; whether it is non-null is the test that chooses
     * interval behaviour over time behaviour in every method.
     */
    private IntervalPickerDialog mIntervalPickerDialog;
    /**
     * Records that a VAR_TYPE was received, so showTimePicker can apply the same formats again to
     * a rebuilt time picker.
     */
    private boolean mVarType = false;
    private final InputFilterLength mInputFilterLength;
    private final TextWatcherShift mTextWatcherShift;

    public TimeEditController(TimeEditNode timeEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(timeEditNode);
        Log.v("public TimeEditController(timeEditNode='", timeEditNode, "', valueContainerNode='", valueContainerNode,
                "', valueNode='", valueNode, "')");

        mTimeEditNode = timeEditNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        // The field accepts no keyboard input but can still take focus by touch, which the show
        // methods need because they check hasFocus. It starts disabled; DIALOG_TYPE and ACTIVE
        // enable it through isEditable.
        mTimeEdit = new FSpinnerEditText(getActivity());
        mTimeEdit.setCursorVisible(false);
        mTimeEdit.setFocusable(false);
        mTimeEdit.setFocusableInTouchMode(true);
        mTimeEdit.setInputType(InputType.TYPE_NULL);
        mTimeEdit.setKeyListener(null);
        mTimeEdit.setEllipsize(TextUtils.TruncateAt.END);
        mTimeEdit.setLines(1);
        mTimeEdit.setEnabled(false);
        mTimeEdit.setAbstractController(this);

        // The typeface comes from the nearest parent that sets FONT_PITCH: FIXED gives monospace
        // and any other pitch the default. Without such a parent the view keeps its own typeface.
        AbstractNode parentNode = timeEditNode
                .getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);

        if (parentNode != null) {
            if (AbstractNode.FontPitch.fromDvmName(parentNode
                    .getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mTimeEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mTimeEdit, Typeface.DEFAULT);
            }
        }

        // Both objects are configured later by the MAX_LENGTH, SCROLL and SHIFT attributes.
        mInputFilterLength = new InputFilterLength(mTimeEdit);
        mTextWatcherShift = new TextWatcherShift();

        // The time picker exists from here on, so code that uses mTimePickerDialog without a null
        // check relies on this call.
        initPickerDialog();

        mTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");

                // Once a VAR_TYPE of INTERVAL has created the interval picker, clicks always open
                // it instead of the time picker.
                if (mIntervalPickerDialog != null) {
                    showIntervalPicker();
                } else {
                    showTimePicker();
                }
            }
        });

        // For supporting max length
        mTimeEdit.setFilters(new InputFilter[] { mInputFilterLength });

        mTimeEdit.setCursorVisible(false);
        mTimeEdit.setInputType(InputType.TYPE_NULL);

        // Adds the field to the parent layout and hooks the parent's listeners. The text watcher
        // registered last sends the value and a DialogTouched action on each text change.
        addViewToParent(timeEditNode, this, mTimeEdit);
        registerListeners(timeEditNode.getParent(), mTimeEdit);
        registerDialogTouchedListener();
    }

    /**
     * The grid sizing reads the padding as extra space, e.g. 8 left and 8 right give 16.
     */
    @Override
    public int getGridExtraWidth() {
        return mTimeEdit.getPaddingLeft() + mTimeEdit.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        return mTimeEdit.getPaddingTop() + mTimeEdit.getPaddingBottom();
    }

    /**
     * Each callback applies the style to the field when the status is OK; otherwise it restores
     * that property for the given source.
     */
    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

        super.onUpdateStyles(stylePseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId,
                    final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mTimeEdit, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mTimeEdit, from);
                }
            }

            @Override
            public void onTextColorChanged(final StylesManager.Status status, final int colorId,
                    final StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mTimeEdit, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mTimeEdit, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mTimeEdit, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mTimeEdit);
                }
            }

            @Override
            public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSizeValue) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSizeValue, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mTimeEdit, fontSizeValue);
                } else {
                    StyleHelper.restoreTextFontSize(mTimeEdit);
                }
            }
        }, mTimeEditNode, mTimeEdit, StylesManager.Style.ALL);
    }

    @Override
    public final void onSetAttribute(IAttributeNode attributeNode, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        // Each case reads the current state from the nodes instead of carrying a value, so the
        // same attribute can be handled again at any time.
        switch (attributeType) {
            case DIALOG_TYPE:
                getView().setEnabled(isEditable(mContainerNode));
                break;

            case ACTIVE:
                // Hint priority: a non-empty placeholder wins over a non-empty comment. If both
                // are empty the earlier hint stays. A field that is not editable always loses its
                // hint.
                boolean isEditable = isEditable(mContainerNode);
                getView().setEnabled(isEditable);
                if (isEditable) {
                    String placeHolder = mTimeEditNode.getAuiPlaceHolder();
                    String comment = mTimeEditNode.getAuiComment();
                    if (placeHolder != null && !placeHolder.isEmpty()) {
                        mTimeEdit.setHint(placeHolder);
                    } else if (comment != null && !comment.isEmpty()) {
                        mTimeEdit.setHint(comment);
                    }
                } else {
                    mTimeEdit.setHint("");
                }
                break;

            case COLOR:
            case REVERSE:
                // Without reverse, the node colour goes to the text and the attribute background
                // is removed. With reverse, the colour computed by reverseBackgroundColor becomes
                // the background and the attribute text colour is removed.
                if (!attributeNode.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(mTimeEdit,
                            attributeNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE),
                            StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.applyBackgroundColor(
                            getView(),
                            reverseBackgroundColor((AbstractNode) attributeNode, attributeNode.getAuiColor())
                                    .getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mTimeEdit, StyleHelper.From.ATTRIBUTE);
                }
                break;

            case HIDDEN:
                // Any visibility other than VISIBLE uses GONE, so a hidden field takes no layout
                // space.
                if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    mTimeEdit.setVisibility(View.GONE);
                } else {
                    mTimeEdit.setVisibility(View.VISIBLE);
                }
                break;

            case TEXT:
                // The interval picker only gets the title if it already exists; initIntervalPicker
                // copies the title itself when it is created later.
                mTimePickerDialog.setTitle(mContainerNode.getAuiText());
                if (mIntervalPickerDialog != null) {
                    mIntervalPickerDialog.setTitle(mContainerNode.getAuiText());
                }
                break;

            case SHIFT:
                // Any shift other than UP or DOWN, including none, maps to NONE for the watcher.
                switch (mTimeEditNode.getAuiShift()) {
                    case UP:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                        break;
                    case DOWN:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                        break;
                    default:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
                }
                mTimeEdit.addTextWatcher(mTextWatcherShift);
                mTextWatcherShift.setInputType(mTimeEdit, mTimeEditNode.getAuiShift());
                break;

            case BOLD:
                applyTypefaceStyle(mTimeEdit, Typeface.BOLD, mTimeEditNode.isAuiBold());
                break;

            case FONT_PITCH:
                AbstractNode.FontPitch fontType = mTimeEditNode.getAuiFontPitch();
                if (fontType == AbstractNode.FontPitch.FIXED) {
                    applyTypeface(mTimeEdit, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mTimeEdit, Typeface.DEFAULT);
                }
                break;

            case UNDERLINE:
                if (attributeNode.isAuiUnderline()) {
                    mTimeEdit.setPaintFlags(mTimeEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mTimeEdit.setPaintFlags(mTimeEdit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;

            case VALUE:
               // The shift is applied to the VM value before display, e.g. with shift UP a raw
               // interval value "1:30 pm" is shown as "1:30 PM".
               boolean upshift = mTimeEditNode.getAuiShift() == AbstractNode.Shift.UP;
               boolean downshift = mTimeEditNode.getAuiShift() == AbstractNode.Shift.DOWN;
               String value = mValueNode.getAuiValue();
               if (upshift) {
                  value = value.toUpperCase(Locale.getDefault());
               } else if (downshift) {
                  value = value.toLowerCase(Locale.getDefault());
               }
               updateValueFromVM(value);
               break;

            case MAX_LENGTH:
                // Example in 12-hour mode: a max length of 5 for "hh:mm" with an AM string "AM"
                // becomes 5 + 2 + 1 = 8, enough for "10:30 AM". Only the length of the first (AM)
                // string is used.
                int maxLength = mTimeEditNode.getAuiMaxLength();
                // Zero or a negative length disables the filter.
                if (maxLength > 0) {
                    // Add space for the AM/PM string.
                    if (!DateFormat.is24HourFormat(mTimeEditNode.getApplication().getActivity())) {
                        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
                        int amPmLength = dfs.getAmPmStrings()[0].length();
                        amPmLength += 1; // Add a space before the AM/PM string.

                        maxLength += amPmLength;
                    }
                    mInputFilterLength.setMax(maxLength);
                    mInputFilterLength.setEnabled(true);
                } else {
                    mInputFilterLength.setEnabled(false);
                }
                break;

            case JUSTIFY:
                int gravity;
                // RIGHT maps to END and CENTER to centred; every other justify value, including
                // left, maps to START.
                switch (mTimeEditNode.getAuiJustify()) {
                    case RIGHT:
                        gravity = Gravity.END;
                        break;

                    case CENTER:
                        gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    default:
                        gravity = Gravity.START;
                }
                mTimeEdit.setGravity(gravity);
                break;

            case SCROLL:
                // A scrolling field has no length limit. SCROLL and MAX_LENGTH both set the
                // filter's enabled state, so whichever attribute arrives last decides it.
                mInputFilterLength.setEnabled(!mTimeEditNode.isAuiScroll());
                break;
            case VAR_TYPE:
                // INTERVAL creates the interval picker, which takes over from the time picker from
                // now on; any other type only changes the time picker's formats.
                mVarType = true;

                if (mContainerNode.getAuiVarType().getVarType().equals(AbstractNode.VarType.INTERVAL)) {
                    initIntervalPicker();
                } else {
                    mTimePickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final FEditText getView() {
        return mTimeEdit;
    }

    /**
     * Looks up the named button in the picker currently in use and falls back to the text field
     * when that picker has no such button.
     */
    @Override
    public View getView(String subIdRef, String buttonName) {
        Button button;
        if (mIntervalPickerDialog != null) {
            button = mIntervalPickerDialog.getButton(buttonName);
        } else {
            button = mTimePickerDialog.getButton(buttonName);
        }

        if (button != null) {
            return button;
        }

        return getView();
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        removeViewFromParent(mTimeEditNode, mTimeEdit);
    }

    /**
     * Sends only the selection ends that differ from the node. Example: selection 3..3 against
     * node cursors 0 and 3 adds only CURSOR "3".
     */
    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent event) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", event, "')");

        int cursor = mTimeEdit.getSelectionStart();
        int cursor2 = mTimeEdit.getSelectionEnd();

        if (cursor != mContainerNode.getAuiCursor()) {
            event.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor));
        }

        if (cursor2 != mContainerNode.getAuiCursor2()) {
            event.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursor2));
        }
    }

    @Override
    protected final String getNodeValue() {
        return mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }

    /**
     * Returns the ISO string from dateToIsoDateString only when the text parses as a locale time
     * and no interval picker exists. Otherwise it returns the raw text, e.g. "  5:07:09" for an
     * interval, or "" for an empty field.
     */
    @Override
    protected final String getWidgetValue() {
        Editable editable = mTimeEdit.getText();

        // Return the ISO form only if:
        // - the text can be read as a local time AND
        // - no interval picker is used
        Calendar value = mTimePickerDialog.timeLocaleStringToCalendar(editable.toString());
        if (value != null && mIntervalPickerDialog == null) {
            return mTimePickerDialog.dateToIsoDateString(value.getTime());
        } else {
            return editable.toString();
        }
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        // Text set by updateValueFromVM or the pickers also reaches this watcher;
        // hasWidgetValueChanged decides whether anything is sent.
        mTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='",
                        after, "')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='",
                        count, "')");

                ActionNode dialogTouched = getDialogTouchedNode(mTimeEditNode);

                // Nothing is sent without a DialogTouched action node. When one exists, the value
                // is sent before the action is fired.
                if (hasWidgetValueChanged() && dialogTouched != null) {
                    // Send value to the VM
                    sendValueAndCursorsIfModified();
                    // Send DialogTouched action
                    new ActionEvent(dialogTouched).fire();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
    }

    /**
     * Saves the shown text and the time picker state, plus the interval picker state only when
     * that picker exists.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.v("public void onSaveInstanceState(state='", bundle, "')");

        Editable text = mTimeEdit.getText();
        bundle.putString(WIDGET_VALUE, text.toString());
        bundle.putBundle(TIMEPICKER, mTimePickerDialog.onSaveInstanceState());

        if (mIntervalPickerDialog != null) {
            bundle.putBundle(INTERVALPICKER, mIntervalPickerDialog.onSaveInstanceState());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.v("public void onRestoreInstanceState(state='", savedInstanceState, "')");

        mTimeEdit.setText(savedInstanceState.getString(WIDGET_VALUE));
        mTimePickerDialog.onRestoreInstanceState(savedInstanceState.getBundle(TIMEPICKER));

        // The interval state is restored only if the picker exists again and a saved state is
        // present; the time picker state is always restored, since that picker always exists.
        if (mIntervalPickerDialog != null && savedInstanceState.containsKey(INTERVALPICKER)) {
            mIntervalPickerDialog.onRestoreInstanceState(savedInstanceState.getBundle(INTERVALPICKER));
        }
    }

    /**
     * Uses today's date with the chosen hour and minute and zero seconds. The ISO form goes to the
     * VM first, then the locale form is shown, e.g. 14 and 5 may show "2:05 PM" in 12-hour mode.
     */
    public final void updateValueFromTimePicker(int hourOfDay, int minute) {
        Log.v("public void updateValueFromTimePicker(hour='", hourOfDay, "', minute='", minute, "')");

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // Send the value back to the VM
        String isoDateTime = mTimePickerDialog.dateToIsoDateString(calendar.getTime());
        sendValueAndCursorIfModified(isoDateTime);

        // Update text
        String formatedTime = mTimePickerDialog.dateToLocaleDateString(calendar.getTime());
        mTimeEdit.setText(formatedTime);
    }

    public final void updateValueFromIntervalPicker(int hour, int minute, int second) {
        Log.v("public void updateValueFromIntervalPicker(hour='", hour, "', minute='", minute, "', second='", second,
                "')");

        // Hours are right-aligned in three characters, e.g. 5, 7, 9 gives "  5:07:09", or "  5:07"
        // when the picker is hour-to-minute. parseIntervalPart trims the leading spaces when the
        // text is read back.
        String hms = String.format("%3d:%02d:%02d", hour, minute, second);
        if (mIntervalPickerDialog.isHourToMinute()) {
            hms = String.format("%3d:%02d", hour, minute);
        }

        // Send the value back to the VM
        sendValueAndCursorIfModified(hms);

        // Update text
        mTimeEdit.setText(hms);
    }

    /**
     * Clear in either picker sends an empty value and empties the field.
     */
    private void clearValue() {
        Log.v("private void clearValue()");

        sendValueAndCursorIfModified("");
        mTimeEdit.setText("");
    }

    /**
     * Cancel leaves the text and the VM value unchanged and only marks the dialog for rebuilding
     * on the next show.
     */
    private void cancelValue() {
        Log.v("private void cancelValue()");

        mIgnoreTimeSet = true;
    }

    public final void updateValueFromVM(String value) {
        Log.v("public void updateValueFromVM(value='", value, "')");

        // Without an interval picker: a parsable value is shown as locale text and anything else
        // as an empty field. With an interval picker, the value is shown as it is.
        Calendar date = mTimePickerDialog.timeIsoStringToCalendar(value);
        // Without an interval picker, show the value as a local time, or nothing if it can not be
        // interpreted; with an interval picker, show the raw value.

        if (date == null && mIntervalPickerDialog == null) {
            mTimeEdit.setText("");
        } else if (date != null && mIntervalPickerDialog == null) {
            String formatedTime = mTimePickerDialog.dateToLocaleDateString(date.getTime());
            mTimeEdit.setText(formatedTime);
        } else {
            mTimeEdit.setText(value);
        }
    }

    private void showTimePicker() {
        Log.v("private void showTimePicker()");

        // Shows the dialog only while the field has focus and the dialog is not already open;
        // otherwise it just logs a warning.
        if (mTimeEdit.hasFocus() && !mTimePickerDialog.isShowing()) {
            // A rebuilt dialog gets only locale formats from initPickerDialog, so the title and
            // any VAR_TYPE formats are applied again here.
            if (mIgnoreTimeSet) {
                mIgnoreTimeSet = false;
                initPickerDialog();
                if (mContainerNode.hasAuiText()) {
                    mTimePickerDialog.setTitle(mContainerNode.getAuiText());
                }
                if (mVarType) {
                    mTimePickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
                }
            }

            // The picker starts at the time now shown; empty or unparsable text falls back to the
            // current time.
            Editable text = mTimeEdit.getText();
            Calendar date = mTimePickerDialog.timeLocaleStringToCalendar(text.toString());

            if (date == null) {
                date = Calendar.getInstance();
            }

            mTimePickerDialog.updateTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
            mTimePickerDialog.show();

        } else {
            Log.w("Unable to show the time picker dialog");
        }
    }

    private void showIntervalPicker() {
        Log.v("private void showIntervalPicker()");

        // Same focus and showing checks as showTimePicker; a rebuilt interval picker already gets
        // its title and formats in initIntervalPicker.
        if (mTimeEdit.hasFocus() && !mIntervalPickerDialog.isShowing()) {

            if (mIgnoreTimeSet) {
                mIgnoreTimeSet = false;
                initIntervalPicker();
            }

            Editable text = mTimeEdit.getText();
            String str = text.toString();
            // Examples: "  5:07:09" gives 5, 7, 9; "12:30" gives 12, 30, 0; text with no colon
            // gives all zeros. Four or more parts give only hour and minute, with second 0.
            String[] split = str.split(":");

            final int hour;
            final int minute;
            final int second;

            if (split.length >= 2) {
                hour = parseIntervalPart(split[0]);
                minute = parseIntervalPart(split[1]);
            } else {
                hour = 0;
                minute = 0;
            }

            if (split.length == 3) {
                second = parseIntervalPart(split[2]);
            } else {
                second = 0;
            }

            mIntervalPickerDialog.updateTime(hour, minute, second);
            mIntervalPickerDialog.show();

        } else {
            Log.w("Unable to show the interval picker dialog");
        }
    }

    /**
     * Trims, drops any fraction after a dot and returns 0 for text that is not an integer, e.g. "
     * 07.250" gives 7 and "" gives 0. A negative part such as "-3" is returned as -3.
     */
    private static int parseIntervalPart(String part) {
        String trimmed = part.trim();
        int dot = trimmed.indexOf('.');
        if (dot >= 0) {
            trimmed = trimmed.substring(0, dot);
        }
        try {
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Creates a new time picker whose set, clear and cancel callbacks lead to
     * updateValueFromTimePicker, clearValue and cancelValue. Only locale formats are applied here.
     */
    private void initPickerDialog() {
        Log.v("private void initPickerDialog()");

        mTimePickerDialog = new TimePickerDialog(mTimeEditNode.getApplication().getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        Log.v("public void onTimeSet(view='", view, "', hourOfDay='", selectedHour, "', minute='",
                                selectedMinute, "')");

                        updateValueFromTimePicker(selectedHour, selectedMinute);
                    }

                    @Override
                    public void onTimeCleared() {
                        Log.v("public void onTimeCleared()");
                        clearValue();
                    }

                    @Override
                    public void onTimeCanceled() {
                        Log.v("public void onTimeCleared()");
                        cancelValue();
                    }
                });

        // Initialize format from current locale
        mTimePickerDialog.initFormats(mTimeEditNode.getApplication().getActivity());
    }

    /**
     * Creates a new interval picker with callbacks that mirror the time picker's. The title and
     * the formats from the current var type are applied at creation, so nothing else has to
     * reapply them.
     */
    private void initIntervalPicker() {
        Log.v("private void initIntervalPicker()");

        mIntervalPickerDialog = new IntervalPickerDialog(mTimeEditNode.getApplication().getActivity(),
                new IntervalPickerDialog.OnIntervalSetListener() {

                    @Override
                    public void onIntervalSet(NumberPicker hourPicker, NumberPicker minutePicker,
                            NumberPicker secondPicker, int selectedHour, int selectedMinute, int selectedSecond) {
                        Log.v("public void onIntervalSet(mHourPicker='", hourPicker, "', mMinutePicker='",
                                minutePicker, "', mSecondPicker='", secondPicker, "', hour='", selectedHour,
                                "', minute='", selectedMinute, "', second='", selectedSecond, "')");

                        updateValueFromIntervalPicker(selectedHour, selectedMinute, selectedSecond);
                    }

                    @Override
                    public void onIntervalCleared() {
                        Log.v("public void onIntervalCleared()");
                        clearValue();
                    }

                    @Override
                    public void onIntervalCanceled() {
                        Log.v("public void onIntervalCleared()");
                        cancelValue();
                    }
                });

        if (mContainerNode.hasAuiText()) {
            mIntervalPickerDialog.setTitle(mContainerNode.getAuiText());
        }

        mIntervalPickerDialog.initFormats(mTimeEditNode.getApplication(), mContainerNode.getAuiVarType());
    }

    @Override
    public AlertDialog getDialog() {
        // When an interval picker exists, only it can be returned, even if the time picker is
        // somehow showing. Null means no dialog of the active kind is open.
        if (mIntervalPickerDialog != null) {
            if (mIntervalPickerDialog.isShowing()) {
                return mIntervalPickerDialog;
            }
        } else if (mTimePickerDialog.isShowing()) {
            return mTimePickerDialog;
        }

        return null;
    }
}
