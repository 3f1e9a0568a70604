/*
 * Applies and restores text color, typeface, font size, spell-check input type and background
 * color on Android views, keeping all state in view tags. Colors are layered: each call stores its
 * value under a tag for its source and changes the visible color only when no higher source is
 * set, with HIGHLIGHT above ATTRIBUTE above STYLE. The first apply also saves the view's original
 * value. Restore methods clear one source's tag and show the next layer still set, falling back to
 * that original. Background changes go through changeBackgroundColor, which treats CardView,
 * FButton and other views differently.
 */
package com.torberex.gma.client.styles;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.widgets.FButton;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ColorHelper;

import java.util.ArrayList;

public class StyleHelper {
    /**
     * Source of a color value, which decides precedence when several sources color the same view.
     */
    public enum From {
        ATTRIBUTE,
        STYLE,
        HIGHLIGHT
    }

    public static void applyTextColor(final TextView textView, int colorId, From from) {
        Log.v("public void applyTextColor(textView='", textView, "', colorId='", colorId, "', from='", from, "')");
        if (textView == null) {
            Log.w("Cannot define text styles on null text view");
            return;
        }
        // The original color is captured only on the first call, so later calls cannot replace it
        // with a color that is already styled.
        if (textView.getTag(R.id.original_view_text_color) == null) {
            textView.setTag(R.id.original_view_text_color, textView.getCurrentTextColor());
        }

        switch (from) {
            case ATTRIBUTE:
                // The tag is stored even when a highlight hides it, so the value comes back when
                // the highlight is restored.
                textView.setTag(R.id.attribute_view_text_color, colorId);
                if (textView.getTag(R.id.highlight_view_text_color) == null)
                    textView.setTextColor(colorId);
                break;
            case STYLE:
                // Example: STYLE red then ATTRIBUTE blue leaves blue visible; a later STYLE green
                // is recorded but not shown, and restoring ATTRIBUTE then shows green.
                textView.setTag(R.id.style_view_text_color, colorId);
                if (textView.getTag(R.id.attribute_view_text_color) == null && textView.getTag(R.id.highlight_view_text_color) == null)
                    textView.setTextColor(colorId);
                break;
            case HIGHLIGHT:
                textView.setTag(R.id.highlight_view_text_color, colorId);
                textView.setTextColor(colorId);
                break;
        }
    }

    public static void applyTextTypeface(TextView textView, Typeface typeFace) {
        Log.v("public void applyTextTypeface(textView='", textView, "', typeFace='", typeFace, "')");
        if (textView == null) {
            Log.w("Cannot define text styles on null text view");
            return;
        }

        if (textView.getTag(R.id.original_view_typeface) == null) {
            textView.setTag(R.id.original_view_typeface, textView.getTypeface());
        }

        // Typeface has no layering: the last call wins, and restoreTextTypeface goes straight back
        // to the saved original.
        textView.setTypeface(typeFace);
        textView.setTag(R.id.style_view_typeface, typeFace);
    }

    public static void applyTextFontSize(TextView textView, float fontSizePx) {
        Log.v("public void applyTextFontSize(textView='", textView, "', fontSizePx='", fontSizePx, "')");
        if (textView == null) {
            Log.w("Cannot define text styles on null text view");
            return;
        }

        if (textView.getTag(R.id.original_view_text_size) == null) {
            textView.setTag(R.id.original_view_text_size, textView.getTextSize());
        }

        // The size is set in pixels, and the stored style value is read back with getTextSize,
        // which also reports pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
        textView.setTag(R.id.style_view_text_size, textView.getTextSize());
    }

