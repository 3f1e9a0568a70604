/*
 * Drives an Android SeekBar from a slider node and sends user changes back as the value. Progress
 * is shifted so that the bar runs from 0 to valueMax - valueMin, and the minimum is added back
 * whenever a value leaves the widget. Attribute updates in onSetAttribute set range, step,
 * progress, visibility, enabled state and reverse colors. The listener snaps user drags to the
 * step, sends the value, and fires the dialog-touched action when one exists and the value
 * changed. The bar starts disabled until an ACTIVE or DIALOG_TYPE update enables it.
 */
package com.torberex.gma.client.controllers;

import android.view.View;
import android.widget.SeekBar;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.SliderNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;

public final class SliderController extends AbstractFocusableController implements IDecorationController {

    private final SliderNode         mSliderNode;
    /**
     * Supplies editability and the hidden state; the text value itself comes from mValueNode.
     */
    private final IValueContainerNode mContainerNode;
    private final IValueNode         mValueNode;
    private final SeekBar            mSeekBar;

    public SliderController(final SliderNode sliderNode, final IValueContainerNode valueContainerNode, final IValueNode valueNode) {
        super(sliderNode);

        Log.v("public SliderController(sliderNode=\'", sliderNode, "\', valueContainerNode=\'", valueContainerNode, "\', valueNode=\'", valueNode, "\')");

        mSliderNode = sliderNode;
        mContainerNode = valueContainerNode;
        mValueNode = valueNode;

        mSeekBar = (SeekBar) sliderNode.getApplication().getActivity().getLayoutInflater().inflate(R.layout.gma_widget_seekbar, null);
        // Stays disabled until an ACTIVE or DIALOG_TYPE update enables it through isEditable.
        mSeekBar.setEnabled(false);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                Log.v("public void onStartTrackingTouch(seekBar=\'", seekBar, "\')");
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                Log.v("public void onStopTrackingTouch(seekBar=\'", seekBar, "\')");
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                Log.v("public void onProgressChanged(seekBar=\'", seekBar, "\', progress=\'", progress, "\', fromUser=\'", fromUser, "\')");

                // Only user drags are handled. The setProgress call below reports fromUser as
                // false, so it does not re-enter this branch.
                if (fromUser) {
                    // Snap the user's position to the nearest step
                    float newValue = (progress) / (float) mSliderNode.getAuiStep();
                    // Rounds to the nearest multiple of the step. For example, step 5 and progress
                    // 13 give 2.6, rounded to 3, so 15; the result is then capped at the bar's
                    // max.
                    int finalValue = Math.round(newValue) * mSliderNode.getAuiStep();
                    finalValue = Math.min(finalValue, mSeekBar.getMax());

                    mSeekBar.setProgress(finalValue);

                    final int minimumValue = mSliderNode.getAuiValueMin();

                    // Adds the minimum back to turn progress into the node's scale; for example,
                    // progress 15 with minimum 10 sends "25".
                    sendValue(String.valueOf(finalValue + minimumValue));

                    ActionNode dialogTouchedNode = getDialogTouchedNode(mSliderNode);

                    // The dialog-touched action fires only when such an action node exists and the
                    // widget value differs from the node value.
                    if (hasWidgetValueChanged() && dialogTouchedNode != null) {
                        sendValueAndCursorsIfModified();
                        new ActionEvent(dialogTouchedNode).fire();
                    }
                }
            }
        });

        // Listeners are registered against the slider's parent node together with the seek bar.
        registerListeners(sliderNode.getParent(), mSeekBar);

        registerDialogTouchedListener();

        addViewToParent(sliderNode, this, mSeekBar);
    }

    @Override
    public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors=\'", stylePseudoSelectors, "\')");

        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status=\'", status, "\', colorId=\'", colorId, "\')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mSeekBar, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mSeekBar, from);
                }
            }
        }, mSliderNode, mSeekBar, StylesManager.Style.BACKGROUND);
    }

    @Override
    public final void onSetAttribute(IAttributeNode node, AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType=\'", attributeType, "\')");

        switch (attributeType) {
            case DIALOG_TYPE:
                getView().setEnabled(isEditable(mContainerNode));
                break;
            case ACTIVE:
                getView().setEnabled(isEditable(mContainerNode));
                break;
            case HIDDEN:
                if (mContainerNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
                    mSeekBar.setVisibility(View.VISIBLE);
                } else {
                    mSeekBar.setVisibility(View.GONE);
                }
                break;
            case STEP:
                mSeekBar.setKeyProgressIncrement(mSliderNode.getAuiStep());
                break;
            case VALUE_MAX:
            case VALUE_MIN:
                // The bar's range is the width of the interval; for example, min 10 and max 50
                // give max 40. A min or max change falls through into VALUE.
                mSeekBar.setMax(mSliderNode.getAuiValueMax() - mSliderNode.getAuiValueMin());
                // fall through: the progress depends on the minimum value
            case VALUE:
                try {
                    final int minimumValue = mSliderNode.getAuiValueMin();
                    final String value = mValueNode.getAuiValue();

                    // An empty value leaves progress unchanged. For example, "30" with minimum 10
                    // sets progress 20; a non-numeric value is logged and ignored.
                    if (!value.isEmpty()) {
                        final int newValue = Integer.parseInt(value) - minimumValue;

                        mSeekBar.setProgress(newValue);
                    }
                } catch (final NumberFormatException e) {
                    Log.e("[CLIENT][CONTROLLER] Value is not a number", e);
                }
                break;
            case COLOR:
            case REVERSE:
                // When reversed, the background takes the reversed form of the node's color.
                // Otherwise the attribute-origin background is restored; COLOR and REVERSE share
                // this path.
                if (node.isAuiReverse()) {
                    StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) node, node.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                } else {
                    StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final SeekBar getView() {
        return mSeekBar;
    }

    @Override
    public final void onRemoved() {
        Log.v("public void onRemoved()");

        // Detaches the seek bar from its parent view.
        removeViewFromParent(mSliderNode, mSeekBar);
    }

    @Override
    protected final String getNodeValue() {
        // An empty node value is reported as "0".
        return mValueNode.getAuiValue().isEmpty() ? "0" : mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode() {
        return mValueNode;
    }

    @Override
    protected final String getWidgetValue() {
        // Converts progress back to the node's scale so it can be compared with getNodeValue; for
        // example, progress 20 with minimum 10 gives "30".
        return Integer.toString(mSeekBar.getProgress() + mSliderNode.getAuiValueMin());
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");
    }

    @Override
    public int getGridExtraWidth() {
        // The extra grid width is the bar's left plus right padding.
        return mSeekBar.getPaddingLeft() + mSeekBar.getPaddingRight();
    }

    @Override
    public int getGridExtraHeight() {
        // The extra grid height is the bar's top plus bottom padding.
        return mSeekBar.getPaddingTop() + mSeekBar.getPaddingBottom();
    }
}
