/*
 * Binds an edit node, its value node and its value container node to a single-line FEditText
 * widget. The constructor builds the widget, sets its typeface, installs the length filter and
 * registers listeners, then adds the widget to its parent in a disabled state. After that,
 * onSetAttribute turns each model attribute change into widget state: text, colors, input type,
 * alignment, hint, cursor and enablement. Going the other way, getValueToSend,
 * addCursorsChangeIfModified and the dialog-touched text watcher turn user edits into value,
 * cursor and action events. In numeric input dialogs, values are shown with the device locale's
 * decimal separator and sent with the user interface node's separator.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.CompleterNode;
import com.torberex.gma.client.model.EditNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherAutoNext;
import com.torberex.gma.client.widgets.TextWatcherPicture;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.android.Log;

import java.text.DecimalFormatSymbols;

/**
 * Besides the focus handling it inherits, it gives completion code the edit widget and the
 * completer controller, and as a decoration controller it asks for no extra grid space.
 */
public final class EditController extends AbstractFocusableController implements ICompletableController,
        IDecorationController {

    private final EditNode mEditNode;
    private final IValueNode mValueNode;
    /**
     * Holds the dialog type, variable type, cursor positions, visibility, no-entry and numeric
     * alignment that this controller reads; the edit node supplies the rest.
     */
    private final IValueContainerNode mContainerNode;
    private final FEditText mEdit;
    /**
     * The length filter is the only input filter on the widget; the SCROLL and MAX_LENGTH updates
     * both switch it on and off, so whichever of them ran last decides.
     */
    private final InputFilterLength mInputFilterLength;
    /**
     * The shift, picture and auto-next watchers are created once here and attached to the widget
     * only when their attributes are applied.
     */
    private final TextWatcherShift mTextWatcherShift;
    private final TextWatcherPicture mTextWatcherPicture;
    private final TextWatcherAutoNext mTextWatcherAutoNext;

    /**
     * Construct the EditController from the EditNode and 
     * link to ValueNode and its IValueContainerNode
     * 
     * @param editNode           the EditNode.
     * @param valueContainerNode the IValueContainerNode.
     * @param valueNode          the ValueNode.
     */
    public EditController(EditNode editNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(editNode);
        Log.v("public EditController(editNode='", editNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        mEditNode = editNode;
        mValueNode = valueNode;
        mContainerNode = valueContainerNode;

        // The widget is kept to one line and ends with an ellipsis when the text is wider than the
        // field.
        mEdit = new FEditText(editNode.getApplication().getActivity());
        mEdit.setId(getNextViewId());
        mEdit.setSingleLine(true);
        mEdit.setEllipsize(TextUtils.TruncateAt.END);
        mEdit.setMaxLines(1);
        // The back-reference lets the widget reach this controller.
        mEdit.setAbstractController(this);

        // Font pitch comes from the nearest ancestor that sets FONT_PITCH: FIXED gives a monospace
        // typeface and any other value the default one. If no ancestor sets it, the typeface is
        // left as the widget created it.
        AbstractNode parentNode = editNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if (parentNode != null) {
            AbstractNode.FontPitch fontPitch = AbstractNode.FontPitch.fromDvmName(
                    parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));
            if (fontPitch == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mEdit, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEdit, Typeface.DEFAULT);
            }
        }

        mInputFilterLength = new InputFilterLength(mEdit);
        mTextWatcherShift = new TextWatcherShift();
        mTextWatcherPicture = new TextWatcherPicture(mEdit);
        mTextWatcherAutoNext = new TextWatcherAutoNext(editNode);

        // setFilters replaces the widget's whole filter array, so the length filter is the only
        // one active.
        mEdit.setFilters(new InputFilter[]{mInputFilterLength});

        // Listeners are registered against the parent node, not the edit node itself.
        registerListeners(editNode.getParent(), mEdit);

        registerDialogTouchedListener();

        mEdit.setEnabled(false); // start disabled, the state is set later by the attribute updates

        addViewToParent(editNode, this, mEdit);
    }

    /**
     * Dispatches on the one attribute type that changed and reads current values from the nodes,
     * not from the arguments. Attribute types not listed here are ignored.
     */
    @Override
    public final void  onSetAttribute(IAttributeNode iAttributeNode, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case VALUE:
                // For a numeric variable in an INPUT dialog, the model value is passed through
                // replaceNumericSeparators with the device locale's decimal separator before it is
                // shown. In every other case the raw model value is displayed.
                String widgetValue = mValueNode.getAuiValue();
                if (mContainerNode.getAuiDialogType() == AbstractNode.DialogType.INPUT &&
                        isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint())) {
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    widgetValue = replaceNumericSeparators(widgetValue,
                            String.valueOf(decimalFormatSymbols.getDecimalSeparator()),
                            mContainerNode.getAuiVarType().getVarType());
                }
                // The watcher-bypassing setter is used because this text comes from the model; it
                // must not be handled as typing by the watchers this class registers.
                mEdit.setTextWithoutCallingWatchers(widgetValue);
                // The model cursors are applied again after the text, because replacing an
                // EditText's text resets its selection.
                handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                break;

            case COLOR:
            case REVERSE:
                // Without reverse, the background is restored and the text takes the attribute
                // color. With reverse, the background takes the reversed attribute color and the
                // text color is restored.
                if (!iAttributeNode.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(getView(), iAttributeNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.applyBackgroundColor(getView(),
                            reverseBackgroundColor((AbstractNode) iAttributeNode, iAttributeNode.getAuiColor())
                                    .getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEdit, StyleHelper.From.ATTRIBUTE);
                }
                break;

            case BOLD:
                applyTypefaceStyle(mEdit, Typeface.BOLD, mEditNode.isAuiBold());
                break;

            case TEXT:
                mEdit.setHint(mEditNode.getAuiText());
                break;

            case ACTIVE:
                // An inactive field loses its cursor and hint. An active one gets the model
                // cursors back, and its hint is the placeholder if it is non-empty, otherwise the
                // comment; if both are empty, the hint is left as it was, for example from TEXT.
                boolean isActive = isEditable(mContainerNode);
                getView().setEnabled(isActive);
                if (!isActive) {
                    resetCursor(mEdit);
                    mEdit.setHint("");
                } else {
                    handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());

                    String placeholder = mEditNode.getAuiPlaceHolder();
                    String comment = mEditNode.getAuiComment();
                    if (placeholder != null && !placeholder.isEmpty()) {
                        mEdit.setHint(placeholder);
                    } else {
                        if (comment != null && !comment.isEmpty()) {
                            mEdit.setHint(comment);
                        }
                    }
                }
                break;

            case SCROLL:
                // Turning scroll on lifts the length limit, and turning it off re-enables the
                // filter with whatever maximum it already holds.
                mInputFilterLength.setEnabled(!mEditNode.isAuiScroll());
                break;

            case SHIFT:
                // UP and DOWN map to the matching watcher case; every other shift value means no
                // case conversion.
                switch (mEditNode.getAuiShift()) {
                    case UP:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                        break;

                    case DOWN:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                        break;

                    default:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
                }

                mEdit.addTextWatcher(mTextWatcherShift);
                // The shift also decides the widget's input type, through the watcher.
                mTextWatcherShift.setInputType(mEdit, mEditNode.getAuiShift());
                break;

            case IS_PASSWORD:
                // The base type comes from the variable type and keyboard hint; a password adds
                // the number or text password variation. Turning the password off only clears both
                // variation bits from the current type. For example, TYPE_CLASS_NUMBER with
                // number-password, 0x12, becomes 0x02.
                int inputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(),
                        mEditNode.getAuiKeyboardHint());
                final boolean numeric = isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint());
                int inputClass = (numeric) ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                if (mEditNode.isAuiIsPassword()) {
                    mEdit.setInputType(inputType | inputClass);
                } else {
                    mEdit.setInputType((mEdit.getInputType() & ~InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                            & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;

            case CURSOR:
            case CURSOR2:
                // Cursor updates are ignored while the field is not editable.
                if (isEditable(mContainerNode)) {
                    int start = mContainerNode.getAuiCursor();
                    int stop = mContainerNode.getAuiCursor2();
                    handleCursor(mEdit, start, stop);
                }
                break;

            case NUM_ALIGN:
            case JUSTIFY:
                // JUSTIFY takes precedence: RIGHT gives END, CENTER gives centered, and any other
                // value keeps START. Without a justify, numeric alignment right-aligns only when
                // the attribute is present and true.
                int alignment = Gravity.START;
                if (mEditNode.hasAuiJustify()) {
                    AbstractNode.TextJustify justify = mEditNode.getAuiJustify();
                    switch (justify) {
                        case RIGHT:
                            alignment = Gravity.END;
                            break;
                        case CENTER:
                            alignment = Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                } else if (mContainerNode.hasAuiNumAlign() && mContainerNode.isAuiNumAlign()) {
                    alignment = Gravity.END;
                }
                mEdit.setGravity(alignment);
                break;

            case VAR_TYPE:
            case KEYBOARD_HINT:
                inputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(),
                                                                         mEditNode.getAuiKeyboardHint());
                final boolean inputIsNumeric = isInputNumeric(mContainerNode.getAuiVarType(),
                                                              mEditNode.getAuiKeyboardHint());
                inputClass = (inputIsNumeric) ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD;
                if (mEditNode.isAuiIsPassword()) {
                    inputType |= inputClass;
                }
                // Unlike setInputType in the IS_PASSWORD case, setRawInputType sets the type
                // without changing the widget's key listener or transformation method.
                mEdit.setRawInputType(inputType);
                break;

            case PICTURE:
                // The no-suggestions flag is ORed into the current type, so the other input type
                // bits are kept.
                mEdit.setInputType(mEdit.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                mTextWatcherPicture.setPicture(mEditNode.getAuiPicture());
                mEdit.addTextWatcher(mTextWatcherPicture);
                break;

            case NO_ENTRY:
                // No-entry is shown through the activated state, which styles can target.
                mEdit.setActivated(mContainerNode.isAuiNoEntry());
                break;

            case AUTO_NEXT:
                // The watcher is removed first, so repeated AUTO_NEXT updates do not add the same
                // watcher twice.
                mEdit.removeTextWatcher(mTextWatcherAutoNext);
                mEdit.addTextWatcher(mTextWatcherAutoNext);
                break;

            case NAME:
                // The edit node's own name wins; otherwise the container's name is the
                // accessibility description.
                String strName = mEditNode.hasAuiName() ? mEditNode.getAuiName() : mContainerNode.getAuiName();
                mEdit.setContentDescription(strName);
                break;

            case DIALOG_TYPE:
                // The displayed value depends on the dialog type, since separator conversion only
                // happens in INPUT dialogs, so VALUE is applied again. Cursors are then cleared or
                // restored to match the new editability.
                mEdit.setEnabled(isEditable(mContainerNode));
                //dialogType changes we need to re set text
                this.onSetAttribute(AbstractNode.AttributeType.VALUE);
                if (!isEditable(mContainerNode)) {
                    resetCursor(mEdit);
                } else {
                    handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                }
                break;

            case UNDERLINE:
                if (iAttributeNode.isAuiUnderline()) {
                    int flags = mEdit.getPaintFlags();
                    mEdit.setPaintFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    int flags = mEdit.getPaintFlags();
                    mEdit.setPaintFlags(flags & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;

            case HIDDEN:
                // Any hidden value other than VISIBLE gives GONE, which also frees the widget's
                // space in the layout.
                int visibility = mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE ? View.GONE : View.VISIBLE;
                mEdit.setVisibility(visibility);
                break;

            case MAX_LENGTH:
                int maxLength = mEditNode.getAuiMaxLength();
                // A length of zero or less disables the filter.
                if (maxLength > 0) {
                    // For example, a maximum length of 10 sets the limit to 10 and enables the
                    // filter, while 0 or -1 disables it.
                    mInputFilterLength.setMax(maxLength);
                    mInputFilterLength.setEnabled(true);
                } else {
                    mInputFilterLength.setEnabled(false);
                }
				break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... selectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", selectors, "')");

        // Inherited style handling runs first; then each style property that the styles manager
        // resolves with OK is applied, and any other status restores the widget's own default.
        super.onUpdateStyles(selectors);

        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mEdit, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mEdit, from);
                }
            }
            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mEdit, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mEdit, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mEdit, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mEdit);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mEdit, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mEdit);
                }
            }

        }, mEditNode, mEdit, StylesManager.Style.ALL);
    }

    @Override
    public final FEditText getView() {
        return mEdit;
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        removeViewFromParent(mEditNode, mEdit);
    }

    /**
     * For a numeric variable in an INPUT dialog, the widget text is converted to the user
     * interface node's decimal separator before sending; every other widget value is sent as
     * typed.
     */
    @Override
    protected final String getValueToSend() {
        String widgetValue = getWidgetValue();
        if (mContainerNode.getAuiDialogType() == AbstractNode.DialogType.INPUT &&
                isInputNumeric(mContainerNode.getAuiVarType(), mEditNode.getAuiKeyboardHint())) {
            UserInterfaceNode userInterfaceNode = getApplication().getUserInterfaceNode();
            widgetValue = replaceNumericSeparators(getWidgetValue(), userInterfaceNode.getAuiDecimalSeparator(),
                    mContainerNode.getAuiVarType().getVarType());

            // The widget text is read again here, so the locale redisplay starts from what the
            // user typed, not from the converted value. It only happens when the converted value
            // equals the model value.
            if (mValueNode.getAuiValue().equals(widgetValue)) { // display the decimal separator of the device locale
                DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                mEdit.setTextWithoutCallingWatchers(replaceNumericSeparators(getWidgetValue(),
                                                    String.valueOf(decimalFormatSymbols.getDecimalSeparator()),
                                                    mContainerNode.getAuiVarType().getVarType()));
            }
        }
        return widgetValue;
    }

    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");

        // Each selection bound is compared with its own model cursor, and only bounds that differ
        // are added. For example, a selection from 2 to 5 against model cursors 2 and 0 adds only
        // CURSOR2 with the value 5.
        int selectionStart = mEdit.getSelectionStart();
        int selectionEnd = mEdit.getSelectionEnd();

        if (selectionStart != mContainerNode.getAuiCursor()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(selectionStart));
        }

        if (selectionEnd != mContainerNode.getAuiCursor2()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(selectionEnd));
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
        return mEdit.getText().toString();
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        // On every text change that makes the widget differ from the model, and only if a
        // dialog-touched action exists, the value and cursors are sent before the action is fired.
        mEdit.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");

                ActionNode dialogTouchedNode = getDialogTouchedNode(mEditNode);
                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();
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
    protected final void sendFocusRequest(AbstractNode node, MotionEvent event, View editText) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", event, "', view='", editText, "')");

        // A null event means the focus request did not come from a touch.
        if (event == null) {
            // no touch position: request the focus at offset 0
            sendFocusRequest(node, 0);
        } else {
            Layout layout = mEdit.getLayout();
            // adjust the touch position with the scroll offset
            float x = event.getX() + mEdit.getScrollX();
            int offset = layout.getOffsetForHorizontal(0, x);
            // An offset of 0 and a negative offset both lead to the same request at offset 0.
            if (offset > 0) {
                sendFocusRequest(node, offset);
            } else {
                // no offset found: fall back to offset 0
                sendFocusRequest(node, 0);
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.v("public void onSaveInstanceState(bundle='", bundle, "')");

        // The text and selection are saved under the keys that onRestoreInstanceState reads back.
        bundle.putString(WIDGET_VALUE, mEdit.getText().toString());
        bundle.putInt(SELECTION_START, mEdit.getSelectionStart());
        bundle.putInt(SELECTION_END, mEdit.getSelectionEnd());
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        Log.v("public void onRestoreInstanceState(bundle='", bundle, "')");

        // The restored text bypasses the watchers, so restoring state does not count as an edit or
        // fire the dialog-touched action.
        mEdit.setTextWithoutCallingWatchers(bundle.getString(WIDGET_VALUE));
        // The selection is set after the text, because it must fall within the restored text.
        mEdit.setSelection(bundle.getInt(SELECTION_START), bundle.getInt(SELECTION_END));
    }

    @Override
    public FEditText getEdit() {
        return getView();
    }

    @Override
    public CompleterController getCompleterController() {
        // Returns the controller of the first completer child. With no completer child it returns
        // null, so callers must handle that.
        if (mEditNode.getChildren(CompleterNode.class).iterator().hasNext()) {
            CompleterNode completerNode = mEditNode.getChildren(CompleterNode.class).iterator().next();
            return completerNode.getController();
        } else {
            return null;
        }
    }

    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }
}
