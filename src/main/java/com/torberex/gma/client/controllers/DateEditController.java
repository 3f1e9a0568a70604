/*
 * Binds a date-edit node to a single-line text field that the user cannot type into and that opens
 * a date picker dialog when tapped. Model values arrive as ISO strings through
 * onSetAttribute(VALUE) and updateValueFromVM, and the field shows them in the locale format. A
 * date picked or cleared in the dialog is sent back in ISO form through
 * sendValueAndCursorIfModified before the field text is set. getWidgetValue turns the locale text
 * back into ISO, so the field can be compared with the model value. A text watcher fires the
 * dialog-touched action after text changes, and the shown text and dialog state are kept in the
 * instance-state bundle.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DateEditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.DatePickerDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateEditController extends AbstractFocusableController implements IDialogContainer, IDecorationController {

	private DateEditNode mDateEditNode;
	private IValueContainerNode mContainerNode;
	private IValueNode mValueNode;

	private FSpinnerEditText mDateEdit;
	/**
	 * Fixed yyyy-MM-dd pattern with Locale.US, so the digits do not follow the device locale. It
	 * is used only to format today's date as an ISO string when the model has not supplied a value
	 * yet.
	 */
	private SimpleDateFormat mDateFormat;
	/**
	 * Raw model string from the last VALUE update, after any shift casing. It stays null until the
	 * first update and seeds the picker in showDatePicker.
	 */
	private String mDateFromVM;
	/**
	 * Added to the field each time the SHIFT attribute is applied, with the case mode taken from
	 * the node.
	 */
	private final TextWatcherShift mTextWatcherShift;

	/**
	 * The field's only input filter. It limits length only after MAX_LENGTH sets a positive
	 * maximum.
	 */
	private final InputFilterLength mInputFilterLength;

	/**
	 * Bundle key under which the picker dialog's own saved state is nested.
	 */
	private static final String DATEPICKER = "DATEPICKER";
    private DatePickerDialog mDatePickerDialog;

	/**
	 * Builds the field and the picker dialog, wires their listeners, and only then attaches the
	 * field to its parent and registers focus and text listeners. As a result, every listener
	 * target already exists when the field goes live.
	 */
	public DateEditController(DateEditNode dateEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
		super(dateEditNode);
		Log.v("public DateEditController(dateEditNode='", dateEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

		mDateEditNode = dateEditNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;
		// ISO pattern matching the strings the model exchanges, such as the value sent in
		// updateValueFromDatePicker.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		final Context context = mDateEditNode.getApplication().getActivity();

		mDateEdit = new FSpinnerEditText(context);

		// Focusable in touch mode because showDatePicker refuses to open unless the field has
		// focus.
		mDateEdit.setFocusableInTouchMode(true);
		mDateEdit.setId(getNextViewId());
		mDateEdit.setEnabled(false); // should be disabled as default behavior, based on auiActive
		mDateEdit.setEllipsize(TextUtils.TruncateAt.END);
		mDateEdit.setLines(1);
		mDateEdit.setAbstractController(this);

		// The typeface comes from the nearest ancestor that sets a font pitch. FIXED gives
		// monospace and any other pitch the default face. With no such ancestor the widget keeps
		// its own typeface until a FONT_PITCH update arrives.
		AbstractNode parentNode = mDateEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if(parentNode != null) {
            AbstractNode.FontPitch fontPitch = AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));
            if(fontPitch == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mDateEdit, Typeface.MONOSPACE);
            }
            else {
                applyTypeface(mDateEdit, Typeface.DEFAULT);
            }
        }

		mInputFilterLength = new InputFilterLength(mDateEdit);
		mTextWatcherShift = new TextWatcherShift();

		// A picked date goes to updateValueFromDatePicker, and the dialog's clear action goes to
		// clearValue. Both paths update the model first and then the field.
		mDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                Log.v("public void onDateSet(view='", view, "', year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "')");
                updateValueFromDatePicker(year, monthOfYear, dayOfMonth);
            }

            @Override
            public void onDateCleared() {
                Log.v("public void onDateCleared()");
                clearValue();
            }
        });

		// Formats are first set up from the activity. A later VAR_TYPE update sets them up again
		// for the container's variable type.
		mDatePickerDialog.initFormats(mDateEditNode.getApplication().getActivity());

		mDateEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");
				showDatePicker();
			}
		});

		mDateEdit.setFilters(new InputFilter[] { mInputFilterLength });

		// The hidden cursor and TYPE_NULL input type stop typing, so the text changes only through
		// the picker, the model or restored state.
		mDateEdit.setCursorVisible(false);
		mDateEdit.setInputType(InputType.TYPE_NULL);

		addViewToParent(mDateEditNode, this, mDateEdit);

		registerListeners(mDateEditNode.getParent(), mDateEdit);
		registerDialogTouchedListener();
	}

	@Override
	public int getGridExtraWidth() {
		return mDateEdit.getPaddingLeft() + mDateEdit.getPaddingRight();
	}

	@Override
	public int getGridExtraHeight() {
		return mDateEdit.getPaddingTop() + mDateEdit.getPaddingBottom();
	}

    /**
     * Each style callback applies the new value when the status is OK. Otherwise it restores the
     * value recorded for the same source, so a style that no longer matches is undone rather than
     * left in place.
     */
    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, final int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

                if(status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mDateEdit, colorId, from);
                }
                else {
                    StyleHelper.restoreBackgroundColor(mDateEdit, from);
                }
            }

            @Override
            public void onTextColorChanged(StylesManager.Status status, final int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if(status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mDateEdit, colorId, from);
                }
                else {
                    StyleHelper.restoreTextColor(mDateEdit, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, final Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if(status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mDateEdit, typeFace);
                }
                else {
                    StyleHelper.restoreTextTypeface(mDateEdit);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if(status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mDateEdit, fontSize);
                }
                else {
                    StyleHelper.restoreTextFontSize(mDateEdit);
                }
            }
        }, mDateEditNode, mDateEdit, StylesManager.Style.ALL);
    }


	/**
	 * Applies one changed model attribute to the field or to the dialog. Attributes not listed
	 * here are ignored.
	 */
	@Override
	public void onSetAttribute(IAttributeNode iAttributeNode, AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        final AbstractNode.FontPitch fontPitch;

		switch (attributeType) {
		case VALUE:
			// Shift casing is applied to the raw value before it is parsed. An ISO value made only
			// of digits and hyphens is unchanged by case, so only text that is not a date is
			// affected.
			AbstractNode.Shift shift = mDateEditNode.getAuiShift();
			final boolean isUpShift = shift == AbstractNode.Shift.UP;
			final boolean isDownShift = shift == AbstractNode.Shift.DOWN;

			String dateValue = mValueNode.getAuiValue();

			if (isUpShift) {
				dateValue = dateValue.toUpperCase(Locale.getDefault());
			} else if (isDownShift) {
				dateValue = dateValue.toLowerCase(Locale.getDefault());
			}

			updateValueFromVM(dateValue);
			break;

		case MAX_LENGTH:
			int maxLength = mDateEditNode.getAuiMaxLength();
			// 0 = any length.
			if (maxLength > 0) {
				mInputFilterLength.setMax(maxLength);
				mInputFilterLength.setEnabled(true);
			} else {
				mInputFilterLength.setEnabled(false);
			}
			break;

        case FONT_PITCH:
            // The node's own pitch replaces whatever the constructor took from an ancestor.
            fontPitch = mDateEditNode.getAuiFontPitch();
            if(fontPitch == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mDateEdit, Typeface.MONOSPACE);
            }
            else {
                applyTypeface(mDateEdit, Typeface.DEFAULT);
            }
            break;

		case JUSTIFY:
			final AbstractNode.TextJustify textJustify = mDateEditNode.getAuiJustify();

			int gravity;
			// END and START follow layout direction, so RIGHT aligns to the leading edge in
			// right-to-left layouts. Any justification other than RIGHT or CENTER falls back to
			// START.
			switch (textJustify) {
			case RIGHT:
				gravity = Gravity.END;
				break;
			case CENTER:
				gravity = Gravity.CENTER_HORIZONTAL;
				break;
			default:
				gravity = Gravity.START;
				break;
			}

			mDateEdit.setGravity(gravity);
			break;

		case SHIFT:
			final AbstractNode.Shift textShift = mDateEditNode.getAuiShift();
			switch (textShift) {
			case UP:
				mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
				break;
			case DOWN:
				mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
				break;
			default:
				mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
				break;
			}

			mDateEdit.addTextWatcher(mTextWatcherShift);
			mTextWatcherShift.setInputType(mDateEdit, mDateEditNode.getAuiShift());
			break;

		case HIDDEN:
			if (mContainerNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
				mDateEdit.setVisibility(View.VISIBLE);
			} else {
				mDateEdit.setVisibility(View.GONE);
			}
			break;

        // COLOR and REVERSE share one path because both depend on the reverse flag. Without
        // reverse, any reverse background is removed and the color is applied to the text. With
        // reverse, a color derived from it becomes the background and the text color is restored.
        // Both are recorded with the ATTRIBUTE source.
        case COLOR:
        case REVERSE:
            if (!iAttributeNode.isAuiReverse()) {
                StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE); // restore any applied reverse background color
                StyleHelper.applyTextColor(mDateEdit, iAttributeNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
            }
            else {
                StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) iAttributeNode, iAttributeNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                StyleHelper.restoreTextColor(mDateEdit, StyleHelper.From.ATTRIBUTE);
            }
            break;

        // Display formats depend on the variable type, so both locale parsing and formatting
        // follow this update.
        case VAR_TYPE:
            mDatePickerDialog.initFormats(mDateEditNode.getApplication(), mContainerNode.getAuiVarType());
            break;

        case BOLD:
            applyTypefaceStyle(mDateEdit, Typeface.BOLD, mDateEditNode.isAuiBold());
            break;

        case UNDERLINE:
            // Only the underline bit is set or cleared; the other paint flags stay as they were.
            if(iAttributeNode.isAuiUnderline()) {
                mDateEdit.setPaintFlags(mDateEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
            else {
                mDateEdit.setPaintFlags(mDateEdit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            break;

        case TEXT:
            mDatePickerDialog.setTitle(mContainerNode.getAuiText());
            break;

        case ACTIVE:
            // Enabled state follows isEditable for the container. A non-empty placeholder takes
            // priority over a non-empty comment as the hint. If both are empty, the previous hint
            // stays. A disabled field always has its hint cleared.
            boolean isEnabled = isEditable(mContainerNode);
            getView().setEnabled(isEnabled);
            if (isEnabled) {
                String placeholder = mDateEditNode.getAuiPlaceHolder();
                String comment = mDateEditNode.getAuiComment();
                if (placeholder != null && !placeholder.isEmpty()) {
                    mDateEdit.setHint(placeholder);
                } else if (comment != null && !comment.isEmpty()) {
                    mDateEdit.setHint(comment);
                }
            }
            else {
                mDateEdit.setHint(""); // clear hint for textedit
            }
            break;

        case DIALOG_TYPE:
            // Enabled depends on auiDialogType
            getView().setEnabled(isEditable(mContainerNode));
            break;
		default:
			break;
		}
	}

	@Override
	public FEditText getView() {
		return mDateEdit;
	}

	@Override
	public View getView(String subIdRef, String subPart) {
        Button button = mDatePickerDialog.getButton(subPart);
        if(button != null) {
            return button;
        }
		return getView();
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(mDateEditNode, mDateEdit);
	}

	@Override
	protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
		Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
		int cursor = mDateEdit.getSelectionStart();
		int cursor2 = mDateEdit.getSelectionEnd();
		if (cursor != mContainerNode.getAuiCursor()) {
			configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor));
		}
		if (cursor2 != mContainerNode.getAuiCursor2()) {
			configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursor2));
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

	@Override
	protected final String getWidgetValue() {
		final Editable text = mDateEdit.getText();
		final Calendar calendar = mDatePickerDialog.dateLocaleStringToCalendar(text.toString());
		if (calendar == null) {
			return text.toString();
		}
		return mDatePickerDialog.dateToIsoDateString(calendar.getTime());
	}

	@Override
	public void registerDialogTouchedListener() {
		Log.v("public void registerDialogTouchedListener()");
		mDateEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
				// The action fires only when the node has a dialog-touched action and the widget
				// value differs from the model. The value and cursors are sent first, so the
				// action runs against the new value.
				final ActionNode dialogTouchedNode = getDialogTouchedNode(mDateEditNode);

				if (hasWidgetValueChanged() && dialogTouchedNode != null) {

					sendValueAndCursorsIfModified();
					// now send the action
					new ActionEvent(dialogTouchedNode).fire();

				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("public void afterTextChanged(s='", s, "')");
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");

		state.putString(WIDGET_VALUE, mDateEdit.getText().toString());
		state.putBundle(DATEPICKER, mDatePickerDialog.onSaveInstanceState());
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		Log.v("public void onRestoreInstanceState(state='", state, "')");

		// Uses setTextWithoutCallingWatchers instead of setText, because setText would run the
		// text watcher registered above and could send a value or fire the action during restore.
		mDateEdit.setTextWithoutCallingWatchers(state.getString(WIDGET_VALUE));
		mDatePickerDialog.onRestoreInstanceState(state.getBundle(DATEPICKER));
	}

	/**
	 * Calendar.getInstance starts from the current moment, and set replaces only the date fields,
	 * so the time of day is kept. monthOfYear is zero-based, so (year, 0, 15) means 15 January.
	 * The ISO value is sent before setText, so the text watcher then compares against the updated
	 * state.
	 */
	private void updateValueFromDatePicker(int year, int monthOfYear, int dayOfMonth) {
		Log.v("private void updateValueFromDatePicker(year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "')");

		Calendar date = Calendar.getInstance();
		date.set(year, monthOfYear, dayOfMonth);
		sendValueAndCursorIfModified(mDatePickerDialog.dateToIsoDateString(date.getTime()));
		mDateEdit.setText(mDatePickerDialog.dateToLocaleDateString(date.getTime()));
	}

	/**
	 * Sends an empty value to the model and then empties the field. Both use the same order as a
	 * picked date.
	 */
	private void clearValue() {
		Log.v("private void clearValue()");
		sendValueAndCursorIfModified("");
		mDateEdit.setText("");
	}

	/**
	 * Keeps the raw string for seeding the picker. A string that parses as ISO is shown in the
	 * locale format; any other string, including an empty one, is shown as it came.
	 */
	public final void updateValueFromVM(String date) {
		Log.v("public void updateValueFromVM(value='", date, "')");

		mDateFromVM = date;
		Calendar calendar = mDatePickerDialog.dateIsoStringToCalendar(date);
		if (calendar == null) {
			mDateEdit.setText(date);
		} else {
			mDateEdit.setText(mDatePickerDialog.dateToLocaleDateString(calendar.getTime()));
		}
	}

	private void showDatePicker() {
		Log.v("private void showDatePicker()");

		// Opens only for a focused field and never twice while the dialog is already showing.
		if (!mDateEdit.hasFocus() || mDatePickerDialog.isShowing()) {
			Log.w("Unable to show the date picker dialog");
			return;
		}

		// Seeds the picker with the model value, or with today in ISO form when no value has
		// arrived. A model value that fails to parse falls back to the current date.
		// Calendar.MONTH is zero-based, which matches the monthOfYear that onDateSet hands back.
		String dateString = mDateFromVM != null ? mDateFromVM : mDateFormat.format(Calendar.getInstance().getTime());
		Calendar calendar = mDatePickerDialog.dateIsoStringToCalendar(dateString);
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		mDatePickerDialog.updateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		mDatePickerDialog.show();
	}

	private void hideDatePicker() {
		Log.v("private void hideDatePicker()");

		// Hides the dialog only while it is showing; otherwise only a warning is logged.
		if (mDatePickerDialog.isShowing()) {
			mDatePickerDialog.hide();
		} else {
			Log.w("Unable to close the date picker dialog");
		}
	}

	@Override
	public AlertDialog getDialog() {
	    // Reports the picker as the active dialog only while it is showing, and null at all other
	    // times.
	    if(mDatePickerDialog.isShowing()) {
	        return mDatePickerDialog;
	    }
	    return null;
	}

	@Override
	public void onFocusedChanged(boolean focused) {
		Log.v("public void onFocused(focused='", focused, "')");
		super.onFocusedChanged(focused);
		// Gaining focus hides the soft keyboard, because input comes only from the picker.
		if (focused)
			ActivityHelper.hideSoftKeyboard(getActivity());
	}

}