    public static void applyBackgroundColor(View view, int color, From from) {
        Log.v("public void applyBackgroundColor(view='", view, "', color='", color, "', from='", from, "')");
        if (view == null) {
            Log.w("Cannot apply background on null view");
            return;
        }

        // Saving original background
        if (view instanceof CardView) {
            CardView cardView = (CardView) view;
            if (cardView.getTag(R.id.original_view_background_color_state_list) == null) {
                cardView.setTag(R.id.original_view_background_color_state_list, cardView.getCardBackgroundColor());
            }
        } else if (view instanceof FButton) {
            if (view.getTag(R.id.original_view_background) == null) {
                view.setTag(R.id.original_view_background, view.getBackground());
            }
        } else if (view.getTag(R.id.original_view_background_color) == null) {
            // For plain views, restoring to this 0 clears the color layer that
            // changeBackgroundColor puts under the view's own background; it does not swap the old
            // drawable back in.
            view.setTag(R.id.original_view_background_color, 0);
        }


        // Saving style/direct attribute background doesn't depend on View type
        switch (from) {
            case ATTRIBUTE:
                // Same precedence as text color: ATTRIBUTE shows unless a highlight is set, STYLE
                // only when neither ATTRIBUTE nor HIGHLIGHT is set, and HIGHLIGHT always.
                view.setTag(R.id.attribute_view_background_color, color);
                if (view.getTag(R.id.highlight_view_background_color) == null) {
                    changeBackgroundColor(view, color);
                }
                break;
            case STYLE:
                view.setTag(R.id.style_view_background_color, color);
                if (view.getTag(R.id.attribute_view_background_color) == null && view.getTag(R.id.highlight_view_background_color) == null) {
                    changeBackgroundColor(view, color);
                }

                break;
            case HIGHLIGHT:
                view.setTag(R.id.highlight_view_background_color, color);
                changeBackgroundColor(view, color);
                break;
        }
    }

    public static void restoreBackgroundColor(View view, From from) {
        Log.v("public void restoreBackgroundColor(view='", view, "', from='", from, "')");
        if (view == null) {
            Log.w("Cannot apply background on null view");
            return;
        }

        // Restoring needs one of the three original tags, that is, an earlier applyBackgroundColor
        // call on this view; otherwise it only logs.
        if (view.getTag(R.id.original_view_background_color) == null
                && view.getTag(R.id.original_view_background) == null
                && view.getTag(R.id.original_view_background_color_state_list) == null) {
            Log.w("Tried to restore a background before setting it");
            return;
        }

        // All values are read before any tag is cleared, and each case below skips its own source,
        // so the value being removed is never shown again.
        final Integer highlightBackgroundColor = (Integer) view.getTag(R.id.highlight_view_background_color);
        final Integer attributeBackgroundColor = (Integer) view.getTag(R.id.attribute_view_background_color);
        final Integer styleBackgroundColor = (Integer) view.getTag(R.id.style_view_background_color);
        final Integer originalBackgroundColor = (Integer) view.getTag(R.id.original_view_background_color);
        final ColorStateList originalColorStateList = (ColorStateList) view.getTag(R.id.original_view_background_color_state_list);
        final Drawable originalBackground = (Drawable) view.getTag(R.id.original_view_background);

        // Each case shows the highest layer still set, then the saved original: plain views get
        // color 0, CardView its saved state list, and FButton its saved Drawable through
        // ActivityHelper.setBackground.
        switch (from) {
            case ATTRIBUTE:
                view.setTag(R.id.attribute_view_background_color, null);
                if (highlightBackgroundColor != null) {
                    changeBackgroundColor(view, highlightBackgroundColor);
                } else if (styleBackgroundColor != null) {
                    changeBackgroundColor(view, styleBackgroundColor);
                } else if (originalBackgroundColor != null) {
                    changeBackgroundColor(view, originalBackgroundColor);
                } else if (originalColorStateList != null && view instanceof CardView) {
                    ((CardView) view).setCardBackgroundColor(originalColorStateList);
                } else {
                    ActivityHelper.setBackground(view, originalBackground);
                }
                break;
            case STYLE:
                view.setTag(R.id.style_view_background_color, null);
                if (highlightBackgroundColor != null) {
                    changeBackgroundColor(view, highlightBackgroundColor);
                } else if (attributeBackgroundColor != null) {
                    changeBackgroundColor(view, attributeBackgroundColor);
                } else if (originalBackgroundColor != null) {
                    changeBackgroundColor(view, originalBackgroundColor);
                } else if (originalColorStateList != null && view instanceof CardView) {
                    ((CardView) view).setCardBackgroundColor(originalColorStateList);
                } else {
                    ActivityHelper.setBackground(view, originalBackground);
                }
                break;
            case HIGHLIGHT:
                view.setTag(R.id.highlight_view_background_color, null);
                if (attributeBackgroundColor != null) {
                    changeBackgroundColor(view, attributeBackgroundColor);
                } else if (styleBackgroundColor != null) {
                    changeBackgroundColor(view, styleBackgroundColor);
                } else if (originalBackgroundColor != null) {
                    changeBackgroundColor(view, originalBackgroundColor);
                } else if (originalColorStateList != null && view instanceof CardView) {
                    ((CardView) view).setCardBackgroundColor(originalColorStateList);
                } else {
                    ActivityHelper.setBackground(view, originalBackground);
                }
                break;
        }
    }

