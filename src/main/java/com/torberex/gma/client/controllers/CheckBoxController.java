/*
 * Shows a check box node as an FCheckBox and keeps it in step with a separate value node. The node
 * value shows as checked only when it equals the node's checked value, and the widget reads back
 * as either the checked or the unchecked value. Attribute changes arrive through onSetAttribute.
 * User toggles go through the listener set in registerDialogTouchedListener, which sends the value
 * and may fire a dialog touched action. Editability and visibility come from the container node,
 * while text, font and justification come from the check box node.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.CheckBoxNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FCheckBox;
import com.torberex.gma.core.android.Log;

public final class CheckBoxController extends AbstractFocusableController implements IDecorationController {

  private CheckBoxNode mCheckBoxNode;
  /**
   * Holds the value the box reflects; it is read on VALUE updates and returned as the node value.
   */
  private IValueNode mValueNode;
  /**
   * Consulted for editability and the hidden state instead of the check box node.
   */
  private IValueContainerNode mContainerNode;

  private FCheckBox mCheckBox;

  public CheckBoxController(CheckBoxNode checkBoxNode, IValueContainerNode valueContainerNode, IValueNode valueNode) {
    super(checkBoxNode);
    Log.v("public CheckBoxController(checkBoxNode='", checkBoxNode, "', valueContainerNode='",
        valueContainerNode, "', valueNode='", valueNode, "')");
    this.mCheckBoxNode = checkBoxNode;
    this.mValueNode = valueNode;
    this.mContainerNode = valueContainerNode;

    mCheckBox = new FCheckBox(mCheckBoxNode.getApplication().getActivity());
    mCheckBox.setId(getNextViewId());
    mCheckBox.setFocusable(true);
    mCheckBox.setFocusableInTouchMode(true);
    // The box starts disabled; only the DIALOG_TYPE and ACTIVE cases enable it, through isEditable
    // on the container node.
    mCheckBox.setEnabled(false);

    // With no ancestor setting a font pitch, the widget keeps its own typeface; FIXED gives
    // monospace and any other pitch gives the default.
    AbstractNode fontPitchParent = mCheckBoxNode
        .getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
    if (fontPitchParent != null) {
      FontPitch fontPitch = FontPitch
          .fromDvmName(fontPitchParent.getAttribute(AttributeType.FONT_PITCH));
      if (fontPitch == FontPitch.FIXED) {
        applyTypeface(mCheckBox, Typeface.MONOSPACE);
      } else {
        applyTypeface(mCheckBox, Typeface.DEFAULT);
      }
    }

    registerListeners(mCheckBoxNode.getParent(), mCheckBox);
    registerDialogTouchedListener();

    addViewToParent(mCheckBoxNode, this, mCheckBox);
  }

  @Override
  public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    super.onUpdateStyles(stylePseudoSelectors);
    // With Style.ALL, background and text styles both land on the same check box view.
    getStylesManager().apply(
        new OnStyleChangedListener() {
          @Override
          public void onBackgroundColorChanged(Status status, int colorId, From from) {
            Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyBackgroundColor(mCheckBox, colorId, from);
            } else {
              StyleHelper.restoreBackgroundColor(mCheckBox, from);
            }
          }

          @Override
          public void onTextColorChanged(Status status, int colorId, From from) {
            Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
            if (status == Status.OK) {
              StyleHelper.applyTextColor(mCheckBox, colorId, from);
            } else {
              StyleHelper.restoreTextColor(mCheckBox, from);
            }
          }

          @Override
          public void onTextTypefaceChanged(Status status, Typeface typeFace) {
            Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyTextTypeface(mCheckBox, typeFace);
            } else {
              StyleHelper.restoreTextTypeface(mCheckBox);
            }
          }

          @Override
          public void onTextFontSizeChanged(Status status, float fontSize) {
            Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyTextFontSize(mCheckBox, fontSize);
            } else {
              StyleHelper.restoreTextFontSize(mCheckBox);
            }
          }
        }, mCheckBoxNode, mCheckBox, Style.ALL);

  }

  @Override
  public final CheckBox getView() {
    return mCheckBox;
  }

  @Override
  public final void onSetAttribute(IAttributeNode node, AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case DIALOG_TYPE:
        getView().setEnabled(isEditable(mContainerNode));
        break;
      case ACTIVE:
        // When editable, the hint prefers a non-empty placeholder over a non-empty comment; if
        // neither is set, the current hint is kept. When not editable, the hint is cleared.
        boolean isEditatbled = isEditable(mContainerNode);
        getView().setEnabled(isEditatbled);
        if (isEditatbled) {
          String placeHolder = mCheckBoxNode.getAuiPlaceHolder();
          String comment = mCheckBoxNode.getAuiComment();
          if (placeHolder != null && !placeHolder.isEmpty()) {
            mCheckBox.setHint(placeHolder);
          } else if (comment != null && !comment.isEmpty()) {
            mCheckBox.setHint(comment);
          }
        } else {
          mCheckBox.setHint("");
        }
        break;
      case COLOR:
      case REVERSE:
        // Reverse puts the reversed colour on the background and restores the text colour;
        // otherwise the background is restored and the colour goes to the text. The node argument,
        // not mCheckBoxNode, supplies the flags and the colour.
        if (node.isAuiReverse()) {
          StyleHelper.applyBackgroundColor(getView(),
              reverseBackgroundColor((AbstractNode) node, node.getAuiColor())
                  .getColorId(From.ATTRIBUTE),
              From.ATTRIBUTE);
          StyleHelper.restoreTextColor(mCheckBox, From.ATTRIBUTE);
        } else {
          StyleHelper.restoreBackgroundColor(getView(), From.ATTRIBUTE);
          StyleHelper.applyTextColor(mCheckBox, node.getAuiColor().getColorId(From.ATTRIBUTE),
              From.ATTRIBUTE);
        }
        break;
      case HIDDEN:
        // Visibility follows the container node, and any state other than VISIBLE uses GONE, so
        // the box gives up its space.
        if (mContainerNode.getAuiHidden() != Visibility.VISIBLE) {
          mCheckBox.setVisibility(View.GONE);
        } else {
          mCheckBox.setVisibility(View.VISIBLE);
        }
        break;
      case TEXT:
        mCheckBox.setText(mCheckBoxNode.getAuiText());
        break;
      case FONT_PITCH:
        FontPitch fontPitch = mCheckBoxNode.getAuiFontPitch();
        if (fontPitch == FontPitch.FIXED) {
          applyTypeface(mCheckBox, Typeface.MONOSPACE);
        } else {
          applyTypeface(mCheckBox, Typeface.DEFAULT);
        }
        break;
      case BOLD:
        applyTypefaceStyle(mCheckBox, Typeface.BOLD, mCheckBoxNode.isAuiBold());
        break;
      case UNDERLINE:
        // Only the underline bit is set or cleared; the other paint flags keep their values.
        if (node.isAuiUnderline()) {
          mCheckBox.setPaintFlags(mCheckBox.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
          mCheckBox.setPaintFlags(mCheckBox.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        break;
      case VALUE:
        // This is an exact, case-sensitive match against the checked value. Any other value,
        // including one that matches neither configured string, shows the box unchecked. The node
        // value must be non-null.
        boolean check = mValueNode.getAuiValue().equals(mCheckBoxNode.getAuiValueChecked());
        mCheckBox.setCheckedWithoutListener(check);
        break;
      case JUSTIFY:
        int gravity;
        // RIGHT maps to END and CENTER to horizontal centring; every other justify value, left
        // included, gives START.
        switch (mCheckBoxNode.getAuiJustify()) {
          case RIGHT:
            gravity = Gravity.END;
            break;
          case CENTER:
            gravity = Gravity.CENTER_HORIZONTAL;
            break;
          default:
            gravity = Gravity.START;
        }
        mCheckBox.setGravity(gravity);
        break;
      default:
        break;
    }
  }

  @Override
  public final void onRemoved() {
    Log.v("public void onRemoved()");
    removeViewFromParent(mCheckBoxNode, mCheckBox);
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
    // Only the two configured strings come back: if the node value matched neither, the widget
    // reports the unchecked value rather than the original.
    return mCheckBox.isChecked() ? mCheckBoxNode.getAuiValueChecked()
        : mCheckBoxNode.getAuiValueUnchecked();
  }

  @Override
  public void registerDialogTouchedListener() {
    Log.v("public void registerDialogTouchedListener()");

    mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v("public void onCheckedChanged(buttonView='", buttonView, "', isChecked='", isChecked,
            "')");
        // The value is sent before the dialog touched action fires, and the action fires only when
        // getDialogTouchedNode finds a node.
        sendValueAndCursorsIfModified();
        ActionNode dialogTouchedNode = getDialogTouchedNode(mCheckBoxNode);
        if (dialogTouchedNode != null) {
          new ActionEvent(dialogTouchedNode).fire();
        }
      }
    });
  }

  /**
   * Extra width taken by the check box paddings.
   */
  @Override
  public int getGridExtraWidth() {
    return mCheckBox.getPaddingLeft() + mCheckBox.getPaddingRight();
  }

  /**
   * Extra height taken by the check box paddings.
   */
  @Override
  public int getGridExtraHeight() {
    return mCheckBox.getPaddingTop() + mCheckBox.getPaddingBottom();
  }
}
