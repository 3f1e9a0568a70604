/*
 * Builds and maintains the Android view for a button node: it inflates one of two layouts, makes
 * each tap fire an ActionEvent for the node, and adds the view to its parent. Attribute changes
 * arrive through onSetAttribute, style passes through onUpdateStyles and runtime status through
 * onRuntimeStatusUpdated. An optional image is requested from the application's drawable factory
 * at the button's inner height and comes back through onDrawableRetrieved. Layout changes
 * re-request it, so the image follows the button's size. mAlignmentGravity is computed by the
 * style pass and read back through its getter.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.AbstractNode.AttributeType;
import com.torberex.gma.client.model.AbstractNode.FontPitch;
import com.torberex.gma.client.model.AbstractNode.RuntimeStatus;
import com.torberex.gma.client.model.AbstractNode.StylePseudoSelector;
import com.torberex.gma.client.model.AbstractNode.Visibility;
import com.torberex.gma.client.model.ButtonNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleAlignment;
import com.torberex.gma.client.styles.StyleAlignment.Alignment;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StyleHelper.From;
import com.torberex.gma.client.styles.StylesManager.Status;
import com.torberex.gma.client.styles.StylesManager.Style;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ListHelper;
import com.torberex.gma.core.helpers.UriHelper;

public class ButtonController extends AbstractLayoutableController implements IDrawableRequester {

  // The attribute style for the border decoration around the button.
  private static final String BORDER_STYLE = "border";

  // The attribute style for the alignment on button.
  private static final String ALIGNMENT_STYLE_ATTRIBUTE = "alignment";

  private ButtonNode mButtonNode;
  private LinearLayout mButtonLayout;
  private TextView mButtonText;
  private View mButton;
  private ImageView mImageView;

  // The current gravity alignment.
  private int mAlignmentGravity = applyGravityFromAlignment();

  public ButtonController(ButtonNode buttonNode) {
    super(buttonNode);
    Log.v("public ButtonController(buttonNode='", buttonNode, "')");
    this.mButtonNode = buttonNode;
    String borderStyleValue = buttonNode.getStyleAttributeString(BORDER_STYLE);
    int layoutId = R.layout.gma_widget_fbutton;
    // A border style of none, in any letter case, selects the borderless layout; a missing border
    // attribute or any other value keeps the default layout.
    if ((borderStyleValue != null && borderStyleValue.equalsIgnoreCase("none"))) {
      layoutId = R.layout.gma_widget_fbutton_borderless;
    }
    mButton = getActivity().getLayoutInflater().inflate(layoutId, null);
    setNameTag(mButton);
    mButtonLayout = (LinearLayout) mButton.findViewById(R.id.buttonLinearLayout);
    mImageView = (ImageView) mButton.findViewById(R.id.buttonImage);
    mButtonText = (TextView) mButton.findViewById(R.id.buttonText);
    // The font pitch comes from the nearest ancestor that sets it. FIXED selects monospace and any
    // other pitch the default typeface; with no such ancestor the text view keeps the typeface
    // from the layout.
    AbstractNode fontPitchParent = mButtonNode
        .getFirstParentWithAttributeSet(AttributeType.FONT_PITCH);
    if (fontPitchParent != null) {
      FontPitch fontPitch = FontPitch
          .fromDvmName(fontPitchParent.getAttribute(AttributeType.FONT_PITCH));
      if (fontPitch == FontPitch.FIXED) {
        applyTypeface(mButtonText, Typeface.MONOSPACE);
      } else {
        applyTypeface(mButtonText, Typeface.DEFAULT);
      }
    }
    // Applied before the view is added, so the button first appears with the enabled state of the
    // node's action.
    setButtonEnabled(mButtonNode.isActionActive());

    addViewToParent(mButtonNode, this, mButton);
    mButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.v("public void onClick(v='", v, "')");
        new ActionEvent(mButtonNode).fire();
      }
    });

    mButton.addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
          int oldTop, int oldRight, int oldBottom) {
        Log.v("public void onLayoutChange(v='", v, "', left='", left, "', top='", top, "', right='",
            right, "', bottom='", bottom, "', oldLeft='", oldLeft, "', oldTop='", oldTop,
            "', oldRight='", oldRight, "', oldBottom='", oldBottom, "')");
        // Only a real change of bounds re-requests the image. onDrawableRetrieved calls
        // requestLayout, and without this check every such layout pass would start another image
        // request even when the size stayed the same.
        if (oldLeft != left || oldTop != top || oldRight != right || oldBottom != bottom) {
          ButtonController.this.redrawButton();
        }
      }
    });
  }

  /**
   * Gets the current alignment gravity on button.
   * 
   * @return the current alignment.
   */
  public int getAlignmentGravity() {
    return mAlignmentGravity;
  }

  @Override
  public void onUpdateStyles(StylePseudoSelector... stylePseudoSelectors) {
    Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
    super.onUpdateStyles(stylePseudoSelectors);

    // The attribute is split on every non-word character, so top-left and top left both give two
    // entries. Without the attribute, the earlier gravity is kept and the inner layout is left
    // untouched.
    String alignmentString = mButtonNode.getStyleAttributeString(ALIGNMENT_STYLE_ATTRIBUTE);
    if (alignmentString != null) {
      String[] alignments = alignmentString.split("\\W");
      mAlignmentGravity = applyGravityFromAlignment(alignments);

      // The gravity is set on the inner layout found by id inside the inflated view, not on
      // mButton itself.
      LinearLayout ll = (LinearLayout) mButton.findViewById(R.id.buttonFbutton);
      ll.setGravity(mAlignmentGravity);
    }

    // Background styles go to the whole button view, while the text styles in the second call go
    // only to the text view.
    getStylesManager().apply(
        new OnStyleChangedListener() {
          @Override
          public void onBackgroundColorChanged(Status status, int colorId, From from) {
            Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyBackgroundColor(mButton, colorId, from);
            } else {
              StyleHelper.restoreBackgroundColor(mButton, from);
            }
          }
        }, mButtonNode, mButton, Style.BACKGROUND);
    getStylesManager().apply(
        new OnStyleChangedListener() {
          @Override
          public void onTextColorChanged(Status status, int colorId, From from) {
            Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
            if (status == Status.OK) {
              StyleHelper.applyTextColor(mButtonText, colorId, from);
            } else {
              StyleHelper.restoreTextColor(mButtonText, from);
            }
          }

          @Override
          public void onTextTypefaceChanged(Status status, Typeface typeFace) {
            Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyTextTypeface(mButtonText, typeFace);
            } else {
              StyleHelper.restoreTextTypeface(mButtonText);
            }
          }

          @Override
          public void onTextFontSizeChanged(Status status, float fontSize) {
            Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize,
                "')");
            if (status == Status.OK) {
              StyleHelper.applyTextFontSize(mButtonText, fontSize);
            } else {
              StyleHelper.restoreTextFontSize(mButtonText);
            }
          }
        }, mButtonNode, mButtonText, Style.TEXT);

  }

  public TextView getButtonText() {
    return mButtonText;
  }

  @Override
  public View getView() {
    return mButton;
  }

  private void redrawButton() {
    Log.v("public void redrawButton()");

    if (mButtonNode.hasAuiImage()) {

      // Posted rather than run inline, so the height is read when the runnable runs, not at the
      // moment of the layout callback.
      mButtonNode.getApplication().getDvmInputHandler().post(new Runnable() {
        @Override
        public void run() {
          // The image is square and fits the inner height: for a 120 pixel tall button with 10
          // pixels of padding at top and bottom, both width and height are 100.
          float buttonHeight = mButton.getHeight() - mButton.getPaddingTop()
              - mButton.getPaddingBottom();

          // This controller is passed as the requester, so the loaded drawable arrives through
          // onDrawableRetrieved.
          mButtonNode.getApplication().getDrawableFactory()
              .build(ButtonController.this, mButtonNode)
              .setUri(UriHelper.parseAndCleanUri(mButtonNode.getAuiImage()))
              .setWidth(buttonHeight)
              .setHeight(buttonHeight).fire();
        }
      });
    }
  }

  @Override
  public void onSetAttribute(AttributeType attributeType) {
    Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
    switch (attributeType) {
      case HIDDEN:
        // Any visibility other than VISIBLE uses GONE, so a hidden button also gives up its space
        // in the layout.
        if (mButtonNode.getAuiHidden() != Visibility.VISIBLE) {
          mButton.setVisibility(View.GONE);
        } else {
          mButton.setVisibility(View.VISIBLE);
        }
        break;
      case TEXT:
        String text = mButtonNode.getAuiText();
        mButtonText.setText(text);
        // An empty text hides the text view, so an image-only button keeps no room for a label;
        // the text must be non-null here.
        mButtonText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        break;
      case FONT_PITCH:
        FontPitch fontPitch = mButtonNode.getAuiFontPitch();
        if (fontPitch == FontPitch.FIXED) {
          applyTypeface(mButtonText, Typeface.MONOSPACE);
        } else {
          applyTypeface(mButtonText, Typeface.DEFAULT);
        }
        break;
      case IMAGE:
        // The description joins name and image with an underscore, as name_image, or is just the
        // image when the node has no name.
        mImageView
            .setContentDescription((mButtonNode.hasAuiName() ? mButtonNode.getAuiName() + "_" : "")
                + mButtonNode.getAuiImage());
        redrawButton();
        break;

      case STYLE:
        // Re-runs the style pass with no pseudo selectors.
        onUpdateStyles();
        break;
      case ACTION_ACTIVE:
        setButtonEnabled(mButtonNode.isActionActive());
        break;
      default:
        break;
    }

  }

  @Override
  public void onRemoved() {
    Log.v("public void onRemoved()");
    // The image is cleared before the view leaves its parent.
    invalidateDrawable();
    removeViewFromParent(mButtonNode, mButton);
  }

  private void invalidateDrawable() {
    Log.v("private void invalidateDrawable()");
    mImageView.setImageDrawable(null);
  }

  @Override
  public void onDrawableRetrieved(Drawable drawable, DrawableFactory.LoadedBy fromLocation) {
    Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");
    // A null drawable hides the image view, leaving the text alone in the button.
    if (drawable != null) {
      mImageView.setVisibility(View.VISIBLE);
    } else {
      mImageView.setVisibility(View.GONE);
    }
    mImageView.setImageDrawable(drawable);
    // The new image can change the button's measured size, so a fresh layout pass is requested.
    mButton.requestLayout();
  }

  public ImageView getImageView() {
    return mImageView;
  }

  @Override
  public void onRuntimeStatusUpdated(RuntimeStatus status) {
    Log.v("public void onRuntimeStatusChanged(status='", status, "')");
    // The interrupt button is only enabled while the runtime is processing
    if (mButtonNode.getActionName().equals("interrupt")) {
      setButtonEnabled(status == RuntimeStatus.PROCESSING);
    }
  }

  /**
   * Enables or disables the button, its layout, its text and dims its image.
   */
  private void setButtonEnabled(boolean enabled) {
    Log.v("private void setButtonEnabled(enabled='", enabled, "')");
    mButton.setEnabled(enabled);
    mButtonLayout.setEnabled(enabled);
    mButtonText.setEnabled(enabled);
    // The image is dimmed rather than disabled: 0xFF is full opacity, while 0x64, which is 100 out
    // of 255, leaves it at about 39 percent.
    mImageView.setAlpha(enabled ? 0xFF : 0x64);
  }

  /**
   * Turns alignment words into an Android gravity. No words gives START with vertical centring,
   * and a single CENTER word returns its own gravity at once. Otherwise recognised vertical words
   * replace the starting Gravity.CENTER and recognised horizontal words are ORed onto the result.
   * START is added when no horizontal word was recognised. Unrecognised words are ignored. For top
   * and left, if fromName returns TOP and LEFT, the result is the TOP gravity ORed with the LEFT
   * gravity.
   */
  private int applyGravityFromAlignment(String... alignments) {
    Log.v("private int applyGravityFromAlignment(alignments='", alignments, "')");
    if (alignments.length == 0) {
      // START-CENTER by default
      return Gravity.CENTER | Gravity.START;
    } else if (alignments.length == 1) {
      // Try to optimize CENTER alignment
      Alignment alignment = StyleAlignment.Alignment.fromName(alignments[0]);
      if (alignment != null && alignment == Alignment.CENTER) {
        return alignment.getGravity();
      }
    }

    Log.d("[CLIENT][CONTROLLER] Apply gravity to button ", mButtonNode,
        " with alignments ", ListHelper.formatToString(alignments));

    // Starting centred means that with no vertical word the vertical part stays centred.
    int gravity = Gravity.CENTER;
    // Apply vertical alignments first
    for (String alignmentString : alignments) {
      Alignment alignment = StyleAlignment.Alignment.fromName(alignmentString);
      if (alignment != null) {
        switch (alignment) {
          case TOP:
          case BOTTOM:
          case VERTICAL_CENTER:
            // This is an assignment, not an OR: a vertical word drops the starting CENTER, and a
            // later vertical word overrides an earlier one.
            gravity = alignment.getGravity();
            break;
          default:
            break;
        }
      }
    }

    // Apply horizontal alignment then
    boolean defaultHorizontalGravity = true;
    for (String alignmentString : alignments) {
      Alignment alignment = StyleAlignment.Alignment.fromName(alignmentString);
      if (alignment != null) {
        switch (alignment) {
          case LEFT:
          case RIGHT:
          case CENTER:
          case HORIZONTAL_CENTER:
            defaultHorizontalGravity = false;
            // Horizontal gravities build up with OR on top of whatever vertical gravity was
            // chosen.
            gravity |= alignment.getGravity();
            break;
          default:
            break;
        }
      }
    }

    // Default to start alignment when no horizontal alignment is given
    if (defaultHorizontalGravity) {
      gravity |= Gravity.START;
    }

    return gravity;
  }

  /**
   * Extra width taken by the button paddings.
   */
  @Override
  public int getGridExtraWidth() {
    return mButton.getPaddingLeft() + mButton.getPaddingRight();
  }

  /**
   * Extra height taken by the button paddings.
   */
  @Override
  public int getGridExtraHeight() {
    return mButton.getPaddingTop() + mButton.getPaddingBottom();
  }
}