    public static void restoreTextColor(TextView textView, From from) {
        Log.v("public void restoreTextColor(textView='", textView, "', from='", from, "')");
        if (textView == null) {
            Log.w("Cannot define text styles on null text view");
            return;
        }

        if (textView.getTag(R.id.original_view_text_color) == null) {
            Log.w("Tried to restore a text color before setting it");
            return;
        }

        final Integer highlightTextColor = (Integer) textView.getTag(R.id.highlight_view_text_color);
        final Integer attributeTextColor = (Integer) textView.getTag(R.id.attribute_view_text_color);
        final Integer styleTextColor = (Integer) textView.getTag(R.id.style_view_text_color);
        final Integer originalTextColor = (Integer) textView.getTag(R.id.original_view_text_color);

        // Example: with an attribute blue and a highlight yellow, restoring HIGHLIGHT shows blue;
        // restoring ATTRIBUTE next finds neither highlight nor style and shows the color saved by
        // the first apply.
        switch (from) {
            case ATTRIBUTE:
                textView.setTag(R.id.attribute_view_text_color, null);
                if (highlightTextColor != null) {
                    textView.setTextColor(highlightTextColor);
                } else if (styleTextColor != null) {
                    textView.setTextColor(styleTextColor);
                } else {
                    textView.setTextColor(originalTextColor);
                }
                break;
            case STYLE:
                textView.setTag(R.id.style_view_text_color, null);
                if (highlightTextColor != null) {
                    textView.setTextColor(highlightTextColor);
                } else if (attributeTextColor != null) {
                    textView.setTextColor(attributeTextColor);
                } else {
                    textView.setTextColor(originalTextColor);
                }
                break;
            case HIGHLIGHT:
                textView.setTag(R.id.highlight_view_text_color, null);
                if (attributeTextColor != null) {
                    textView.setTextColor(attributeTextColor);
                } else if (styleTextColor != null) {
                    textView.setTextColor(styleTextColor);
                } else {
                    textView.setTextColor(originalTextColor);
                }
                break;
        }

    }

    public static void restoreTextTypeface(TextView textView) {
        Log.v("public void restoreTextStyles(textView='", textView, "')");
        // Only the original tag is used; the style tag written by applyTextTypeface is not read,
        // and nothing changes if no original was saved.
        final Typeface originalTypeFace = (Typeface) textView.getTag(R.id.original_view_typeface);

        if (originalTypeFace != null) {
            textView.setTypeface(originalTypeFace);
        }
    }

    public static void restoreTextFontSize(TextView textView) {
        Log.v("public void restoreTextStyles(textView='", textView, "')");
        // Returns to the pixel size saved by the first applyTextFontSize; without that tag nothing
        // happens.
        final Float originalTextSize = (Float) textView.getTag(R.id.original_view_text_size);

        if (originalTextSize != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
        }
    }

    public static void applySpellCheck(TextView view, String spellCheck) {
        Log.v("public void applySpellCheck(view='", view, "', spellCheck='", spellCheck, "')");
        Log.v("public void applySpellCheck(view='", view, "', spellCheck='", spellCheck, "')");
        // Only the exact string "no" combines NO_SUGGESTIONS with the visible-password variation
        // on a text class; null or any other value gives plain text input, the same as
        // restoreSpellCheck.
        if (spellCheck != null && spellCheck.equals("no")) {
            view.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);
        } else {
            view.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    public static void restoreSpellCheck(TextView view) {
        Log.v("public void restoreSpellCheck(view='", view, "')");
        view.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public static int stringColorToColorId(String color) {
        Log.v("public int stringColorToColorId(color='", color, "')");
        // Hex strings go through Color.parseColor, other strings are looked up as named node
        // colors, and any name not found gives opaque black.
        if (ColorHelper.isHexColor(color)) {
            return Color.parseColor(color);
        } else {
            final AbstractNode.Color generoColor = AbstractNode.Color.fromDvmName(color);
            if (generoColor != null) {
                return generoColor.getColorId();
            } else {
                return android.graphics.Color.BLACK;
            }
        }
    }

    public static Integer getBackgroundColor(View view) {
        // Reads the color written by changeBackgroundColor; for a LayerDrawable it looks only at
        // the customisable_color layer. A missing background, a layer list without that layer, or
        // a drawable type not handled here all report black, so black alone doesn't mean the view
        // is painted black.
        Drawable drawable = view.getBackground();
        if (drawable == null)
            return android.graphics.Color.BLACK;

        if (drawable instanceof LayerDrawable) {
            drawable = ((LayerDrawable) view.getBackground()).findDrawableByLayerId(R.id.customisable_color);
            if (drawable == null)
                return android.graphics.Color.BLACK;

        }
        if (drawable instanceof ShapeDrawable) {
            return ((ShapeDrawable) drawable).getPaint().getColor();
        } else if (drawable instanceof GradientDrawable) {
            // From API 24 the color comes from getColor. Older platforms read it by reflection
            // from the mSolidColor field of the constant state. A failure is logged and falls
            // through to black.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ColorStateList colors = ((GradientDrawable) drawable).getColor();
                // A GradientDrawable with no color state list falls through to the black default
                // at the end.
                if (colors != null) {
                    return colors.getDefaultColor();
                }
            } else {
                Drawable.ConstantState cs = drawable.getConstantState();
                try {
                    return (Integer) cs.getClass().getField("mSolidColor").get(cs);
                } catch (IllegalAccessException | NoSuchFieldException e) {
                    Log.e(e);
                }
            }
        } else if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }

        return android.graphics.Color.BLACK;
    }

