/*
 * Shows a spin-edit model node as a single-line text view that cannot be typed into, and opens a
 * number picker dialog when the view is tapped while it has focus. The picked number is sent to
 * the value node and then written into the view. Attribute changes arrive through onSetAttribute
 * and are turned into view properties: enabled state, colors, typeface, visibility, the length
 * filter, letter case, gravity and the dialog title. Style updates are pushed onto the same view
 * through StylesManager callbacks. A text watcher sends the value and cursors, then fires the
 * node's dialog-touched action, whenever the text changes and differs from the node value. Saved
 * state holds both the widget text and the picker's own bundle.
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
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.SpinEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.AlertDialog;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.NumberPickerDialog;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.client.widgets.number_picker.NumberPicker;
import com.torberex.gma.core.android.Log;

import java.util.Locale;

/**
 * Acts as a dialog container through getDialog and as a decoration controller through the grid
 * extra width and height, which come from the text view's padding.
 */
public final class SpinEditController extends AbstractFocusableController implements IDialogContainer, IDecorationController {

    /**
     * Key under which the picker dialog's own saved bundle is nested inside the controller's state
     * bundle.
     */
    private static final String NUMBER_PICKER = "NUMBER_PICKER";
    private final SpinEditNode mSpinEditNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;
    private final FSpinnerEditText mEditText;
    private final InputFilterLength mInputFilterLength;
    private final TextWatcherShift mTextWatcherShift;
    /**
     * Created once in the constructor with the node's minimum, maximum and step; it also supplies
     * the buttons returned by getView(subIdRef, subPart).
     */
    private NumberPickerDialog mNumberPickerDialog;

