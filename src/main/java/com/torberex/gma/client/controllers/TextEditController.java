/*
 * Connects a text-edit model node to an Android edit field wrapped in a vertical scroll view,
 * pushing node attributes and styles into the widget and sending user edits, selections and focus
 * requests back. The constructor inflates the layout, installs the length filter, registers
 * listeners, applies the inherited font pitch and attaches the scroll view to the parent.
 * onSetAttribute maps each attribute type to widget changes, and onUpdateStyles routes style
 * callbacks into apply or restore helpers. The text-format callback sets mIsHTMLFormatted, which
 * the VALUE branch later reads. A text watcher fires the dialog-touched action after sending the
 * changed value and cursors.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.TextEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;

/**
 * Exposes two views: getView returns the inner edit field, getFullView the scroll view that is
 * actually added to and removed from the parent.
 */
public class TextEditController extends AbstractFocusableController implements IDecorationController {
    private TextEditNode mTextEditNode;
    /**
     * Source of the cursor positions, the editable state, the hidden state and the fallback
     * accessibility name.
     */
    private IValueContainerNode mContainerNode;
    /**
     * Holds the model value shown in the field and read back by getNodeValue.
     */
    private IValueNode mValueNode;

    private FEditText mEditText;
    private NestedScrollView mScrollView;
    /**
     * One instance is built here and reconfigured on each SHIFT update rather than replaced.
     */
    private final TextWatcherShift mTextWatcherShift;
    /**
     * The only input filter on the field; it stays inactive until a MAX_LENGTH update supplies a
     * positive limit.
     */
    private final InputFilterLength mInputFilterLength;
    /**
     * Read only in the VALUE branch; it is set by the text-format style callback before that
     * callback refreshes the value.
     */
    private boolean mIsHTMLFormatted = false;

