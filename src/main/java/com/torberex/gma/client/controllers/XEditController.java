package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.XEditNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.userevents.ConfigureEvent;
import com.torberex.gma.client.widgets.InputFilterLength;
import com.torberex.gma.client.widgets.TextWatcherAutoNext;
import com.torberex.gma.client.widgets.TextWatcherShift;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.util.Locale;

/**
 * XEditController
 * This class handles a XEdit */
public class XEditController extends AbstractFocusableController implements IDrawableRequester, IDecorationController {

    /**
     * dvm XEdit node
     */
    private XEditNode mXEditNode;

    /**
     * dvm value storage node
     */
    private IValueNode mValueNode;

    /**
     * dvm value container node
     */
    private IValueContainerNode mContainerNode;

    /**
     * the container for this controller
     */
    private View mXEditContainer;

    /**
     * the clickable button layout of the xEdit
     */
    private final LinearLayout mXEdit;

    private final ImageView mButtonImage;

    /**
     * view for text view which nests the xEdit value
     */
    private TextView mXEditValue;

    /**
     * view for text view which nests the xEdit comment
     */
    private TextView mXEditComment;

    /**
     * @attribute SHIFT
     * Converts the typed text to upper or lower case
     **/
    private final TextWatcherShift mTextWatcherShift;

    /**
     * Limits the length of the input to MAX_LENGTH
     */
    private final InputFilterLength mInputFilterLength;

    /**
     * Automatically jump to the next field when maximum input has been typed
     */
    private final TextWatcherAutoNext mTextWatcherAutoNext;

    /**
     * Button press flag
     */
    private boolean mButtonPressed;

