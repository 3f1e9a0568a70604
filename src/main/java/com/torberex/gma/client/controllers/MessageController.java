/*
 * Shows a message node's text as a short Snackbar anchored on the current window's view. A TEXT
 * change posts work to the DVM input handler that shows the Snackbar at most once per controller.
 * A later COUNT above 1 dismisses the existing Snackbar and shows a fresh one. makeSnackbar builds
 * each instance in layers: white bold centered text on a red background for "error" messages or
 * dark gray otherwise, then stylesheet background and text styles, then the node's underline,
 * color, reverse and bold attributes.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.MessageNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.StringHelper;
import com.google.android.material.R;
import com.google.android.material.snackbar.Snackbar;

public final class MessageController extends AbstractController {
    private final MessageNode mMessageNode;

    /**
     * Null until a TEXT change shows a Snackbar or a COUNT change creates one. The COUNT branch
     * only replaces it once it is non-null.
     */
    private Snackbar mSnackbar;
    private int mDefaultColor;
    /**
     * Once true, later TEXT changes do not show the Snackbar again.
     */
    private boolean mHasBeenDisplayed=false;

    public MessageController(MessageNode messageNode) {
        super(messageNode);
        Log.v("public MessageController(messageNode='", messageNode, "')");
        mMessageNode = messageNode;
    }

    @Override
	public void onSetAttribute(final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch (attributeType) {
            case TEXT: {
                String text = mMessageNode.getAuiText();
                // Nothing is scheduled for empty text or when the application or its input handler
                // is missing.
                if (!text.isEmpty() && mMessageNode.getApplication() != null && mMessageNode.getApplication().getDvmInputHandler() != null) {
                    mMessageNode.getApplication().getDvmInputHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked inside the runnable, so several TEXT changes posted before
                            // the first one runs still show only one Snackbar.
                            if(!mHasBeenDisplayed) {
                                mSnackbar = makeSnackbar();
                                mSnackbar.show();
                                mHasBeenDisplayed=true;
                            }
                        }
                    });
                }
                break;
            }

            case COUNT: {
                int count = mMessageNode.getAuiCount();
                String text = mMessageNode.getAuiText();

                // A count of 1 never triggers a reshow. With a count of 2, an existing Snackbar,
                // and non-empty text, the old one is dismissed and a new one with the current text
                // is shown.
                if (count > 1 && mSnackbar != null && !text.isEmpty()) {
                    mMessageNode.getApplication().getDvmInputHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mSnackbar.dismiss();
                            mSnackbar = makeSnackbar();
                            mSnackbar.show();
                        }
                    });
                }

                // Creates a Snackbar without showing it, so a later COUNT above 1 has one to
                // replace.
                if (mSnackbar == null) {
                    mSnackbar = makeSnackbar();
                }
                break;
            }

            default:
                break;
        }
	}

    private Snackbar makeSnackbar(){
        Log.v("private Snackbar makeSnackbar()");
        final UserInterfaceNode uiNode = mMessageNode.getAncestor(UserInterfaceNode.class);

        // Requires a UserInterfaceNode ancestor with a current window whose controller has a view.
        final Snackbar snackbar = Snackbar.make(uiNode.getCurrentWindowNode().getController().getView(), mMessageNode.getAuiText(), Snackbar.LENGTH_SHORT);

        final ViewGroup layout = (ViewGroup) snackbar.getView();
        final TextView textView = layout.findViewById(com.google.android.material.R.id.snackbar_text);

        // API level 23 and above use text alignment; older versions fall back to horizontal
        // gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        textView.setTextColor(Color.WHITE); //set default color
        StyleHelper.applyTextTypeface(textView, Typeface.DEFAULT_BOLD);


        // Only the exact type "error" gives red; any other type gives dark gray.
        if(mMessageNode.getAuiType().equals("error")){
            mDefaultColor = Color.RED;
        } else {
            mDefaultColor = Color.DKGRAY;
        }

        // The default color is tagged on the layout and tinted into the background with SRC_IN.
        // This makes the drawable show that color while keeping its shape.
        layout.setTag(com.torberex.gma.core.R.id.original_view_background_color, mDefaultColor);
        layout.getBackground().setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    layout.setTag(com.torberex.gma.core.R.id.style_view_background_color, colorId);
                    layout.getBackground().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
                } else {
                    // A failed style lookup puts back the default tint chosen above.
                    layout.getBackground().setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }, mMessageNode, layout, WindowNode.class, StylesManager.Style.BACKGROUND);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onTextColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
                Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextColor(textView, colorId, from);
                } else {
                    StyleHelper.restoreTextColor(textView, from);
                }
            }

            @Override
            public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {
                Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextTypeface(textView, typeFace);
                } else {
                    StyleHelper.restoreTextTypeface(textView);
                }
            }

            @Override
            public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {
                Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyTextFontSize(textView, fontSize);
                } else {
                    StyleHelper.restoreTextFontSize(textView);
                }
            }

            @Override
            public void onTextFormatChanged(StylesManager.Status status, String textFormat) {
                Log.v("public void onSpellCheckChanged(status='", status, "', textFormat='", textFormat, "')");

                CharSequence value = mMessageNode.getAuiText();
                // Only the format "html" (in any letter case) goes through StringHelper.toHtml. A
                // null or other format sets the plain text.
                if(textFormat != null && textFormat.equalsIgnoreCase("html")) {
                    snackbar.setText(StringHelper.toHtml(value.toString()));
                } else { //plain
                    snackbar.setText(value);
                }
            }
        }, mMessageNode, textView, WindowNode.class, StylesManager.Style.TEXT);

        // Underline changes only when the attribute is present: true sets the underline paint
        // flag, false clears just that bit.
        if (mMessageNode.hasAuiUnderline()){
            if (mMessageNode.isAuiUnderline()){
                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                textView.setPaintFlags(textView.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
            }
        }

        // This runs after the stylesheet calls. Without reverse, the color attribute colors the
        // text; with reverse, it tints the background instead.
        if ((mMessageNode.hasAuiColor())||(mMessageNode.hasAuiColor() && mMessageNode.hasAuiReverse())){
            if (!mMessageNode.isAuiReverse()) {
                StyleHelper.applyTextColor(textView, mMessageNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
            } else {
                layout.setTag(com.torberex.gma.core.R.id.attribute_view_background_color, mMessageNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE));
                layout.getBackground().setColorFilter(mMessageNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), PorterDuff.Mode.SRC_IN);
            }
        }

        // Bold is applied only when the node has a bold attribute, and comes after the default
        // bold typeface set above.
        if (mMessageNode.hasAuiBold()){
            applyTypefaceStyle(textView, Typeface.BOLD, mMessageNode.isAuiBold());
        }
		return snackbar;
	}
}