    public SpinEditController(SpinEditNode spinEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        super(spinEditNode);
        Log.v("public SpinEditController(spinEditNode='", spinEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        mSpinEditNode = spinEditNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;
        mEditText = new FSpinnerEditText(getActivity()); 
        mEditText.setFocusableInTouchMode(true);
        mEditText.setId(getNextViewId());
        // The view starts disabled and is enabled only when an ACTIVE or DIALOG_TYPE update finds
        // the container editable.
        mEditText.setEnabled(false);
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        mEditText.setLines(1);
        mEditText.setAbstractController(this);
        // A hidden cursor, a null input type and no key listener keep typing out, so the text
        // changes only through the picker, model updates or state restore.
        mEditText.setCursorVisible(false);
        mEditText.setInputType(InputType.TYPE_NULL);
        mEditText.setKeyListener(null);
        mEditText.setGravity(Gravity.CENTER);
        // The font pitch comes from the node found by getFirstParentWithAttributeSet; if none is
        // found, the view keeps its default typeface.
        AbstractNode n = spinEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if(n != null) {
            String fontPitch = n.getAttribute(AbstractNode.AttributeType.FONT_PITCH);
            if(AbstractNode.FontPitch.fromDvmName(fontPitch) == AbstractNode.FontPitch.FIXED) {
                applyTypeface(mEditText, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEditText, Typeface.DEFAULT);
            }
        }
        // This filter becomes the view's only input filter below; later MAX_LENGTH and SCROLL
        // updates switch it on and off.
        mInputFilterLength = new InputFilterLength(mEditText);
        mTextWatcherShift = new TextWatcherShift();

        // The listener hands the picked number to updateValueFromNumberPicker, which sends it to
        // the model before showing it.
        mNumberPickerDialog = new NumberPickerDialog(getActivity(),
                new NumberPickerDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(NumberPicker numberPicker, final int number) {
                        Log.v("public void onNumberSet(numberPicker='", numberPicker, "', number='", number, "')");
                        updateValueFromNumberPicker(number);
                    }
                },
                spinEditNode.getAuiValueMin(),
                spinEditNode.getAuiValueMax(),
                spinEditNode.getStep());

        // A tap opens the picker only if the view already has focus; see showNumberPicker.
        mEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");
                showNumberPicker();
            }
        });

        // Replaces any filters the view already had with just the length filter.
        mEditText.setFilters(new InputFilter[] {
                mInputFilterLength
        });

        // registerDialogTouchedListener attaches to mEditText, so it must run after the view has
        // been created and configured.
        addViewToParent(spinEditNode, this, mEditText);
        registerListeners(spinEditNode.getParent(), mEditText);
        registerDialogTouchedListener();
    }

    /**
     * Left and right padding are reported as extra grid width; for example, 8 px on each side
     * gives 16.
     */
    @Override
    public int getGridExtraWidth() {
        return mEditText.getPaddingLeft() + mEditText.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        return mEditText.getPaddingTop() + mEditText.getPaddingBottom();
    }

    /**
     * After the superclass styling, every style category (Style.ALL) is applied to the text view.
     * Each callback applies the value on OK status and otherwise restores the view's earlier value
     * for that origin.
     */
    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);
        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mEditText, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mEditText, from);
                }
            }

            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mEditText, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(mEditText, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mEditText, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(mEditText);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mEditText, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(mEditText);
                }
            }

        }, mSpinEditNode, mEditText, StylesManager.Style.ALL);
    }

    @Override
    public final FEditText getView() {
        return mEditText;
    }

    /**
     * A sub-part that names a picker dialog button returns that button; any other sub-part falls
     * back to the text view. subIdRef is not used.
     */
    @Override
    public View getView(String subIdRef, String subPart) {
        final Button button = mNumberPickerDialog.getButton(subPart);
        if (button != null) {
            return button;
        }
        return getView();

    }

    @Override
    public final void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        // The cases read current values from the nodes rather than from the notification, so a
        // repeated notification reapplies the same state.
        switch (attributeType) {
            case DIALOG_TYPE:
            case ACTIVE:
                // Whether the view is enabled depends on the container's editability, so both
                // ACTIVE and DIALOG_TYPE changes re-evaluate it.
                getView().setEnabled(isEditable(mContainerNode));
                break;

            case COLOR:
            case REVERSE:
                // In normal mode the text takes the node color and the background is restored. In
                // reverse mode the background takes the color from reverseBackgroundColor and the
                // text color is restored.
                if(!node.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(mEditText, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEditText, StyleHelper.From.ATTRIBUTE);

                }
                break;

            case BOLD:
                applyTypefaceStyle(mEditText, Typeface.BOLD, mSpinEditNode.isAuiBold());
                break;

            case FONT_PITCH:
                AbstractNode.FontPitch fontPitch = mSpinEditNode.getAuiFontPitch();
                if(fontPitch == AbstractNode.FontPitch.FIXED) {
                    applyTypeface(mEditText, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mEditText, Typeface.DEFAULT);
                }
                break;

            case HIDDEN:
                // Any visibility other than VISIBLE uses GONE, which removes the view from layout
                // instead of only hiding it.
                if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    mEditText.setVisibility(View.GONE);
                } else {
                    mEditText.setVisibility(View.VISIBLE);
                }
                break;

            case MAX_LENGTH:
                int maxLenght = mSpinEditNode.getAuiMaxLength();
                // A limit of zero or less disables the filter.
                if (maxLenght > 0) {
                    mInputFilterLength.setMax(maxLenght);
                    mInputFilterLength.setEnabled(true);
                } else {
                    mInputFilterLength.setEnabled(false);
                }
                break;

            case VALUE:
                // The shift is applied to the incoming model value; for example, with Shift.UP the
                // value "abc" is shown as "ABC". Case mapping uses the default locale.
                boolean upShift = mSpinEditNode.getAuiShift() == AbstractNode.Shift.UP;
                boolean downShift = mSpinEditNode.getAuiShift() == AbstractNode.Shift.DOWN;
                String value = mValueNode.getAuiValue();
                if (upShift) {
                    value = value.toUpperCase(Locale.getDefault());
                } else if (downShift) {
                    value = value.toLowerCase(Locale.getDefault());
                }
                // Setting the text without calling watchers stops model-driven updates from
                // reaching the dialog-touched watcher, which would otherwise send the value back
                // and fire an action.
                mEditText.setTextWithoutCallingWatchers(value);
                break;

            case SHIFT:
                // Maps the model shift onto the watcher's own shift enum. Any value other than UP
                // or DOWN becomes NONE.
                switch(mSpinEditNode.getAuiShift()) {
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
                mEditText.addTextWatcher(mTextWatcherShift);
                mTextWatcherShift.setInputType(mEditText, mSpinEditNode.getAuiShift());
                break;

            case UNDERLINE:
                if(node.isAuiUnderline()) {
                    // Only the underline flag is toggled; the OR and AND-NOT masks keep all other
                    // paint flags.
                    mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mEditText.setPaintFlags(mEditText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;

            case TEXT:
                mNumberPickerDialog.setTitle(mContainerNode.getAuiText());
                break;

            case JUSTIFY:
                AbstractNode.TextJustify textJustify = mSpinEditNode.getAuiJustify();
                // LEFT, or any other unlisted justification, keeps START. The new gravity replaces
                // the constructor's CENTER, including its vertical part.
                int gravity = Gravity.START;
                switch(textJustify) {
                    case RIGHT:
                        gravity = Gravity.END;
                        break;
                    case CENTER:
                        gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                }
                mEditText.setGravity(gravity);
                break;

            case SCROLL:
                // When scroll is on, the length filter is disabled; when it is off, the filter is
                // enabled. This overrides MAX_LENGTH, so whichever update arrives last decides.
                mInputFilterLength.setEnabled(!mSpinEditNode.isAuiScroll());
                break;
        }
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");
        // Detaches the text view from the container of the spin-edit node.
        removeViewFromParent(mSpinEditNode, mEditText);
    }

    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");

        // Selection start and end are added as CURSOR and CURSOR2 only when they differ from the
        // container's values, so unchanged cursors add nothing to the event.
        final int cursorPosition = mEditText.getSelectionStart();
        final int cursorPosition2 = mEditText.getSelectionEnd();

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

    /**
     * A null Editable gives an empty string, so comparisons with the node value never see null.
     */
    @Override
    protected final String getWidgetValue() {
        return (mEditText.getText() != null ? mEditText.getText().toString(): "");
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        // onTextChanged acts only when the widget text differs from the node value and the node
        // has a dialog-touched action. In that case it sends the value and cursors first, then
        // fires the action. Text set through setTextWithoutCallingWatchers never reaches this
        // watcher.
        mEditText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                final ActionNode dialogTouchedNode = getDialogTouchedNode(mSpinEditNode);

                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    sendValueAndCursorsIfModified();

                    final ActionEvent actionEvent = new ActionEvent(dialogTouchedNode);
                    actionEvent.fire();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        Log.v("public void onSaveInstanceState(state='", state, "')");

        Editable et = mEditText.getText();
        state.putString(WIDGET_VALUE, et.toString()); // save the current widget text (may be different from VALUE)
        // The picker's state is nested under NUMBER_PICKER so that its restore receives exactly
        // its own bundle.
        state.putBundle(NUMBER_PICKER, mNumberPickerDialog.onSaveInstanceState());
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(state='", state, "')");

        // Restoring without calling watchers keeps the restored text from being treated as a user
        // change.
        mEditText.setTextWithoutCallingWatchers(state.getString(WIDGET_VALUE));
        mNumberPickerDialog.onRestoreInstanceState(state.getBundle(NUMBER_PICKER));
    }

    /*******************************************************************************************/
    /* Not API
    /*******************************************************************************************/

    private void updateValueFromNumberPicker(int number) {
        // The value is sent first, and then the text is set with watchers active; for example,
        // picking 7 sends "7" and then shows "7".
        Log.v("private void updateValueFromNumberPicker(number='", number, "')");

        sendValueAndCursorIfModified(String.valueOf(number));

        mEditText.setText(String.valueOf(number));
    }

    private void showNumberPicker() {
        Log.v("private void showNumberPicker()");

        // The picker opens only when the view has focus and the dialog is not already showing;
        // otherwise a warning is logged.
        if (mEditText.hasFocus() && !mNumberPickerDialog.isShowing()) {
            int initialValue = 0;
            try {
                // Text such as "12" starts the picker at 12. Empty or non-numeric text throws, so
                // the picker starts at 0.
                initialValue = Integer.parseInt(mEditText.getText().toString());
            } catch (final NumberFormatException e) {
                // not a number: the picker starts at 0
            }
            mNumberPickerDialog.updateNumber(initialValue);
            mNumberPickerDialog.show();
        } else {
            Log.w("Unable to show the number picker dialog");
        }
    }

    @Override
    public AlertDialog getDialog() {
        // Returns the dialog only while it is showing, so callers get null when no picker is open.
        return mNumberPickerDialog.isShowing() ? mNumberPickerDialog : null;
    }
}
