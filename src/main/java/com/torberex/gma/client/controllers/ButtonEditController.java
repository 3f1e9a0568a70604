/*
 * Drives an Android composite widget that puts a single-line text field beside an image button,
 * bound to a ButtonEditNode plus the node holding its value and the container node holding dialog
 * type, variable type and cursors. The constructor inflates the layout, prepares the field,
 * default arrow icon, length filter and text watchers, and attaches the view to its parent. After
 * that, onSetAttribute reacts to each attribute change from the node model by updating input type,
 * cursor, styling, text, hint and image. In the other direction, typing triggers a dialog-touched
 * action through a text watcher, and the button fires an ActionEvent. getValueToSend converts
 * decimal separators between the device locale and the user interface's configured separator.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ButtonEditNode;
import com.torberex.gma.client.model.CompleterNode;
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
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.UriHelper;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;

import java.text.DecimalFormatSymbols;

/**
 * Acts as a drawable requester, so images loaded by the DrawableFactory come back through
 * onDrawableRetrieved. Also exposes its field to completers and decoration through the interfaces
 * it implements.
 */
public class ButtonEditController extends AbstractFocusableController
      implements IDrawableRequester, ICompletableController, IDecorationController {

   /**
    * The image button, which starts disabled and dimmed until ACTION_ACTIVE or a runtime status
    * update changes it.
    */
   private ImageView mButton;
   /**
    * Set from outside through setButtonPressed, and read and cleared in
    * onFocusedChangedByMotionEvent, so one press fires at most one action after a focus change.
    */
   private boolean mButtonPressed;
   private ButtonEditNode mButtonEditNode;
   private LinearLayout mButtonEdit;
   private FEditText mEdit;
   /**
    * The only InputFilter installed on mEdit. MAX_LENGTH and SCROLL both toggle it, so whichever
    * of the two attributes is handled last decides whether the limit applies.
    */
   private final InputFilterLength mInputFilterLength;
   /**
    * Supplies the model's text. It is read when VALUE is applied and compared with the outgoing
    * value in getValueToSend.
    */
   private IValueNode mValueNode;
   /**
    * Supplies variable type, dialog type, cursors, hidden state, active state and a fallback
    * accessibility name.
    */
   private IValueContainerNode mContainerNode;
   /**
    * The three watchers are created once and only attached when the SHIFT, PICTURE or AUTO_NEXT
    * attributes arrive.
    */
   private final TextWatcherAutoNext mTextWatcherAutoNext;
   private final TextWatcherShift mTextWatcherShift;
   private final TextWatcherPicture mTextWatcherPicture;

   /**
    * Stores the nodes first, because the listeners and watchers built afterwards read them. The
    * field and button both start disabled until the ACTIVE, NOT_EDITABLE or ACTION_ACTIVE
    * attributes enable them.
    */
   public ButtonEditController(ButtonEditNode buttonEditNode,
                               IValueContainerNode valueContainerNode, IValueNode valueNode) {
      super(buttonEditNode);
      Log.v("public ButtonEditController(buttonEditNode='", buttonEditNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");

      mButtonEditNode = buttonEditNode;
      mValueNode = valueNode;
      mContainerNode = valueContainerNode;

      final LayoutInflater inflater = buttonEditNode.getApplication().getActivity().getLayoutInflater();
      // Inflates with a null root, so the layout is not attached here; addViewToParent at the end
      // of the constructor inserts it into the parent.
      mButtonEdit = (LinearLayout) inflater.inflate(R.layout.gma_widget_button_edit, null);
      mButton = (ImageView) mButtonEdit.findViewById(R.id.buttonEditButton);
      mEdit = (FEditText) mButtonEdit.findViewById(R.id.buttonEditEdit);
      // Replaces the layout's fixed id with one from getNextViewId, so several instances of this
      // widget do not share an id.
      mEdit.setId(getNextViewId());
      mEdit.setSingleLine(true);
      mEdit.setEllipsize(TextUtils.TruncateAt.END);
      mEdit.setLines(1);
      mEdit.setAbstractController(this);
      mEdit.setEnabled(false);
      mButton.setImageDrawable(new GeneroIconicsDrawable(getActivity())
                                     .icon(MaterialDesignIconic.Icon.gmi_arrow_right)
                                     .color(Color.GRAY));
      mButton.setContentDescription("Default Image");

      // Takes the initial pitch from the nearest ancestor that sets FONT_PITCH. If no ancestor
      // sets it, the typeface is left as inflated. The FONT_PITCH attribute case later uses the
      // node's own value.
      AbstractNode parentNode = mButtonEditNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
      if (parentNode != null) {
         AbstractNode.FontPitch fontPitch = AbstractNode.FontPitch.fromDvmName(parentNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));
         if (fontPitch == AbstractNode.FontPitch.FIXED) {
            applyTypeface(mEdit, Typeface.MONOSPACE);
         } else {
            applyTypeface(mEdit, Typeface.DEFAULT);
         }
      }

      mTextWatcherShift = new TextWatcherShift();
      mInputFilterLength = new InputFilterLength(mEdit);
      mTextWatcherPicture = new TextWatcherPicture(mEdit);
      mTextWatcherAutoNext = new TextWatcherAutoNext(mButtonEditNode);

      // setFilters replaces the whole filter array, so the length filter is the only filter on the
      // field.
      mEdit.setFilters(new InputFilter[]{mInputFilterLength});

      mButton.setId(getNextViewId());
      mButton.setEnabled(false);
      // The int overload of ImageView.setAlpha takes 0–255, so 100 is the same dimmed level that
      // setButtonEnabled uses for a disabled button.
      mButton.setAlpha(100);
      // A click fires the node's action only while the action is active. The button's enabled
      // state is handled separately.
      mButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            Log.v("public void onClick(v='", v, "')");

            if (mButtonEditNode.isActionActive()) {
               ActionEvent buttonEditActionEvent = new ActionEvent(mButtonEditNode);
               buttonEditActionEvent.fire();
            }
         }
      });
      // Both the field and the button are wired to the parent's listeners.
      registerListeners(mButtonEditNode.getParent(), mEdit);
      registerListeners(mButtonEditNode.getParent(), mButton);

      addViewToParent(mButtonEditNode, this, mButtonEdit);
      // Installs the watcher that reports user edits as dialog-touched events.
      registerDialogTouchedListener();

   }

   @Override
   public int getGridExtraWidth() {
      // Before the first layout pass the button's width is 0, so the result is then only the
      // field's horizontal padding.
      return mEdit.getPaddingLeft() + mEdit.getPaddingRight() + mButton.getWidth();
   }

   @Override
   public int getGridExtraHeight() {
      return mEdit.getPaddingTop() + mEdit.getPaddingBottom();
   }

   @Override
   public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
      Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

      super.onUpdateStyles(stylePseudoSelectors);
      getStylesManager().apply(new OnStyleChangedListener() {
         @Override
         public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
            Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

            if (status == StylesManager.Status.OK) {
               StyleHelper.applyBackgroundColor(mButtonEdit, colorId, from);
            } else {
               StyleHelper.restoreBackgroundColor(mButtonEdit, from);
            }
         }
      }, mButtonEditNode, mButtonEdit, StylesManager.Style.BACKGROUND);

      getStylesManager().apply(new OnStyleChangedListener() {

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
      }, mButtonEditNode, mEdit, StylesManager.Style.TEXT);
   }

   @Override
   public FEditText getEdit() {
      return mEdit;
   }

   @Override
   public CompleterController getCompleterController() {
      // Returns the controller of the first CompleterNode child, or null when the node has no
      // completer child.
      if (mButtonEditNode.getChildren(CompleterNode.class).iterator().hasNext()) {
         CompleterNode compNode = mButtonEditNode.getChildren(CompleterNode.class).iterator().next();
         return compNode.getController();
      } else {
         return null;
      }
   }

   @Override
   public LinearLayout getView() {
      return mButtonEdit;
   }

   @Override
   public View getView(String subIdRef, String subPart) {
      if (subIdRef.equals("ButtonEdit_BUTTON")) {
         return mButton;
      } else if (subIdRef.equals("ButtonEdit_FIELD")) {
         return mEdit;
      } else {
         return getView();
      }
   }

   @Override
   public void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
      Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

      switch (attributeType) {
         case ACTION_ACTIVE: {
            // The button is enabled only when the container is active and the action is active.
            // setButtonEnabled also updates its alpha.
            setButtonEnabled(mContainerNode.isAuiActive() && mButtonEditNode.isActionActive());
            break;
         }

         case NAME: {
            // The node's own name is preferred, with the container's name as fallback. For
            // example, a name of "city" gives the field "city" and the layout "LAYOUT_city".
            mEdit.setContentDescription(mButtonEditNode.hasAuiName() ?
                                        mButtonEditNode.getAuiName() : mContainerNode.getAuiName());

            mButtonEdit.setContentDescription("LAYOUT_"
                                              + (mButtonEditNode.hasAuiName() ?
                                                 mButtonEditNode.getAuiName() : mContainerNode.getAuiName()));
            break;
         }

         case KEYBOARD_HINT:
         case VAR_TYPE: {
            // Rebuilds the input type from the variable type and keyboard hint. For passwords it
            // adds the numeric or the text password variation, depending on whether input is
            // numeric. setRawInputType changes only the content type integer, without resetting
            // the field's other state.
            int inputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(),
                                                                         mButtonEditNode.getAuiKeyboardHint());

            boolean isNumericPassword = isInputNumeric(mContainerNode.getAuiVarType(),
                                                       mButtonEditNode.getAuiKeyboardHint());
            int passwordType = isNumericPassword ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                                 : InputType.TYPE_TEXT_VARIATION_PASSWORD;

            if (mButtonEditNode.isAuiIsPassword()) {
               inputType = inputType | passwordType;
            }
            mEdit.setRawInputType(inputType);

            break;
         }

         // Uses setInputType, which also updates how the text is shown, so password masking takes
         // effect. When password is turned off, both password variation bits are cleared from the
         // current type.
         case IS_PASSWORD: {
            int inputType = translateInputTypeFromKeyboardHintAndVarType(mContainerNode.getAuiVarType(),
                                                                         mButtonEditNode.getAuiKeyboardHint());

            boolean isNumericPassword = isInputNumeric(mContainerNode.getAuiVarType(),
                                                       mButtonEditNode.getAuiKeyboardHint());
            int passwordType = isNumericPassword ? InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                                 : InputType.TYPE_TEXT_VARIATION_PASSWORD;

            if (mButtonEditNode.isAuiIsPassword()) {
               mEdit.setInputType(inputType | passwordType);
            } else {
               mEdit.setInputType(mEdit.getInputType()
                                  & ~InputType.TYPE_NUMBER_VARIATION_PASSWORD
                                  & ~InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            break;
         }

         // If the container is editable, the field follows NOT_EDITABLE and the button follows the
         // action state, leaving its alpha as it is. The placeholder is preferred as hint, then
         // the comment; if both are empty the hint stays unchanged. Otherwise the field and button
         // are disabled, the cursor is reset and the hint is cleared.
         case ACTIVE: {
            if (isEditable(mContainerNode)) {
               mEdit.setEnabled(!mButtonEditNode.isAuiNotEditable());
               if (mButtonEditNode.isAuiNotEditable()) {
                  resetCursor(mEdit);
               } else {
                  handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
               }
               mButton.setEnabled(mButtonEditNode.isAuiActionActive());
               String placeHolderText = mButtonEditNode.getAuiPlaceHolder();
               String commentText = mButtonEditNode.getAuiComment();
               if ((placeHolderText != null) && !placeHolderText.isEmpty()) {
                  mEdit.setHint(placeHolderText);
               } else if ((commentText != null) && !commentText.isEmpty()) {
                  mEdit.setHint(commentText);
               }
            } else {
               mEdit.setEnabled(false);
               resetCursor(mEdit);
               mButton.setEnabled(false);
               mEdit.setHint("");
            }
            break;
         }

         case NOT_EDITABLE: {
            // A non-editable field loses its cursor. An editable one gets the container's cursor
            // range back.
            mEdit.setEnabled(!mButtonEditNode.isAuiNotEditable());
            if (mButtonEditNode.isAuiNotEditable()) {
               resetCursor(mEdit);
            } else {
               handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            }
            break;
         }

         case FONT_PITCH: {
            // Uses the node's own pitch. FIXED gives a monospace font and every other value gives
            // the default font.
            AbstractNode.FontPitch fontPitch = mButtonEditNode.getAuiFontPitch();
            if (fontPitch == AbstractNode.FontPitch.FIXED) {
               applyTypeface(mEdit, Typeface.MONOSPACE);
            } else {
               applyTypeface(mEdit, Typeface.DEFAULT);
            }

            break;
         }
         case UNDERLINE: {
            // Reads the underline flag from the node passed in, not from mButtonEditNode, and
            // toggles only the underline paint bit.
            if (node.isAuiUnderline()) {
               mEdit.setPaintFlags(mEdit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
               mEdit.setPaintFlags(mEdit.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
            break;
         }

         case SHIFT: {
            // UP and DOWN map directly, and any other shift value means no case conversion.
            switch (mButtonEditNode.getAuiShift()) {
               case UP: {
                  mTextWatcherShift.setShift(TextWatcherShift.Shift.UP);
                  break;
               }
               case DOWN: {
                  mTextWatcherShift.setShift(TextWatcherShift.Shift.DOWN);
                  break;
               }
               default: {
                  mTextWatcherShift.setShift(TextWatcherShift.Shift.NONE);
               }
            }

            mEdit.addTextWatcher(mTextWatcherShift);
            // The watcher also adjusts the field's input type for the shift mode.
            mTextWatcherShift.setInputType(mEdit, mButtonEditNode.getAuiShift());
            break;
         }

         case DIALOG_TYPE: {
            // Re-applies VALUE because separator conversion depends on whether the dialog type is
            // INPUT. The cursor is then reset or restored to match editability.
            mButtonEdit.setEnabled(isEditable(mContainerNode));
            onSetAttribute(AbstractNode.AttributeType.VALUE);
            if (!isEditable(mContainerNode)) {
               resetCursor(mEdit);
            } else {
               handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            }
            break;
         }

         case CURSOR:
         case CURSOR2: {
            // Cursor changes are ignored while the field is not editable.
            if (!mButtonEditNode.isAuiNotEditable()) {
               final int startPosition = mContainerNode.getAuiCursor();
               final int endPosition = mContainerNode.getAuiCursor2();
               handleCursor(mEdit, startPosition, endPosition);
            }
            break;
         }

         case HIDDEN: {
            // Any visibility other than VISIBLE uses GONE, so the widget takes no layout space.
            if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE) {
               mButtonEdit.setVisibility(View.GONE);
            } else {
               mButtonEdit.setVisibility(View.VISIBLE);
            }
            break;
         }

         case TEXT: {
            // Uses the text attribute as hint, replacing any placeholder or comment hint set by
            // ACTIVE.
            mEdit.setHint(mButtonEditNode.getAuiText());
            break;
         }

         case BOLD: {
            applyTypefaceStyle(mEdit, Typeface.BOLD, mButtonEditNode.isAuiBold());
            break;
         }

         case MAX_LENGTH: {
            final int maxLength = mButtonEditNode.getAuiMaxLength();
            // A maximum of zero or less disables the filter.
            if (maxLength > 0) {
               mInputFilterLength.setMax(maxLength);
               mInputFilterLength.setEnabled(true);
            } else {
               mInputFilterLength.setEnabled(false);
            }
            break;
         }

         case NUM_ALIGN:
         case JUSTIFY: {
            // Justify takes priority over NUM_ALIGN: RIGHT gives END, CENTER gives
            // CENTER_HORIZONTAL, and anything else gives START. Without justify, a container with
            // numeric alignment set to true right-aligns; otherwise the text starts at START.
            int gravity = Gravity.START;
            if (mButtonEditNode.hasAuiJustify()) {
               AbstractNode.TextJustify textJustify = mButtonEditNode.getAuiJustify();
               switch (textJustify) {
                  case RIGHT: {
                     gravity = Gravity.END;
                     break;
                  }
                  case CENTER: {
                     gravity = Gravity.CENTER_HORIZONTAL;
                     break;
                  }
                  default:
               }

            } else if (mContainerNode.hasAuiNumAlign() && mContainerNode.isAuiNumAlign()) {
               gravity = Gravity.END;
            }
            mEdit.setGravity(gravity);
            break;
         }

         case VALUE: {
            // The model value is shown as is, except in INPUT dialogs with numeric input. There
            // the locale's decimal separator is put in for display, for example "," in a locale
            // that writes decimals with a comma.
            String value = mValueNode.getAuiValue();
            String widgetValue = value;

            if (mContainerNode.getAuiDialogType() == AbstractNode.DialogType.INPUT) {

               boolean isInputNumeric = isInputNumeric(mContainerNode.getAuiVarType(),
                                                       mButtonEditNode.getAuiKeyboardHint());

               if (isInputNumeric) {
                  DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                  String localCharDecimalSep = String.valueOf(symbols.getDecimalSeparator());
                  widgetValue = replaceNumericSeparators(value, localCharDecimalSep, mContainerNode.getAuiVarType()
                                                                                                   .getVarType());
               }
            }

            // Uses FEditText's setter that bypasses watchers, so loading the model value into the
            // field is not taken as a user edit and does not trigger the dialog-touched watcher.
            mEdit.setTextWithoutCallingWatchers(widgetValue);

            // Setting the text resets the selection, so the container's cursor range is applied
            // again afterwards.
            handleCursor(mEdit, mContainerNode.getAuiCursor(), mContainerNode.getAuiCursor2());
            break;
         }

         case COLOR:
         case REVERSE: {
            // In normal mode the background is restored and the attribute color goes to the text.
            // In reverse mode the derived reverse color goes to the background and the text color
            // is restored.
            if (!node.isAuiReverse()) {
               StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
               StyleHelper.applyTextColor(mEdit, node.getAuiColor()
                                                     .getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
            } else {
               StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor())
                                                                 .getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
               StyleHelper.restoreTextColor(mEdit, StyleHelper.From.ATTRIBUTE);
            }
            break;
         }

         case IMAGE: {
            // An empty image name keeps the current icon. The load is posted to the DVM input
            // handler so it runs later, when the button may already have a measured height; that
            // height is used as both width and height of the requested square image.
            if (!mButtonEditNode.getAuiImage().isEmpty()) {
               mButtonEditNode.getApplication().getDvmInputHandler().post(new Runnable() {
                  @Override
                  public void run() {
                     int size = mButton.getHeight();

                     mButtonEditNode.getApplication()
                                    .getDrawableFactory()
                                    .build(ButtonEditController.this, mButtonEditNode)
                                    .setUri(UriHelper.parseAndCleanUri(mButtonEditNode.getAuiImage()))
                                    .setWidth(size)
                                    .setHeight(size)
                                    .fire();
                  }
               });
            }
            break;
         }

         case NO_ENTRY: {
            // Maps NO_ENTRY onto the field's activated state, which the widget's drawables can
            // reflect.
            mEdit.setActivated(mContainerNode.isAuiNoEntry());
            break;
         }

         case PICTURE: {
            // Turns off suggestions so the keyboard does not alter text that the picture watcher
            // formats.
            mEdit.setInputType(mEdit.getInputType()
                               | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mTextWatcherPicture.setPicture(mButtonEditNode.getAuiPicture());
            mEdit.addTextChangedListener(mTextWatcherPicture);
            break;
         }

         case AUTO_NEXT: {
            // Removing first keeps the watcher registered only once when AUTO_NEXT arrives again.
            mEdit.removeTextChangedListener(mTextWatcherAutoNext);
            mEdit.addTextChangedListener(mTextWatcherAutoNext);
            break;
         }

         case SCROLL: {
            // Scrolling fields accept text longer than the maximum, so the length filter is turned
            // off while SCROLL is set.
            mInputFilterLength.setEnabled(!mButtonEditNode.isAuiScroll());
            break;
         }

         default: {
            break;
         }
      }
   }

   @Override
   public void onRemoved() {
      Log.v("public void onRemoved()");
      // Detaches the layout from its parent view when the node is removed.
      removeViewFromParent(mButtonEditNode, mButtonEdit);
   }

   @Override
   protected final String getValueToSend() {
      String valueToSend = getWidgetValue();

      if (mContainerNode.getAuiDialogType() == AbstractNode.DialogType.INPUT) {

         boolean isInputNumeric = isInputNumeric(mContainerNode.getAuiVarType(),
                                                 mButtonEditNode.getAuiKeyboardHint());

         if (isInputNumeric) {
            UserInterfaceNode userInterfaceNode = getApplication().getUserInterfaceNode();
            valueToSend = replaceNumericSeparators(getWidgetValue(), userInterfaceNode
                                                     .getAuiDecimalSeparator(), mContainerNode
                                                     .getAuiVarType()
                                                     .getVarType());

            if (mValueNode.getAuiValue().equals(valueToSend)) {
               DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
               String localCharDecimalSep = String.valueOf(symbols.getDecimalSeparator());
               mEdit.setTextWithoutCallingWatchers(replaceNumericSeparators(getWidgetValue(), localCharDecimalSep, mContainerNode.getAuiVarType()
                                                                                                                                  .getVarType()));
            }
         }
      }

      return valueToSend;
   }

   @Override
   protected final void addCursorsChangeIfModified(ConfigureEvent event) {
      Log.v("protected void addCursorsChangeIfModified(configureEvent='", event, "')");

      final int cursor1 = mEdit.getSelectionStart();
      final int cursor2 = mEdit.getSelectionEnd();
      if (cursor1 != mContainerNode.getAuiCursor()) {
         event.add(AbstractNode.AttributeType.CURSOR, Integer.toString(cursor1));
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

   @Override
   protected final String getWidgetValue() {
      // A null Editable is reported as an empty string.
      Editable e = mEdit.getText();
      if (e != null) {
         return e.toString();
      }

      return "";
   }

   @Override
   public void registerDialogTouchedListener() {
      Log.v("public void registerDialogTouchedListener()");

      // Only onTextChanged acts; the other two callbacks just log.
      mEdit.addTextChangedListener(new TextWatcher() {

         @Override
         public void afterTextChanged(Editable s) {
            Log.v("public void afterTextChanged(s='", s, "')");
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.v("public void beforeTextChanged(s='", s, "', start='", start, "', count='", count, "', after='", after, "')");
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.v("public void onTextChanged(s='", s, "', start='", start, "', before='", before, "', count='", count, "')");
            // Fires only when the widget value differs from the model and a dialog-touched action
            // exists. The value and cursors are sent before that action's event is fired.
            ActionNode onChangeNode = getDialogTouchedNode(mButtonEditNode);

            if (ButtonEditController.this.hasWidgetValueChanged() && (onChangeNode != null)) {
               sendValueAndCursorsIfModified();
               final ActionEvent actionEvent = new ActionEvent(onChangeNode);
               actionEvent.fire();
            }
         }
      });
   }

   @Override
   public Runnable setFocus(AbstractNode node) {
      Log.v("public void setFocus(node='", node, "')");

      // Focus is always placed on the text field, never on the button.
      return super.setFocus(mEdit, node);
   }

   @Override
   public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
      Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
      // A null drawable keeps the current icon. Otherwise the description becomes the name and
      // image joined by an underscore, for example "btn_search", or just the image when there is
      // no name. requestLayout re-measures the button for the new image.
      if (drawable != null) {
         mButton.setImageDrawable(drawable);
         mButton.setContentDescription((mButtonEditNode.hasAuiName() ?
                                        mButtonEditNode.getAuiName() + "_" : "")
                                       + mButtonEditNode.getAuiImage());
         mButton.requestLayout();
      }
   }

   @Override
   protected final void sendFocusRequest(AbstractNode node, MotionEvent event, View focusView) {
      Log.v("protected void sendFocusRequest(node='", node, "', motionEvent='", event, "', view='", focusView, "')");

      if (event == null) {
         sendFocusRequest(node, 0);
      } else {
         Layout layout = mEdit.getLayout();
         float x = event.getX() + mEdit.getScrollX();

         int currentOffset = layout.getOffsetForHorizontal(0, x);
         if (currentOffset > 0) {
            sendFocusRequest(node, currentOffset);
         } else {
            sendFocusRequest(node, 0);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      Log.v("public void onSaveInstanceState(bundle='", outState, "')");

      // Saves the text and both selection ends. onRestoreInstanceState puts them back, bypassing
      // the watchers so that a restore is not reported as an edit.
      outState.putString(WIDGET_VALUE, getWidgetValue());
      outState.putInt(SELECTION_START, mEdit.getSelectionStart());
      outState.putInt(SELECTION_END, mEdit.getSelectionEnd());
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      Log.v("public void onRestoreInstanceState(bundle='", savedInstanceState, "')");

      mEdit.setTextWithoutCallingWatchers(savedInstanceState.getString(WIDGET_VALUE));
      mEdit.setSelection(savedInstanceState.getInt(SELECTION_START),
                         savedInstanceState.getInt(SELECTION_END));
   }

   public void setButtonPressed(boolean buttonPressed) {
      Log.v("public void setButtonPressed(buttonPressed='", buttonPressed, "')");

      mButtonPressed = buttonPressed;
   }

   @Override
   public void onFocusedChangedByMotionEvent(boolean focusedChanged) {
      Log.v("public void onFocusedChangedByMotionEvent(polarity='", focusedChanged, "')");

      super.onFocusedChangedByMotionEvent(focusedChanged);
      if (focusedChanged) {
         // After a focus change, a press recorded through setButtonPressed fires the button action
         // if the action is active. The flag is cleared on every focus change, whether or not an
         // action fired.
         if (mButtonPressed && mButtonEditNode.isActionActive()) {
            ActionEvent buttonEditActionEvent = new ActionEvent(mButtonEditNode);
            buttonEditActionEvent.fire();
         }
         mButtonPressed = false;
      }
   }

   @Override
   public void onRuntimeStatusUpdated(AbstractNode.RuntimeStatus status) {
      Log.v("public void onRuntimeStatusChanged(status='", status, "')");

      // Only an action named "interrupt" tracks runtime status: its button is enabled only while
      // the status is PROCESSING. Other actions are not affected.
      if (mButtonEditNode.getActionName().equals("interrupt")) {
         boolean running = (status == AbstractNode.RuntimeStatus.PROCESSING);
         setButtonEnabled(running);
      }
   }

   /**
    * Keeps the enabled state and the dimming in step. ACTION_ACTIVE handling and runtime status
    * updates use this, while the ACTIVE case sets enabled alone.
    */
   private void setButtonEnabled(boolean enabled) {
      Log.v("private void setButtonEnabled(enabled='", enabled, "')");

      mButton.setEnabled(enabled);
      mButton.setAlpha(enabled ? 255 : 100);	// 100%/39%
   }
}