    /**
     * Controller for XEdit widget
     * @param valueContainerNode DVM ValueContainer node
     * @param valueNode DVM Value node
     * @param xEditNode DVM XEdit widget
     */
    public XEditController(XEditNode xEditNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
        // Builds the XEdit view, attaches it to the parent view and starts listening for node
        // changes.
        super(xEditNode);
        Log.v("public XEditController(xeditNode='", xEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

        this.mXEditNode = xEditNode;
        this.mValueNode = valueNode;
        this.mContainerNode = valueContainerNode;

        final LayoutInflater inflater = xEditNode.getApplication().getActivity().getLayoutInflater();
        // The view is inflated with no root, so it is attached only later, by addViewToParent.
        this.mXEditContainer = inflater.inflate(R.layout.gma_widget_x_edit, null);
        this.mXEdit = (LinearLayout) this.mXEditContainer.findViewById(R.id.xEdit);
        this.mButtonImage = (ImageView) this.mXEditContainer.findViewById(R.id.xEditButtonImage);
        final ImageView buttonActionImageIndicator = (ImageView) this.mXEditContainer.findViewById(R.id.xEditButtonActionImageIndicator);
        this.mXEditValue = (TextView) this.mXEditContainer.findViewById(R.id.xEditValue);
        this.mXEditComment = (TextView) this.mXEditContainer.findViewById(R.id.xEditComment);

        // The font pitch is taken from the nearest ancestor that sets it. When no ancestor sets
        // it, the typeface is left as the layout defines it.
        final AbstractNode parentNode = this.mXEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
        if (parentNode != null) {
            if (AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
                applyTypeface(this.mXEditValue, Typeface.MONOSPACE);
            }
            else {
                applyTypeface(this.mXEditValue, Typeface.DEFAULT);
            }
        }

        this.mTextWatcherShift = new TextWatcherShift();
        this.mInputFilterLength = new InputFilterLength();
        this.mTextWatcherAutoNext = new TextWatcherAutoNext(this.mXEditNode);

        // A fresh id keeps this button distinct from the other controllers' views that were
        // inflated from the same layout.
        this.mXEdit.setId(getNextViewId());

        this.mXEdit.setAlpha(1.0f);

        this.mXEditValue.setFilters(new InputFilter[] { this.mInputFilterLength });

        // TYPE_NULL means no soft keyboard is offered and the view is not edited by typing. Later
        // VAR_TYPE and KEYBOARD_HINT changes only adjust the raw type on top of this.
        this.mXEditValue.setInputType(InputType.TYPE_NULL);

        // The button starts out disabled and at half opacity. It is enabled only by ACTION_ACTIVE
        // or, for interrupt, by the runtime status.
        setButtonEnabled(false);

        this.mXEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.v("public void onClick(v='", v, "')");

                // A click fires the action only while it is active, even if the button view
                // happens to be enabled.
                if (XEditController.this.mXEditNode.isActionActive()) {
                    new ActionEvent(XEditController.this.mXEditNode).fire();
                }
            }
        });

        buttonActionImageIndicator.setImageDrawable(new GeneroIconicsDrawable(getActivity()).icon(MaterialDesignIconic.Icon.gmi_arrow_right).color(Color.GRAY));

        // Listeners are registered on the parent node, where the value container attributes
        // arrive.
        registerListeners(this.mXEditNode.getParent(), this.mXEditContainer);

        addViewToParent(this.mXEditNode, this, this.mXEditContainer);

        // This runs last, so that the value view already exists and has its length filter when the
        // text watcher is attached.
        registerDialogTouchedListener();
    }

    /**
     * The look of a XEdit is influenced by some extra width and height.
     * So we must consider it.
     * @return extra width
     */
    @Override
    public int getGridExtraWidth() {
        // The button image width is 0 until it has been laid out, so before layout the extra width
        // is only the padding.
        return this.mXEdit.getPaddingLeft() + this.mXEdit.getPaddingRight() + this.mButtonImage.getWidth();
    }

    /**
     * The look of a XEdit is influenced by some extra width and height.
     * So we must consider it.
     * @return extra height
     */
    @Override
    public int getGridExtraHeight() {
        // Only padding counts here, because the button image sits beside the value and not above
        // or below it.
        return this.mXEdit.getPaddingTop() + this.mXEdit.getPaddingBottom();
    }

    /**
     * Method triggered when styles have changed and will apply styles to the widget
     * @param stylePseudoSelectors the DVM stylePseudoSelectors that were changed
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
                    // Background styles go to the whole container, while the text styles below go
                    // only to the value view.
                    StyleHelper.applyBackgroundColor(XEditController.this.mXEditContainer, colorId, from);
                }
                else {
                    StyleHelper.restoreBackgroundColor(XEditController.this.mXEditContainer, from);
                }
            }
        }, this.mXEditNode, this.mXEditContainer, StylesManager.Style.BACKGROUND);

        getStylesManager().apply(new OnStyleChangedListener() {

            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(XEditController.this.mXEditValue, colorId, from);
                }
                else {
                    StyleHelper.restoreTextColor(XEditController.this.mXEditValue, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(XEditController.this.mXEditValue, typeFace);
                }
                else {
                    StyleHelper.restoreTextTypeface(XEditController.this.mXEditValue);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(XEditController.this.mXEditValue, fontSize);
                }
                else {
                    StyleHelper.restoreTextFontSize(XEditController.this.mXEditValue);
                }
            }
        }, this.mXEditNode, this.mXEditValue, StylesManager.Style.TEXT);
    }

    /**
     * Returns the main view of the controller.
     * @return the view
     */
    @Override
    public View getView() {
        return this.mXEditContainer;
    }

    /**
     * Returns the internal view of the xedit matching the sub id reference
     * @return the button, the value field, or the main view
     */
    @Override
    public View getView(final String subIdRef, final String subPart) {
        // Any other sub id, unknown ones included, falls back to the container view.
        if (subIdRef.equals("XEdit_BUTTON")) {
            return this.mXEdit;
        }
        else if (subIdRef.equals("XEdit_FIELD")) {
            return this.mXEditValue;
        }
        return getView();
    }

    /**
     * apply the changed attribute to the view
     * @param node dvm node listened
     * @param attributeType the attribute that changed
     */
    @Override
    public void onSetAttribute(final IAttributeNode node, final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
            case ACTION_ACTIVE:
                // Enable or disable the button accordingly
                setButtonEnabled(this.mXEditNode.isActionActive());
                break;

            case VAR_TYPE:
            case KEYBOARD_HINT: {
                final int newInputType = translateInputTypeFromKeyboardHintAndVarType(
                        this.mContainerNode.getAuiVarType(), this.mXEditNode.getAuiKeyboardHint());

                final boolean inputIsNumeric = isInputNumeric(this.mContainerNode.getAuiVarType(),
                        this.mXEditNode.getAuiKeyboardHint());

                // The password variation bits are read relative to the input class, so a numeric
                // input has to take the number variation. The text variation would mean something
                // else there.
                final int numericPasswordFlag = (inputIsNumeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD);

                int flags = newInputType;
                if (this.mXEditNode.isAuiIsPassword()) {
                    flags |= numericPasswordFlag;
                }

                // setRawInputType changes only the content type integer, so the key listener from
                // the TYPE_NULL set in the constructor stays in place. The IS_PASSWORD case uses
                // setInputType instead, which also resets that state.
                this.mXEditValue.setRawInputType(flags);

                break;
            }

            case IS_PASSWORD: {
                final int newInputType = translateInputTypeFromKeyboardHintAndVarType(
                        this.mContainerNode.getAuiVarType(), this.mXEditNode.getAuiKeyboardHint());

                final boolean inputIsNumeric = isInputNumeric(this.mContainerNode.getAuiVarType(),
                        this.mXEditNode.getAuiKeyboardHint());

                final int numericPasswordFlag = (inputIsNumeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD);

                if (this.mXEditNode.isAuiIsPassword()) {
                    this.mXEditValue.setInputType(newInputType | numericPasswordFlag);
                }
                else {
                    // Clearing both password variations works whatever the input class is, because
                    // they are separate bits. For example, 0x81 (text class 0x01 with text
                    // password 0x80) becomes 0x01, and 0x12 (number class 0x02 with number
                    // password 0x10) becomes 0x02.
                    this.mXEditValue.setInputType(this.mXEditValue.getInputType() & ~InputType.TYPE_NUMBER_VARIATION_PASSWORD
                            & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                break;
            }

            case FONT_PITCH:
                final AbstractNode.FontPitch fp = this.mXEditNode.getAuiFontPitch();
                if (fp == AbstractNode.FontPitch.FIXED) {
                    applyTypeface(this.mXEditValue, Typeface.MONOSPACE);
                }
                else {
                    applyTypeface(this.mXEditValue, Typeface.DEFAULT);
                }
                break;

                // @attribute UNDERLINE
                // sets Underline mode
                case UNDERLINE:
                    if (node.isAuiUnderline()) {
                        this.mXEditValue.setPaintFlags(this.mXEditValue.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    }
                    else {
                        this.mXEditValue.setPaintFlags(this.mXEditValue.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                    }

                    break;

                    // @attribute SHIFT
                    // Define the input action for all characters typed to uppercase, lowercase, or to instruct the program not to touch the values.
                    // This is accomplished by adding a textWatcherShift to the view and applying the modification to the view via TextWatcherShift.setInputType()
                case SHIFT:
                    switch (this.mXEditNode.getAuiShift()) {
                        case UP:
                            this.mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                            break;
                        case DOWN:
                            this.mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                            break;
                        default:
                            this.mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
                            break;
                    }
                    this.mXEditValue.addTextChangedListener(this.mTextWatcherShift);
                    this.mTextWatcherShift.setInputType(this.mXEditValue, this.mXEditNode.getAuiShift());
                    break;

                    // @attribute DIALOG_TYPE
                    // enables the view only when the container is editable
                case DIALOG_TYPE:
                    // The view is enabled only while the container node is editable.
                    this.getView().setEnabled(this.isEditable(this.mContainerNode));
                    break;

                    // @attribute COMMENT
                    // sets comment string in the xedit view
                case COMMENT:
                    // An empty comment is set to GONE so that it takes up no room under the value.
                    this.mXEditComment.setVisibility(this.mXEditNode.getAuiComment().isEmpty() ? View.GONE : View.VISIBLE);
                    this.mXEditComment.setText(this.mXEditNode.getAuiComment());
                    break;

                    // @attribute HIDDEN
                    // sets visibility of the whole xedit container
                case HIDDEN:
                    // Any hidden state other than VISIBLE collapses the container with GONE, so it
                    // takes no space in the layout.
                    if (this.mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
                        this.mXEditContainer.setVisibility(View.GONE);
                    }
                    else {
                        this.mXEditContainer.setVisibility(View.VISIBLE);
                    }

                    break;

                    // @attribute TEXT
                    // sets the hint of the xedit value
                case TEXT:
                    this.mXEditValue.setHint(this.mXEditNode.getAuiText());
                    break;

                    // @attribute BOLD
                    // Bold text
                case BOLD:
                    applyTypefaceStyle(this.mXEditValue, Typeface.BOLD, this.mXEditNode.isAuiBold());
                    break;

                    // @attribute MAX_LENGTH
                    // Define max length of field and limit user entry up to this length
                case MAX_LENGTH:
                    final int maxLength = this.mXEditNode.getAuiMaxLength();
                    // Zero or a negative length disables the filter.
                    if (maxLength > 0) {
                        this.mInputFilterLength.setMax(maxLength);
                        this.mInputFilterLength.setEnabled(true);
                    } else {
                        this.mInputFilterLength.setEnabled(false);
                    }
                    break;

                    // @attribute NUM_ALIGN
                    // @action JUSTIFY
                    // Use the justify attribute when set, otherwise align numeric values to the end
                case NUM_ALIGN:
                case JUSTIFY:
                    // JUSTIFY takes precedence over NUM_ALIGN. A justify value other than CENTER
                    // or RIGHT, and the case with neither attribute, both fall back to START.
                    int alignment = Gravity.START;

                    if (this.mXEditNode.hasAuiJustify()) {
                        final AbstractNode.TextJustify justify = this.mXEditNode.getAuiJustify();
                        switch (justify) {
                            case CENTER:
                                alignment = Gravity.CENTER_HORIZONTAL;
                                break;

                            case RIGHT:
                                alignment = Gravity.END;
                                break;

                            default:
                                break;
                        }
                    }
                    else if (this.mContainerNode.hasAuiNumAlign() && this.mContainerNode.isAuiNumAlign()) {
                        alignment = Gravity.END;
                    }

                    this.mXEditValue.setGravity(alignment);
                    break;

                    // @attribute VALUE
                    // sets the displayed value, applying the shift
                case VALUE: {
                    // The same shift as the text watcher is applied here, so a value that comes
                    // from the node is shown in the same case as typed text. The default locale is
                    // used for the case mapping.
                    final boolean doUpShift = this.mXEditNode.getAuiShift() == AbstractNode.Shift.UP;
                    final boolean doDownShift = this.mXEditNode.getAuiShift() == AbstractNode.Shift.DOWN;
                    String text = this.mValueNode.getAuiValue();
                    if (doUpShift) {
                        text = text.toUpperCase(Locale.getDefault());
                    }
                    else if (doDownShift) {
                        text = text.toLowerCase(Locale.getDefault());
                    }
                    this.mXEditValue.setText(text);
                    break;
                }

                // @attribute COLOR
                // @action REVERSE
                // when sets only foreground, we apply the color to the editable text
                // when sets reverse we invert background and foreground colour on the editable text
                case COLOR:
                case REVERSE:
                    // Without reverse, the color goes to the text and the background is restored.
                    // With reverse, the color goes to the container background and the text color
                    // is restored, so only one of the two ever carries the attribute color.
                    if (!node.isAuiReverse()) {
                        StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                        StyleHelper.applyTextColor(this.mXEditValue, node.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    }
                    else {
                        StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                        StyleHelper.restoreTextColor(this.mXEditValue, StyleHelper.From.ATTRIBUTE);
                    }
                    break;

                    case ACTION_IMAGE:
                        // An empty action image asks for nothing, and the current button image
                        // stays as it is.
                        if (!this.mXEditNode.getAuiActionImage().isEmpty()) {
                            this.mXEditNode.getApplication().getDvmInputHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    // This is read inside the posted runnable rather than at once,
                                    // so the button image can be measured first. The image is
                                    // requested as a square whose side is the button height.
                                    final int imageSize = XEditController.this.mButtonImage.getHeight();
                                    XEditController.this.mXEditNode.getApplication().getDrawableFactory().build(XEditController.this, XEditController.this.mXEditNode)
                                    .setUri(UriHelper.parseAndCleanUri(XEditController.this.mXEditNode.getAuiActionImage())).setWidth(imageSize).setHeight(imageSize).fire();
                                }
                            });
                        }
                        break;

                    case NO_ENTRY:
                        // The activated state is used to mark a no-entry field.
                        this.mXEditValue.setActivated(this.mContainerNode.isAuiNoEntry());
                        break;

                    case AUTO_NEXT:
                        this.mXEditValue.removeTextChangedListener(this.mTextWatcherAutoNext);
                        this.mXEditValue.addTextChangedListener(this.mTextWatcherAutoNext);
                        break;

                    case SCROLL:
                        // SCROLL turns the length limit off, but a later MAX_LENGTH with a
                        // positive value turns it back on. Whichever of the two is applied last
                        // decides.
                        this.mInputFilterLength.setEnabled(!this.mXEditNode.isAuiScroll());
                        break;

                    default:
                        break;
        }
    }

    /**
     * Method called when remove tree item has been received
     * It provides the method to remove the view from its parent.
     */
    @Override
    public void onRemoved() {
        Log.v("public void onRemoved()");
        removeViewFromParent(this.mXEditNode, this.mXEditContainer);
    }

    /**
     * check if the cursor position has changed or not and add the cursor attribute if modified
     * @param configureEvent event that contains attributes to send to the server
     */
    @Override
    final protected void addCursorsChangeIfModified(final ConfigureEvent configureEvent) {
        Log.v("protected void addCursorsChangeIfModified(configureEvent='", configureEvent, "')");

        final int selectionStart = this.mXEditValue.getSelectionStart();
        final int selectionEnd = this.mXEditValue.getSelectionEnd();

        // CURSOR and CURSOR2 are added only when they differ from the node, so an unchanged
        // selection adds nothing to the event.
        if (selectionStart != this.mContainerNode.getAuiCursor()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR, Integer.toString(selectionStart));
        }

        if (selectionEnd != this.mContainerNode.getAuiCursor2()) {
            configureEvent.add(AbstractNode.AttributeType.CURSOR2, Integer.toString(selectionEnd));
        }
    }

    /**
     * @return node value
     */
    @Override
    final protected String getNodeValue() {
        return this.mValueNode.getAuiValue();
    }

    /**
     * @return value node
     */
    @Override
    final protected IValueNode getValueNode() {
        return this.mValueNode;
    }

    /**
     * @return widget value
     */
    @Override
    final protected String getWidgetValue() {
        // getText may return null
        final CharSequence text = this.mXEditValue.getText();
        String value;

        if (text != null) {
            value = text.toString();
        }
        else {
            value = "";
        }

        return value;
    }

    /**
     * fire the dialog touched action when the widget value changes
     */
    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        this.mXEditValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");

                // The dialog-touched node is looked up on every change, so it can be added or
                // removed while the widget exists.
                final ActionNode dialogTouchedNode = getDialogTouchedNode(XEditController.this.mXEditNode);

                // This watcher also runs when the value is set by the VALUE case. The
                // hasWidgetValueChanged check is what decides whether DIALOG_TOUCHED is sent at
                // all.
                if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                    // If a DIALOG_TOUCHED is to be fired,
                    // then we need to ensure the value and cursor values are up to date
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

    /**
     * @param node widget node
     */
    @Override
    public Runnable setFocus(final AbstractNode node) {
        Log.v("public void setFocus(node='", node, "')");
        return super.setFocus(this.mXEditValue, node);
    }

    /**
     * create/update the button pixmap
     * @param drawable the pixel map
     */
    @Override
    public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
        Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

        // A null drawable leaves the button image untouched, including its visibility.
        if (drawable != null) {
            this.mButtonImage.setVisibility(View.VISIBLE);
            this.mButtonImage.setImageDrawable(drawable);
            this.mButtonImage.requestLayout();
        }
    }

    /**
     * Calculate the position of the char that was touched in the XEdit
     *
     *
     * @param node node which send the order
     * @param motionEvent motion event
     * @param view view which send the order
     */
    @Override
    final protected void sendFocusRequest(final AbstractNode node, final MotionEvent motionEvent, final View view) {
        Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", motionEvent, "', view='", view, "')");

        if (motionEvent == null) {
            // With no motion event there is no touch point, so the focus request puts the cursor
            // at position 0.
            sendFocusRequest(node, 0);
        }
        else {
            final Layout layout = this.mXEditValue.getLayout();
            final float x = motionEvent.getX() + this.mXEditValue.getScrollX();
            final int charIndex = layout.getOffsetForHorizontal(0, x);

            // The offset is clamped so that a negative index is never sent as the cursor position.
            sendFocusRequest(node, Math.max(charIndex, 0));
        }
    }

    /**
     * Launch the button action
     */
    @Override
    public void onFocusedChangedByMotionEvent(final boolean hasFocus) {
        Log.v("public void onFocusedChangedByMotionEvent(polarity='", hasFocus, "')");
        super.onFocusedChangedByMotionEvent(hasFocus);
        if (hasFocus) {
            // The flag is cleared on every focus gain, so one button press fires the action at
            // most once.
            if (this.mButtonPressed && this.mXEditNode.isActionActive()) {
                new ActionEvent(this.mXEditNode).fire();
            }

            this.mButtonPressed = false;
        }
    }

    /**
     * Change the xEdit button state when the runtime status changes
     * @param status the new status
     */
    @Override
    public void onRuntimeStatusUpdated(final AbstractNode.RuntimeStatus status) {
        Log.v("public void onRuntimeStatusChanged(status='", status, "')");
        // Only the interrupt action follows the runtime status, and its button is enabled just
        // while the runtime is PROCESSING. Every other action button is driven by ACTION_ACTIVE.
        if (this.mXEditNode.getActionName().equals("interrupt")) {
            setButtonEnabled(status == AbstractNode.RuntimeStatus.PROCESSING);
        }
    }

    /**
     * Enables or disables the button and shows the disabled state at half opacity.
     */
    private void setButtonEnabled(final boolean value) {
        Log.v("private void setButtonEnabled(enabled='", value, "')");
        this.mXEdit.setEnabled(value);
        this.mXEdit.setAlpha(value ? 1f : 0.5f);
    }
}