    public TextEditController(final TextEditNode textEditNode, IValueContainerNode valueContainerNode,
            final IValueNode valueNode) {
        super(textEditNode);
        Log.v("public TextEditController(textEditNode='", textEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        mTextEditNode = textEditNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The inflated root is the scroll view, and the edit field is looked up inside it; it is
        // inflated without a parent because addViewToParent attaches it later.
        mScrollView = (NestedScrollView) inflater.inflate(R.layout.gma_widget_text_edit, null);
        // Fill-viewport stretches the edit field to at least the scroll view's height, so a short
        // text still fills the widget area.
        mScrollView.setFillViewport(true);
        // Starts hidden; the HEIGHT and VALUE branches turn the scroll bar on only for non-empty
        // text with more than one row.
        mScrollView.setVerticalScrollBarEnabled(false);
        mEditText = (FEditText) mScrollView.findViewById(R.id.gmaWidgetTextEdit);
        mEditText.setWantReturns(mTextEditNode.isAuiWantReturns());
        mEditText.setAbstractController(this);
        mTextWatcherShift = new TextWatcherShift();
        mInputFilterLength = new InputFilterLength(mEditText);
        // setFilters replaces the whole filter array, so any filters set in the layout are dropped
        // in favour of the length filter.
        mEditText.setFilters(new InputFilter[]{mInputFilterLength});

        registerListeners(mTextEditNode.getParent(), mEditText);

        // Uses the nearest ancestor that carries a font pitch; if none has one, the typeface from
        // the layout is left unchanged.
        AbstractNode withFontPitch = mTextEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if (withFontPitch != null) {
            // Apply font family inherited from the parent's font pitch
            if (AbstractNode.FontPitch.fromDvmName(withFontPitch.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) ==
                    AbstractNode.FontPitch.FIXED) {
                applyTypeface(mEditText, Typeface.MONOSPACE);
            } else {
                applyTypeface(mEditText, Typeface.DEFAULT);
            }
        }
        // The scroll view, not the edit field, is what gets attached, matching the view removed in
        // onRemoved.
        addViewToParent(mTextEditNode, this, mScrollView);
        registerDialogTouchedListener();
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        super.onUpdateStyles(stylePseudoSelectors);

        // Each callback applies the styled value when the status is OK and otherwise restores the
        // widget's earlier value, so a style that fails to resolve undoes a prior one.
        final OnStyleChangedListener listener = new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int value, StyleHelper.From origin) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", value, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mEditText, value, origin);
                } else {
                    StyleHelper.restoreBackgroundColor(mEditText, origin);
                }
            }

            @Override
            public void onTextColorChanged(StylesManager.Status status, int value, StyleHelper.From origin) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", value, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(mEditText, value, origin);
                } else {
                    StyleHelper.restoreTextColor(mEditText, origin);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface value) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", value, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(mEditText, value);
                } else {
                    StyleHelper.restoreTextTypeface(mEditText);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float value) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", value, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(mEditText, value);
                } else {
                    StyleHelper.restoreTextFontSize(mEditText);
                }
            }

            @Override
            public void onSpellCheckChanged(StylesManager.Status status, String value) {
                Log.v("public void onSpellCheckChanged(status='", status, "', spellCheck='", value, "')");
                Log.v("public void onSpellCheckChanged(status'", status, "', spellCheck='", value, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applySpellCheck(mEditText, value);
                } else {
                    StyleHelper.restoreSpellCheck(mEditText);
                }
            }

            @Override
            public void onTextFormatChanged(StylesManager.Status status, String textFormat) {
                Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");
                // A null format or anything other than "html", in any letter case, turns HTML
                // formatting off.
                mIsHTMLFormatted = textFormat != null && textFormat.equalsIgnoreCase("html");

                // Refresh the displayed value with the new text format.
                onSetAttribute(AbstractNode.AttributeType.VALUE);
            }
        };

        // Requests every style kind for this node; the manager reports each result through the
        // listener above.
        getStylesManager()
                .apply(listener, mTextEditNode, mEditText, StylesManager.Style.ALL);
    }

    @Override
    public void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case ACTIVE:
                // The editable state decides the cursor and the hint together; a disabled field
                // loses its cursor and shows no hint.
                boolean isEditable = isEditable(mContainerNode);
                mEditText.setEnabled(isEditable);
                if (isEditable) {
                    // Set the cursor locations in the view.
                    handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());

                    String placeHolder = mTextEditNode.getAuiPlaceHolder();
                    String comment = mTextEditNode.getAuiComment();
                    // A non-empty placeholder wins over the comment; if both are null or empty,
                    // the hint already on the field is kept.
                    if ((placeHolder != null) && !placeHolder.isEmpty()) {
                        mEditText.setHint(placeHolder);
                    } else if ((comment != null) && !comment.isEmpty()) {
                        mEditText.setHint(comment);
                    }
                } else {
                    resetCursor(mEditText);
                    mEditText.setHint("");
                }
                break;

            case DIALOG_TYPE:
                mEditText.setEnabled(isEditable(mContainerNode));

                if (!isEditable(mContainerNode)) {
                    resetCursor(mEditText);
                } else {
                    handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
                }
                break;

            case HEIGHT:
                // The height attribute is a row count and becomes the minimum line count; for
                // example, 3 rows with non-empty text enables the scroll bar, while 1 row never
                // does.
                int row = mTextEditNode.getAuiHeight().getValue();
                mEditText.setMinLines(row);

                final boolean setEnable = mEditText.getText().length() > 0 && row > 1;
                mScrollView.setVerticalScrollBarEnabled(setEnable);
                break;

            case HIDDEN:
                // Any state other than VISIBLE uses GONE, so the field takes no space; only the
                // edit field is hidden, and the scroll view keeps its own visibility.
                if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                    mEditText.setVisibility(View.GONE);
                } else {
                    mEditText.setVisibility(View.VISIBLE);
                }
                break;

            case TEXT:
                // Shares the hint with ACTIVE, so whichever of the two attributes is applied last
                // decides the hint text.
                mEditText.setHint(mTextEditNode.getAuiText());
                break;

            case BOLD:
                applyTypefaceStyle(mEditText, Typeface.BOLD, mTextEditNode.isAuiBold());
                break;

            case COLOR:
            case REVERSE:
                // COLOR and REVERSE share this logic: normal mode restores the background and
                // applies the node color to the text, while reverse mode turns the color into a
                // background and restores the text color.
                if (!node.isAuiReverse()) {
                    StyleHelper.restoreBackgroundColor(mEditText, StyleHelper.From.ATTRIBUTE);
                    StyleHelper.applyTextColor(mEditText, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE),
                            StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.applyBackgroundColor(mEditText,
                            reverseBackgroundColor((AbstractNode) node, node.getAuiColor())
                                    .getColorId(StyleHelper.From.ATTRIBUTE),
                            StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEditText, StyleHelper.From.ATTRIBUTE);
                }
                break;

            case CURSOR:
            case CURSOR2:
                // Cursor updates are ignored while the field is not editable, matching the reset
                // done in the ACTIVE and DIALOG_TYPE branches.
                if (isEditable(mContainerNode)) {
                    // Apply cursor positions
                    int start = mContainerNode.getAuiCursor();
                    int end = mContainerNode.getAuiCursor2();
                    handleCursor(mEditText, start, end);
                }
                break;

            case FONT_PITCH:
                AbstractNode.FontPitch fontPitch = mTextEditNode.getAuiFontPitch();
                if (fontPitch == AbstractNode.FontPitch.FIXED) {
                    applyTypeface(mEditText, Typeface.MONOSPACE);
                } else {
                    applyTypeface(mEditText, Typeface.DEFAULT);
                }
                break;

            case NAME:
                // The name is taken from the container if not set on the node
                mEditText.setContentDescription(mTextEditNode.hasAuiName() ?
                        mTextEditNode.getAuiName() : mContainerNode.getAuiName());
                break;

            case UNDERLINE:
                if (node.isAuiUnderline()) {
                    // OR sets only the underline bit and AND with its complement clears only that
                    // bit, so other paint flags such as bold rendering are kept.
                    mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else {
                    mEditText.setPaintFlags(mEditText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }
                break;

            case VALUE:
                CharSequence value = mValueNode.getAuiValue();

                if (mIsHTMLFormatted) {
                    // When HTML formatting is on, the raw model string is converted by
                    // StringHelper.toHtml before display, so the shown text can differ from the
                    // stored value.
                    value = StringHelper.toHtml(value.toString());
                }

                mEditText.setTextWithoutCallingWatchers(value);
                // The cursors are reapplied after the text is replaced, because replacing the text
                // resets the selection.
                handleCursor(mEditText, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());

                // Show the scroll bar only for non-empty multi-line text.
                boolean setScrollBar = value.length() > 0 &&
                        mTextEditNode.getAuiHeight().getValue() > 1;
                mScrollView.setVerticalScrollBarEnabled(setScrollBar);
                break;

            case MAX_LENGTH:
                // For example, 80 enables the filter with a limit of 80; 0 or a negative value
                // disables it and leaves the old limit stored but unused.
                int max = mTextEditNode.getAuiMaxLength();
                // Zero or negative disables the filter.
                if (max > 0) {
                    mInputFilterLength.setMax(max);
                    mInputFilterLength.setEnabled(true);
                } else {
                    mInputFilterLength.setEnabled(false);
                }
                break;

            case SHIFT:

                // Only UP and DOWN map to a case shift; every other shift value clears it to NONE.
                switch (mTextEditNode.getAuiShift()) {
                    case UP:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                        break;
                    case DOWN:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                        break;
                    default:
                        mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
                }
                mEditText.addTextWatcher(mTextWatcherShift);
                // The input type is derived from the same model shift, so the keyboard and the
                // watcher follow the same setting.
                mTextWatcherShift.setInputType(mEditText, mTextEditNode.getAuiShift());
                break;

            case JUSTIFY:
                AbstractNode.TextJustify justify = mTextEditNode.getAuiJustify();

                // LEFT and any value not listed below keep start alignment; TOP is kept in every
                // case so multi-line text begins at the top of the field.
                int justifyFlag = Gravity.START | Gravity.TOP;
                switch (justify) {
                    case RIGHT:
                        justifyFlag = Gravity.END | Gravity.TOP;
                        break;
                    case CENTER:
                        justifyFlag = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        break;
                }
                mEditText.setGravity(justifyFlag);
                break;

            default:
                break;
        }
    }

    @Override
    public void resetViewState() {
        Log.v("public void resetViewState()");
        // Only the vertical offset is reset, and the horizontal scroll position is kept.
        if (0 != mScrollView.getScrollY()) {
            mScrollView.scrollTo(mScrollView.getScrollX(), 0);
        }
    }

    @Override
    public FEditText getView() {
        return mEditText;
    }

    @Override
    public NestedScrollView getFullView() {
        return mScrollView;
    }

    @Override
    public int getGridExtraWidth() {
        // The widget adds no extra width or height to its grid cell.
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        // Removes the scroll view, the same view the constructor attached.
        removeViewFromParent(mTextEditNode, mScrollView);
    }

    @Override
    protected final void addCursorsChangeIfModified(ConfigureEvent configure) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configure, "')");
        // Adds only the cursors that differ from the model; for example, a selection of 3..7
        // against node cursors 3 and 5 adds only CURSOR2 with "7".
        int selectionStart = mEditText.getSelectionStart();
        int selectionEnd = mEditText.getSelectionEnd();
        if (selectionStart != mContainerNode.getAuiCursor()) {
            configure.add(AbstractNode.AttributeType.CURSOR, Integer.toString(selectionStart));
        }
        if (selectionEnd != mContainerNode.getAuiCursor2()) {
            configure.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(selectionEnd));
        }
    }

    @Override
    protected final String getNodeValue() {
        // Returns the model value, while getWidgetValue returns the text currently typed in the
        // field.
        return mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }

    @Override
    protected final String getWidgetValue() {
        return mEditText.getText().toString();
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
        // Only onTextChanged acts; the before and after hooks just log.
        mEditText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
                // Nothing is sent unless the text differs from the model and the node has a
                // dialog-touched action; the value and cursors go out before the action fires, so
                // the action is sent after them.
                ActionNode actionNode = getDialogTouchedNode(mTextEditNode);
                if (hasWidgetValueChanged() && null != actionNode) {
                    sendValueAndCursorsIfModified();
                    new ActionEvent(actionNode).fire();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                Log.v("public void afterTextChanged(s='", s, "')");
            }
        });
    }

    /**
     * Move the focus on a given node.
     *
     * @param node        The node on which we want the focus.
     * @param motionEvent the motionEvent which has lead to give the focus to the node.
     * @param view        the touched view.
     */
    @Override
    protected final void sendFocusRequest(AbstractNode node, MotionEvent motionEvent, View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");
        // Without a touch event, such as a focus change not caused by a touch, the request asks
        // for cursor position 0.
        if (null == motionEvent) {
            sendFocusRequest(node, 0);
        } else {
            Layout layout = mEditText.getLayout();

            // Touch coordinates are relative to the visible field, so the scroll offsets are added
            // to reach layout coordinates; for example, a touch at y 40 with 100 pixels scrolled
            // maps to y 140.
            float x = motionEvent.getX() + mEditText.getScrollX();
            float y = motionEvent.getY() + mEditText.getScrollY();

            // Character offset on the touched line under the touched x coordinate.
            int line = layout.getLineForVertical((int) y);
            int position = layout.getOffsetForHorizontal(line, x);

            // Clamp to a non-negative offset.
            int cursorPosition = Math.max(position, 0);

            sendFocusRequest(node, cursorPosition);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        Log.v("public void onSaveInstanceState(bundle='", state, "')");
        // Saves the widget text rather than the model value, so unsent edits survive a rebuild of
        // the activity.
        state.putString(WIDGET_VALUE, mEditText.getText().toString());
        state.putInt(SELECTION_START, mEditText.getSelectionStart());
        state.putInt(SELECTION_END, mEditText.getSelectionEnd());
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        Log.v("public void onRestoreInstanceState(bundle='", state, "')");
        // The text is restored before the selection because the saved offsets index into that
        // text.
        mEditText.setTextWithoutCallingWatchers(state.getString(WIDGET_VALUE));
        mEditText.setSelection(state.getInt(SELECTION_START), state.getInt(SELECTION_END));
    }
}
