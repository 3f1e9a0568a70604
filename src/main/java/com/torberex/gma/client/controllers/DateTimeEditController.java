/*
 * Binds a date-time field of the model to an Android edit box with keyboard input switched off,
 * whose value is chosen through a date-time picker dialog. Model updates arrive through
 * onSetAttribute and updateValueFromVM, which turn the ISO value into a locale string and show it
 * without calling text watchers. A picker choice goes the other way: the ISO string is sent to the
 * model first, then the locale text is shown. getWidgetValue parses the shown locale text back to
 * ISO so that the widget and model values can be compared. The edit box, picker dialog, length
 * filter and case watcher are built once in the constructor and shared by every handler.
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
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.Shift;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.TextJustify;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.DateTimeEditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.DateTimePickerDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeEditController extends AbstractFocusableController
		implements IDialogContainer, IDecorationController {

	/**
	 * Bundle key under which the picker dialog's own saved state is nested inside this
	 * controller's saved state.
	 */
	private static final String DATETIMEPICKER = "DATETIMEPICKER";

	private DateTimeEditNode mDateTimeEditNode;

	/**
	 * Node whose attributes decide editability, visibility, title text, cursors and variable type
	 * for this widget.
	 */
	private IValueContainerNode mContainerNode;

	/**
	 * Holds the model-side value; it is read as an ISO date-time string and then converted for
	 * display.
	 */
	private IValueNode mValueNode;

	/**
	 * The visible widget; it shows the locale-formatted date-time, never the raw ISO string unless
	 * that string fails to parse.
	 */
	private FSpinnerEditText mDateTimeEdit;

	// Used to shift the input text to uppercase or lowercase
	private TextWatcherShift mTextWatcherShift;

	//Force the maximum length the user can input/paste
	private final InputFilterLength mInputFilterLength;

	/**
	 * Single dialog reused for every pick; its formats convert between ISO strings, locale strings
	 * and Calendar values.
	 */
	private DateTimePickerDialog mDateTimePickerDialog;

	/* **************************************************************************
	 * Lifecycle
	 * *************************************************************************/
			
	/**
	 * Constructor
	 * 
	 * @param dateTimeEditNode Refers to the widget
	 * @param valueContainerNode Refers to the value container node
	 * @param valueNode Defines the value field behind this widget 
	 */
	public DateTimeEditController(DateTimeEditNode dateTimeEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
		super(dateTimeEditNode);
		Log.v("public DateTimeEditController(dateTimeEditNode='", dateTimeEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

		mDateTimeEditNode = dateTimeEditNode;
		mContainerNode = valueContainerNode;
		mValueNode = valueNode;
				
		Context context = dateTimeEditNode.getApplication().getActivity();
		mDateTimeEdit = new FSpinnerEditText(context);
		mDateTimeEdit.setFocusableInTouchMode(true);
		mDateTimeEdit.setId(getNextViewId());
		// Starts disabled; only the ACTIVE and DIALOG_TYPE attribute handlers enable it, according
		// to isEditable.
		mDateTimeEdit.setEnabled(false);
		mDateTimeEdit.setEllipsize(TextUtils.TruncateAt.END);
		mDateTimeEdit.setLines(1);
		mDateTimeEdit.setAbstractController(this);

		mInputFilterLength = new InputFilterLength(mDateTimeEdit);
		mTextWatcherShift = new TextWatcherShift();

		// Picker callbacks route a chosen date-time to updateValueFromDateTimePicker and a clear
		// request to clearValue, so the model is only written from these two paths.
		mDateTimePickerDialog = new DateTimePickerDialog(context, new DateTimePickerDialog.OnDateTimeSetListener() {
			
			@Override
			public void onDateTimeSet(DatePicker datePicker, TimePicker timePicker, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
				Log.v("public void onDateTimeSet(datePicker='", datePicker, "', timePicker='", timePicker, "', year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "', hourOfDay='", hourOfDay, "', minute='", minute, "')");
				updateValueFromDateTimePicker(year, monthOfYear, dayOfMonth, hourOfDay, minute);
			}

			@Override
			public void onDateTimeCleared() {
				Log.v("public void onDateTimeCleared()");
				clearValue();
			}
		});
		
		// Formats are set up once here from the activity and again with the variable type when
		// VAR_TYPE is set.
		mDateTimePickerDialog.initFormats(mDateTimeEditNode.getApplication().getActivity());

		mDateTimeEdit.setOnClickListener(new View.OnClickListener() {
		    public final void onClick(View v) {
				Log.v("public void onClick(v='", v, "')");
		        showDateTimePicker();
		    }
		});

		// restrict the input length to the max length
		mDateTimeEdit.setFilters(new InputFilter[]{mInputFilterLength});
		// With the cursor hidden and input type TYPE_NULL, no soft keyboard opens, so the click
		// listener and the picker are the way to change the value.
		mDateTimeEdit.setCursorVisible(false);
		mDateTimeEdit.setInputType(InputType.TYPE_NULL);

		addViewToParent(mDateTimeEditNode, this, mDateTimeEdit);

		// Must run after addViewToParent so the listeners attach to a view that already sits in
		// its parent.
		registerListeners(mDateTimeEditNode.getParent(), mDateTimeEdit);
		registerDialogTouchedListener();
	}
	
	/* **************************************************************************
	 * IDecorationController
	 * *************************************************************************/

	@Override	
	public int getGridExtraWidth() {
		// Horizontal padding the grid adds to the cell width; for example, 8 px left and 8 px
		// right give 16.
		return mDateTimeEdit.getPaddingLeft() + mDateTimeEdit.getPaddingRight();
	}

	@Override
	public int getGridExtraHeight() {
		return mDateTimeEdit.getPaddingTop() + mDateTimeEdit.getPaddingBottom();
	}

	/* **************************************************************************
	 * DateTimeEdit UPDATEs (VM -> Widget)
	 * *************************************************************************/

	@Override
	public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
		super.onUpdateStyles(stylePseudoSelectors);

		// Each style callback applies the style value when status is OK and otherwise restores the
		// widget's previous value for that origin.
		getStylesManager().apply(new OnStyleChangedListener() {

			@Override
			public void onBackgroundColorChanged(Status status, int colorId, From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					StyleHelper.applyBackgroundColor(mDateTimeEdit, colorId, from);
				} else {
					StyleHelper.restoreBackgroundColor(mDateTimeEdit, from);
				}
			}

			@Override
			public void onTextColorChanged(Status status, int colorId, From from) {
				Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextColor(mDateTimeEdit, colorId, from);
				} else {
					StyleHelper.restoreTextColor(mDateTimeEdit, from);
				}
			}

			@Override
			public void onTextTypefaceChanged(Status status, Typeface typeFace) {
				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextTypeface(mDateTimeEdit, typeFace);
				} else {
					StyleHelper.restoreTextTypeface(mDateTimeEdit);
				}
			}

			@Override
			public void onTextFontSizeChanged(Status status, float fontSize) {
				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
				if (status == Status.OK) {
					StyleHelper.applyTextFontSize(mDateTimeEdit, fontSize);
				} else {
					StyleHelper.restoreTextFontSize(mDateTimeEdit);
				}
			}
		}, mDateTimeEditNode, mDateTimeEdit, StylesManager.Style.ALL);
	}

	@Override
	public void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
		case ACTIVE:
			// Editable
			boolean isEditable = isEditable(mContainerNode);
			// The edit box is enabled from the same editability test that decides whether a hint
			// is shown.
			getView().setEnabled(isEditable);
			if (isEditable) {
				//The placeholder takes precedence over the comment as hint
				String placeHolder = mDateTimeEditNode.getAuiPlaceHolder();
				String comment = mDateTimeEditNode.getAuiComment();
				// A non-empty placeholder wins over the comment; when both are null or empty the
				// existing hint is left as it is.
				if (placeHolder != null && !placeHolder.isEmpty()) {
					mDateTimeEdit.setHint(placeHolder);

				} else if (comment != null && !comment.isEmpty()) {
					mDateTimeEdit.setHint(comment);
				}
			} else {
				//Remove widget hint placeholder
				mDateTimeEdit.setHint("");
			}
			break;

		case DIALOG_TYPE:
			getView().setEnabled(isEditable(mContainerNode));
			break;

		// Any visibility other than VISIBLE maps to GONE, so a hidden field gives up its layout
		// space rather than leaving a blank gap.
		case HIDDEN:
			// Visible
			if (mContainerNode.getAuiHidden() != Visibility.VISIBLE) {
				mDateTimeEdit.setVisibility(View.GONE);
			} else {
				mDateTimeEdit.setVisibility(View.VISIBLE); // Show the view
			}
			break;

		case BOLD:
			// Bold
			applyTypefaceStyle(mDateTimeEdit, Typeface.BOLD, mDateTimeEditNode.isAuiBold());
			break;

		case COLOR:
		case REVERSE:
			// Non-reversed: the color goes to the text and the background is restored. Reversed: a
			// color derived by reverseBackgroundColor goes to the background and the text color is
			// restored.
			if (!node.isAuiReverse()) {
				
				// Restore background color
				StyleHelper.restoreBackgroundColor(getView(), From.ATTRIBUTE);
				
				StyleHelper.applyTextColor(mDateTimeEdit, node.getAuiColor().getColorId(From.ATTRIBUTE), From.ATTRIBUTE);
				
			} else {
				// Apply background color
				StyleHelper.applyBackgroundColor(getView(),
						reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(From.ATTRIBUTE),
						From.ATTRIBUTE);
				
				// Restore text color
				StyleHelper.restoreTextColor(mDateTimeEdit, From.ATTRIBUTE);
			}
			break;

		case FONT_PITCH:
			FontPitch fontPitch = mDateTimeEditNode.getAuiFontPitch();
			if (fontPitch == FontPitch.FIXED) {
				applyTypeface(mDateTimeEdit, Typeface.MONOSPACE);
			} else {
				// Any other pitch
				applyTypeface(mDateTimeEdit, Typeface.DEFAULT);
			}
			break;

		case UNDERLINE:
			if (node.isAuiUnderline()) {
				// Sets or clears only the underline bit, so the other paint flags such as bold
				// stay as they are.
				mDateTimeEdit.setPaintFlags(mDateTimeEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			} else {
				mDateTimeEdit.setPaintFlags(mDateTimeEdit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
			}
			break;

		case TEXT:
			// The container's text becomes the picker dialog's title, not text shown in the edit
			// box.
			mDateTimePickerDialog.setTitle(mContainerNode.getAuiText());
			break;

		case SHIFT:
			Shift shift = mDateTimeEditNode.getAuiShift();
			switch (shift) {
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
			// Attaches the case watcher and sets the input type from the new shift before control
			// falls through to VALUE.
			mDateTimeEdit.addTextWatcher(mTextWatcherShift);
			mTextWatcherShift.setInputType(mDateTimeEdit, mDateTimeEditNode.getAuiShift());

			// in case the shift state changes: propagate the update to the value
			// fall through

		case VALUE:
			{
				// The shift is read again here because VALUE can also be reached directly, without
				// going through the SHIFT case.
				boolean isUpShift = mDateTimeEditNode.getAuiShift() == AbstractNode.Shift.UP;
				boolean isDownShift = mDateTimeEditNode.getAuiShift() == AbstractNode.Shift.DOWN;

				String value = mValueNode.getAuiValue();

				// For example, with UP shift an ISO value "2024-03-05 10:30" has no letters and is
				// shown unchanged, while any letters in an unparsable value would be upper-cased.
				if (isUpShift) {
					value = value.toUpperCase(Locale.getDefault());
				} else if (isDownShift) {
					value = value.toLowerCase(Locale.getDefault());
				}
				// The ISO conversion happens inside updateValueFromVM after the case change.
				updateValueFromVM(value);
			}
			break;

		case FORMAT:
			String format = mDateTimeEditNode.getAuiFormat();
			if (format.toUpperCase(Locale.US).equals("YYYY-MM-DD HH:MM:SS")
				|| format.toUpperCase(Locale.US).equals("YYYY-MM-DD HH:MM")) {
				// no format-specific handling
			}
			break;

		// Max length counts characters of the displayed locale text, which the length filter
		// enforces on input and paste.
		case MAX_LENGTH:
			// update the maximum number of input characters
			int maxLength = mDateTimeEditNode.getAuiMaxLength();
			// A non-positive max length disables the filter.
			if ( maxLength > 0 ) {
				// in 12-hour format, include the am/pm marker and its separator in the max length
				if (!DateFormat.is24HourFormat(mDateTimeEditNode.getApplication().getActivity())) {
					DateFormatSymbols dfs = new DateFormatSymbols( Locale.getDefault() );
					// Only the first marker, AM, is measured; for example, a base of 16 with a
					// 2-character marker becomes 16 + 1 + 2 = 19 in 12-hour mode.
					int maxAmPmLength = dfs.getAmPmStrings()[0].length();
					maxLength += ( 1 + maxAmPmLength );
				}
				mInputFilterLength.setMax(maxLength);
				mInputFilterLength.setEnabled(true);
			} else {
				// Zero or negative lengths turn the filter off instead of limiting the text to
				// nothing.
				mInputFilterLength.setEnabled(false);
			}
			break;

		case JUSTIFY:
			TextJustify textJustify = mDateTimeEditNode.getAuiJustify();
			int gravity;
			switch (textJustify) {
			case RIGHT:
				// START and END follow the layout direction, so RIGHT means the trailing edge in
				// right-to-left locales.
				gravity = Gravity.END;
				break;
			case CENTER:
				gravity = Gravity.CENTER_HORIZONTAL;
				break;
			default:
				gravity = Gravity.START;
				break;
			}
			mDateTimeEdit.setGravity(gravity);
			break;

		case VAR_TYPE:
			// Re-initialises the picker's formats for the new variable type so that later parsing
			// and display match it.
			mDateTimePickerDialog.initFormats(mDateTimeEditNode.getApplication(), mContainerNode.getAuiVarType());

		default:
			break;
		}
	}

	/* **************************************************************************
	 * Public methods
	 * *************************************************************************/

	@Override
	public FEditText getView() {
		return mDateTimeEdit;
	}

	@Override
	public View getView(String idRef, String tag) {
		// A tag naming one of the picker dialog's buttons resolves to that button; any other tag
		// falls back to the edit box.
		Button datePickerButton = mDateTimePickerDialog.getButton(tag);
		if (datePickerButton != null) {
			return datePickerButton;
		} else {
			return getView();
		}
	}

	@Override
	public void onRemoved() {
		Log.v("public void onRemoved()");
		// Detaches the edit box from its parent view when the node is removed.
		removeViewFromParent(mDateTimeEditNode, mDateTimeEdit);
	}

	/* **************************************************************************
	 * Protected methods
	 * *************************************************************************/

	@Override
	protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
		Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");
		int cursorPosition = mDateTimeEdit.getSelectionStart();
		int cursorPosition2 = mDateTimeEdit.getSelectionEnd();

		// Each cursor is added to the event only when it differs from the model, so an unchanged
		// cursor adds nothing.
		if (cursorPosition != mContainerNode.getAuiCursor()) {
			configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursorPosition));
		}

		if (cursorPosition2 != mContainerNode.getAuiCursor2()) {
			configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(cursorPosition2));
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
		Editable dateTimeEditText = mDateTimeEdit.getText();
		// Parses the locale text shown in the widget, the inverse of what updateValueFromVM
		// displays.
		Calendar dateTime = mDateTimePickerDialog.dateTimeLocaleStringToCalendar(dateTimeEditText.toString());

		// Text that does not parse into a Calendar is returned as it stands, so an empty field
		// yields an empty string.
		if (dateTime == null) {
			return dateTimeEditText.toString();
		} else {
			// A parsed value goes back as an ISO string, matching what the model holds, so
			// comparisons are not thrown off by display formatting.
			return mDateTimePickerDialog.dateToIsoDateString(dateTime.getTime());
		}
	}

	/* **************************************************************************
	 * Dialog
	 * *************************************************************************/

	/**
	 * Fires the dialog touched action when the widget value changes.
	 */
	@Override
	public void registerDialogTouchedListener() {
		Log.v("public void registerDialogTouchedListener()");
		// Runs on every text change; VM updates bypass it through setTextWithoutCallingWatchers.
		mDateTimeEdit.addTextWatcher(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
				ActionNode actionNode = getDialogTouchedNode(mDateTimeEditNode);

				// The action fires only when the widget value differs from the model and the node
				// has a dialog-touched action.
				if (hasWidgetValueChanged() && null != actionNode) {
					// make sure the latest value is sent before the action event
					sendValueAndCursorsIfModified();
					new ActionEvent(actionNode).fire();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("public void afterTextChanged(s='", s, "')");
			}
		});
	}

	@Override
	public AlertDialog getDialog() {
		// Returns the dialog only while it is on screen; otherwise null.
		if (mDateTimePickerDialog.isShowing()) {
			return mDateTimePickerDialog;
		}
		return null;
	}

	/* **************************************************************************
	 * State Management
	 * *************************************************************************/

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.v("public void onSaveInstanceState(state='", bundle, "')");
		Editable widgetValue = mDateTimeEdit.getText();
		bundle.putString(WIDGET_VALUE, widgetValue.toString());
		// The dialog's state is nested as its own bundle so that it can be restored separately
		// from the displayed text.
		bundle.putBundle(DATETIMEPICKER, mDateTimePickerDialog.onSaveInstanceState());
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		Log.v("public void onRestoreInstanceState(state='", bundle, "')");
		// Restoring without watchers keeps the dialog-touched action from firing while the state
		// is rebuilt.
		mDateTimeEdit.setTextWithoutCallingWatchers(bundle.getString(WIDGET_VALUE));
		mDateTimePickerDialog.onRestoreInstanceState(bundle.getBundle(DATETIMEPICKER));
	}

	/* **************************************************************************
	 * Private methods
	 * *************************************************************************/

	private void updateValueFromDateTimePicker(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
		Log.v("private void updateValueFromDateTimePicker(year='", year, "', monthOfYear='", monthOfYear, "', dayOfMonth='", dayOfMonth, "', hour='", hour, "', minute='", minute, "')");

		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so March arrives as 2; seconds are forced to 0 because
		// the picker only gives minutes. The ISO string is sent to the model before the locale
		// text is shown with setText, which, unlike the VM path, does not bypass the watchers.
		cal.set(year, monthOfYear, dayOfMonth, hour, minute, 0);

		// send the date/time in iso format to the VM
		sendValueAndCursorIfModified(mDateTimePickerDialog.dateToIsoDateString(cal.getTime()));

		// display the date time according to the current locale
		mDateTimeEdit.setText(mDateTimePickerDialog.dateToLocaleDateString(cal.getTime()));
	}

	private void clearValue() {
		Log.v("private void clearValue()");
		// An empty string both clears the model value and blanks the displayed text.
		sendValueAndCursorIfModified("");
		mDateTimeEdit.setText("");
	}

	/**
	 * Entry point for model values; shows them without calling watchers so that a VM update does
	 * not send the value back or fire the dialog-touched action.
	 */
	public final void updateValueFromVM(String value) {
		Log.v("public void updateValueFromVM(value='", value, "')");

		// convert the date time from iso8601 to the current locale
		Calendar dateTime = mDateTimePickerDialog.dateTimeIsoStringToCalendar(value);
		
		// A value that does not parse as ISO, such as an empty string, is shown verbatim.
		if( dateTime==null ) {
			mDateTimeEdit.setTextWithoutCallingWatchers( value );
		} else {
			mDateTimeEdit.setTextWithoutCallingWatchers(mDateTimePickerDialog.dateToLocaleDateString(dateTime.getTime())); 
		}
	}

	private void showDateTimePicker() {
		Log.v("private void showDateTimePicker()");

		// The picker opens only when the edit box has focus and the dialog is not already showing;
		// otherwise only a warning is logged.
		if ( !mDateTimeEdit.hasFocus() || mDateTimePickerDialog.isShowing()) {
			Log.w("Unable to show the date time picker dialog");
			return;
		}

		Editable dateTimeEditText = mDateTimeEdit.getText();
		Calendar date = mDateTimePickerDialog.dateTimeLocaleStringToCalendar(dateTimeEditText.toString());
		// Unparsable or empty text seeds the picker with the current date and time.
		if( date==null ) {
			date = Calendar.getInstance();
		}
		// The picker is updated from the Calendar fields; MONTH is passed zero-based, the same
		// form onDateTimeSet returns.
		mDateTimePickerDialog.updateTime(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
		mDateTimePickerDialog.show();
	}

	private void hideDateTimePicker() {
		Log.v("private void hideDateTimePicker()");
		// Hiding a dialog that is not showing is refused with a warning.
		if ( !mDateTimePickerDialog.isShowing() ) {
			Log.w("Unable to close the date time picker dialog");
			return;
		}
		mDateTimePickerDialog.hide();
	}
}