    // Private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static void replaceBackgroundWithCustomisableDrawable(View view) {
        // Wraps the view's background in a LayerDrawable so a color can be set without losing it:
        // layer 0 is a transparent ShapeDrawable tagged customisable_color, and layer 1 is the old
        // background. Layer 0 is drawn first, so the color shows only where the old background
        // lets it through. If the background already has a customisable_color layer, nothing
        // changes, so repeated calls don't nest wrappers. A null background gives a single-layer
        // drawable.
        Log.v("public void replaceBackgroundWithCustomisableDrawable(view='", view, "')");
        Drawable initialDrawable = view.getBackground();

        boolean needsCustom = true;
        if (initialDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) initialDrawable;

            // Search for the layerlist id
            Drawable customisableColorDrawable = layerDrawable.findDrawableByLayerId(R.id.customisable_color);

            needsCustom = customisableColorDrawable == null;
        }

        if (needsCustom) {
            ShapeDrawable customisableDrawable = new ShapeDrawable();
            customisableDrawable.getPaint().setColor(android.graphics.Color.TRANSPARENT);

            ArrayList<Drawable> layers = new ArrayList<>();
            layers.add(customisableDrawable);
            if (initialDrawable != null) {
                layers.add(initialDrawable);
            }

            LayerDrawable newDrawable = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));

            // Apply ids to the layers
            newDrawable.setId(0, R.id.customisable_color);
            // The second id is set only when an old background was added as a second layer to tag.
            if (layers.size() > 1) {
                newDrawable.setId(1, R.id.original_background);
            }

            view.setBackground(newDrawable);
            view.invalidate();
        }
    }

    private static void changeBackgroundColor(View view, int color) {
        Log.v("private void changeBackgroundColor(view='", view, "', color='", color, "')");
        // CardView colors go through setCardBackgroundColor, matching the color state list saved
        // for it in applyBackgroundColor.
        if (view instanceof CardView) {
            CardView cardView = (CardView) view;
            cardView.setCardBackgroundColor(color);
        } else if (view instanceof FButton) {
            // Buttons only get a plain background color
            view.setBackgroundColor(color);
        } else {
            // Replace Color with Custom Drawable
            StyleHelper.replaceBackgroundWithCustomisableDrawable(view);

            Drawable drawable = view.getBackground();

            // The wrapping call above leaves a LayerDrawable with a customisable_color layer in
            // place, so the layer branch below is the normal path and the other branches are
            // fallbacks.
            if (drawable == null) {
                drawable = new ColorDrawable(Color.TRANSPARENT);
                view.setBackgroundDrawable(drawable);
            }
            final Drawable background;
            if (drawable instanceof LayerDrawable) {
                background = ((LayerDrawable) drawable).findDrawableByLayerId(R.id.customisable_color);

                if (background == null) {
                    // We shouldn't get this, if we do it means we couldn't replace the drawable
                    return;
                }
            } else {
                background = drawable;
            }

            // The layer built above is a ShapeDrawable; the GradientDrawable and ColorDrawable
            // branches cover a customisable_color layer of those types already on the view, and
            // any other type is left unchanged.
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(color);
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(color);
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(color);
            }

            view.invalidate();
        }
    }
}
