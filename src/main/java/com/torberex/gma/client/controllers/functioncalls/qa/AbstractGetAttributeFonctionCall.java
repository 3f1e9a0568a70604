/*
 * Answers QA queries about one client UI element by reading a named property from its live Android
 * views or its model node and returning it as a string. getAttribute takes a GetAttributeData and
 * finds the node by id through the current application's nodes manager. It climbs to the nearest
 * node that owns a controller, asks that controller for the view matching the sub-id and AUI name,
 * and falls back to the controller's main component; for a table cell it narrows to the row's main
 * or secondary text view. A switch on the requested Attribute then reads the value, and
 * Attribute.fromName turns a request name into a constant case-insensitively, with UNKNOWN for
 * anything unmatched. When the node, controller or component cannot be found, or a case does not
 * apply to the component found, the result usually stays the empty string.
 */
package com.torberex.gma.client.controllers.functioncalls.qa;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.controllers.AbstractActionController;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.controllers.ButtonController;
import com.torberex.gma.client.controllers.ButtonEditController;
import com.torberex.gma.client.controllers.CheckBoxController;
import com.torberex.gma.client.controllers.FloatingActionButtonController;
import com.torberex.gma.client.controllers.FormFieldController;
import com.torberex.gma.client.controllers.ICompletableController;
import com.torberex.gma.client.controllers.ImageController;
import com.torberex.gma.client.controllers.ListMenuController;
import com.torberex.gma.client.controllers.TableController;
import com.torberex.gma.client.controllers.WindowSplitViewController;
import com.torberex.gma.client.controllers.XEditController;
import com.torberex.gma.client.controllers.functioncalls.AbstractFunctionCall;
import com.torberex.gma.client.model.AbstractActionNode;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ButtonNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.model.ImageNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.model.LabelNode;
import com.torberex.gma.client.model.TableColumnNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.widgets.FRadioButton;
import com.torberex.gma.client.widgets.GeneroListView;
import com.torberex.gma.client.widgets.RadioGroup;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ColorHelper;
import com.torberex.gma.core.helpers.ViewHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public abstract class AbstractGetAttributeFonctionCall extends AbstractFunctionCall {
    /**
     * Each constant carries its camel-case request name, which both getName and toString return,
     * so logging a constant prints that name rather than the enum identifier.
     */
    protected enum Attribute {
        ACTIVE("active"),
        ALIGNMENT("alignment"),
        BACKGROUND_COLOR("backgroundColor"),
        BOLD("bold"),
        COMMENT("comment"),
        COUNT("count"),
        CURSOR1("cursor1"),
        CURSOR2("cursor2"),
        DESKTOP_AVAILABLE_GEOMETRY("desktopAvailableGeometry"),
        DISPLAY_TYPE("displayType"),
        ELLIPSIZE("ellipsize"),
        FOCUS("focus"),
        FONT_PITCH("fontPitch"),
        IMAGE_ENABLED("imageEnabled"),
        IMAGE_PRESENT("imagePresent"),
        IMAGE_COLOR("imageColor"),
        IMAGE_TEXT_PRESENT("imageTextPresent"),
        HEIGHT("height"),
        HIDDEN("hidden"),
        HORIZONTAL_ALIGNMENT("horizontalAlignment"),
        HORIZONTAL_SCREEN_POSITION("horizontalScreenPosition"),
        ITEMS("items"),
        IMAGE_TYPE("imageType"),
        IMAGE_FONT_NAME("imageFontName"),
        INPUT_TYPE("inputType"),
        IS_PASSWORD("isPassword"),
        IS_FLOATING("isFloating"),
        IS_SPLIT_VIEW_LANDSCAPE("isSplitViewLandscape"),
        LINE_IMAGE_PLACEHOLDER_PRESENT("lineImagePlaceholderPresent"),
        JUSTIFY("justify"),
        PLACEHOLDER("placeholder"),
        SELECTION_END("selectionEnd"),
        SELECTION_START("selectionStart"),
        SHOWN("shown"),
        SINGLE_LAYOUTABLE("singleLayoutable"),
        TEXT("text"),
        UNKNOWN("unknown"),
        VISIBLE_TEXT("visibleText"),
        VISIBLE_CHILDREN_COUNT("visibleChildrenCount"),
        TEXT_COLOR("textColor"),
        TEXT_SIZE("textSize"),
        TITLE_VISIBLE("titleVisible"),
        VALUE("value"),
        VERTICAL_ALIGNMENT("verticalAlignment"),
        VISIBLE("visible"),
        VISIBLE_ON_SCREEN("visibleOnScreen"),
        WIDTH("width"),
        PADDING("padding");

        private final String mName;
        /**
         * The static block below fills this once with every constant, keyed by its lowercased
         * name. A static field of an enum is initialised only after all constants exist, which is
         * why the block can iterate values() at that point.
         */
        private static final HashMap<String, Attribute> mLookup = new HashMap<String, Attribute>();

        static{
            for(Attribute v : Attribute.values()){
                mLookup.put(v.getName().toLowerCase(Locale.US), v);
            }
        }

        Attribute(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
        
        /**
         * Lowercases the incoming name the same way as the keys, so "IMAGEENABLED" and
         * "imageEnabled" both give IMAGE_ENABLED. An unmatched name gives UNKNOWN instead of null,
         * and getAttribute's switch sends UNKNOWN to its logging default. A null name throws
         * NullPointerException at toLowerCase.
         */
        public static Attribute fromName(String name) {
            Log.v("public Attribute getCordovaPluginFromName(name='", name, "')");
            Attribute attribute = mLookup.get(name.toLowerCase(Locale.US));
            if (attribute == null) {
                return UNKNOWN;
            }
            return attribute;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Plain mutable request holder read by getAttribute. mIdRef selects the node, mSubIdRef and
     * mAuiName select a view inside the node's controller, and mAttribute selects the switch case.
     * mAttribute starts as null and must be set before getAttribute reaches its switch, because
     * switching on a null enum reference throws NullPointerException.
     */
    protected class GetAttributeData {
        public int mIdRef = 0;
        public String mSubIdRef = "";
        public String mNodeType = "";
        public String mAuiName = "";
        public Attribute mAttribute;

        GetAttributeData() {}

        @Override
        public String toString() {
            return "{idRef: '" + mIdRef + "',"
                    + " subIdRef: '" + mSubIdRef + "',"
                    + " mNodeType: '" + mNodeType + "',"
                    + " auiName: '" + mAuiName + "',"
                    + " attributeName: '" + mAttribute + "'}";
        }
    }

    /**
     * Resolves the request to a node, then to a controller and a component, and reads the
     * attribute from whichever of the three applies. Most cases test types in a fixed order and
     * the first match wins, so reordering branches changes the answer for components that pass
     * several tests. The result defaults to the empty string and stays so whenever a lookup
     * returns null or no branch matches; the cursor cases can instead return null.
     */
    protected String getAttribute(GetAttributeData data) {
        String result = "";

        // The current activity must be an AbstractClientActivity, or the cast throws
        // ClassCastException. An id with no registered node gives the empty result.
        AbstractNode node = ((AbstractClientActivity) getCurrentActivity()).getCurrentApplication().getNodesManager().getNode(data.mIdRef);
        if (node != null) {
            // Get the node itself or its first ancestor that has a controller
            AbstractNode controllerNode = node;
            while (controllerNode != null && controllerNode.getController() == null) {
                controllerNode = controllerNode.getParent();
            }
            
            // If no node up to the root has a controller, controllerNode ends as null and the
            // empty result comes back. From here on, node keeps the requested element and
            // controllerNode the one owning the controller; the cases below read one or the other.
            if (controllerNode != null) {
                // The component is typed Object because a controller can hand back menu entries
                // (MenuItem, SubMenu) as well as views, so each case checks the type before
                // casting.
                AbstractController abstractController = controllerNode.getController();
                
                // Retrieve the view tied to this node
                Object component = abstractController.getView(data.mSubIdRef, data.mAuiName);

                // Go to the fallback if necessary
                if (component == null) {
                     component = abstractController.getComponent();
                }

                // A component that is still null after the fallback skips every case, and the
                // result stays empty.
                if (component != null) {
                    // This applies when the node is a value node, its controller sits on a table
                    // node, and the component is the table's view group. The row is then the child
                    // at the value's index plus the table's AUI offset; for example, index 2 with
                    // offset 5 picks child 7. getChildAt returns null for a position outside the
                    // current children, which leaves the whole list as the component.
                    if (controllerNode instanceof TableNode && node instanceof ValueNode && component instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) component;
                        ValueNode valueNode = (ValueNode) node;
                        int offset = ((TableNode) controllerNode).getAuiOffset();
                        View viewHolder = viewGroup.getChildAt(valueNode.getIndex() + offset);
                        if (viewHolder != null) {
                            // The column's position picks the text view inside the row: column 0
                            // maps to the main line text, column 1 to the secondary text, and any
                            // later column keeps the list itself as the component. The value node
                            // needs a TableColumnNode ancestor, since getIndex is called on that
                            // lookup directly.
                            int index = valueNode.getAncestor(TableColumnNode.class).getIndex();
                            if (index == 0) {
                                component = viewHolder.findViewById(com.torberex.gma.core.R.id.listLineMainText);
                            } else if (index == 1) {
                                component = viewHolder.findViewById(com.torberex.gma.core.R.id.listLineSecondaryText);
                            }
                        }
                    }
                    switch (data.mAttribute) {
                        // For the AUI name "menubar", matched case-insensitively, the answer is
                        // whether the navigation drawer of the enclosing user interface is
                        // enabled, not the state of any view. Otherwise a View reports isEnabled,
                        // and a menu component leaves the result empty.
                        case ACTIVE:
                            if (data.mAuiName.toLowerCase(Locale.getDefault()).equals("menubar")) {
                                    result = String.valueOf(controllerNode.getAncestor(UserInterfaceNode.class).getController().isDrawerEnabled());
                            } else if (component instanceof View) {
                                View view = (View) component;
                                result = String.valueOf(view.isEnabled());
                            }
                            break;
                        // The colour source depends on the element. Buttons, labels and other
                        // views read the background of the component view; a spinner reads the row
                        // built for its selected position; a radio button reads its enclosing
                        // RadioGroup; a value node reads the colour held in its model rather than
                        // anything drawn. ColorHelper.intColorToRGBString formats each colour, and
                        // a null colour leaves the result empty.
                        case BACKGROUND_COLOR:
                            if (controllerNode instanceof ButtonNode) {
                                Integer color = StyleHelper.getBackgroundColor((View) component);
                                if (color != null) {
                                    result = ColorHelper.intColorToRGBString(color);
                                }
                            } else if (component instanceof Spinner) {
                                int position = ((Spinner) component).getSelectedItemPosition();
                                SpinnerAdapter adapter = ((Spinner) component).getAdapter();
                                // getView with a null convertView and a null parent builds a fresh
                                // row for the selected position instead of reading the one on
                                // screen. The cast requires the adapter's rows to be TextViews. A
                                // spinner with no selection passes position -1 here.
                                TextView item = (TextView) adapter.getView(position, null, null);

                                if (item != null) {
                                    Integer color = StyleHelper.getBackgroundColor(item);
                                    if (color != null) {
                                        result = ColorHelper.intColorToRGBString(color);
                                    }
                                }
                            } else if (component instanceof FRadioButton) {
                                // The radio button's direct parent must be this client's
                                // RadioGroup, or the cast throws.
                                Integer color = StyleHelper.getBackgroundColor((RadioGroup) ((FRadioButton) component).getParent());
                                if (color != null) {
                                    result = ColorHelper.intColorToRGBString(color);
                                }
                            } else {
                                Integer color;
                                if (controllerNode instanceof LabelNode) {
                                    color = StyleHelper.getBackgroundColor((View) component);
                                } else if (controllerNode instanceof ValueNode) {
                                    // Color.parseColor throws IllegalArgumentException for a
                                    // string it cannot parse, so the model's colour must be in a
                                    // form it accepts, such as "#RRGGBB". The view is not
                                    // consulted for value nodes.
                                    color = Color.parseColor(((ValueNode) controllerNode).getAuiColor().getColorRGB());
                                } else {
                                    color = StyleHelper.getBackgroundColor((View) component);
                                }

                                if (color != null) {
                                    result = ColorHelper.intColorToRGBString(color);
                                }
                            }
                            break;
                        // Masks the typeface style with Typeface.BOLD, so BOLD_ITALIC (3 & 1 = 1)
                        // reports "true" and ITALIC (2 & 1 = 0) reports "false". A component that
                        // is not a TextView falls back to the edit field of a button-edit
                        // controller. With no typeface at all, the answer is "false".
                        case BOLD:
                            int bold = 0;
                            if (component instanceof TextView) {
                                TextView view = (TextView) component;
                                if (view.getTypeface() != null) {
                                    bold = view.getTypeface().getStyle() & Typeface.BOLD;
                                }
                            } else if (abstractController instanceof ButtonEditController) {
                                ButtonEditController buttonEditController = (ButtonEditController) abstractController;
                                TextView editTextView = buttonEditController.getEdit();
                                if (editTextView != null && editTextView.getTypeface() != null) {
                                    bold = editTextView.getTypeface().getStyle() & Typeface.BOLD;
                                }
                            }
                            result = String.valueOf(bold == Typeface.BOLD);
                            break;
                        // A controller with a completer answers with the number of completer
                        // items, and the inner break leaves the switch at once. Otherwise a
                        // GeneroListView counts its visible children; it is checked before the
                        // general ViewGroup branch, so it wins if it also is one. Any other
                        // ViewGroup counts all its children, and anything else reports 0.
                        case COUNT:
                            if (abstractController instanceof ICompletableController) {
                                ICompletableController completableController = (ICompletableController) abstractController;
                                if (completableController.getCompleterController() != null) {
                                    result = String.valueOf(completableController.getCompleterController().getItems().size());
                                    break;
                                }
                            }

                            int count = 0;
                            if (component instanceof GeneroListView) {
                                count = ((GeneroListView) component).getContainerVisibleChildCount();
                            } else if (component instanceof ViewGroup) {
                                count = ((ViewGroup) component).getChildCount();
                            }
                            result = String.valueOf(count);
                            break;
                        // Reports the selection start of a TextView, and CURSOR2 below reports the
                        // end; with a plain caret both equal the caret offset. A component that is
                        // not a TextView sets the result to null rather than the empty string.
                        case CURSOR1:
                            String cursor = null;
                            if (component instanceof TextView) {
                                cursor = String.valueOf(((TextView) component).getSelectionStart());
                            }
                            result = cursor;
                            break;

                        case CURSOR2:
                            String cursor2 = null;
                            if (component instanceof TextView) {
                                cursor2 = String.valueOf(((TextView) component).getSelectionEnd());
                            }
                            result = cursor2;
                            break;
                        // Reports the view's visible part in global coordinates as "left top width
                        // height"; for example, a visible rectangle from (10,20) to (110,70) gives
                        // "10 20 100 50". The braces give r and view their own scope inside the
                        // shared switch body.
                        case DESKTOP_AVAILABLE_GEOMETRY: {
                            Rect r = new Rect();
                            try {
                                View view = (View) component;
                                view.getGlobalVisibleRect(r);
                                result = r.left + " " + r.top + " " + r.width() + " " + r.height();
                            } catch (Exception e) {
                                // Component is not a view: leave the result empty
                            }
                            break;
                        }
                        // Only table controllers know a display type; every other controller
                        // yields the literal "unknown", not the empty string.
                        case DISPLAY_TYPE:
                            if (abstractController instanceof TableController) {
                                result = ((TableController) abstractController).getDisplayType();
                            } else {
                                result = "unknown";
                            }
                            break;
                        // Reads the button label's TextUtils.TruncateAt constant and lowercases
                        // its name, so END gives "end". Elements that are not buttons leave the
                        // result empty.
                        case ELLIPSIZE:
                            if (controllerNode instanceof ButtonNode) {
                                TextView textView = ((ButtonNode) controllerNode).getController().getButtonText();
                                result = textView.getEllipsize().name().toLowerCase(Locale.US);
                            }
                            break;
                        // hasFocus is true when the view or one of its descendants holds focus.
                        // The component must be a View here, because it is cast without a check.
                        case FOCUS:
                            result = String.valueOf(((View) component).hasFocus());
                            break;
                        // Combines the rendered typeface with the pitch declared in the model. The
                        // typeface comes from the component's text view, or a button's label, or a
                        // button-edit's field. The pitch starts from the nearest node carrying
                        // FONT_PITCH and is replaced by the element's own setting when it, or a
                        // form field's first layoutable child, declares one. With a pitch found, a
                        // Typeface.MONOSPACE typeface reports FIXED and anything else reports that
                        // pitch; with none found, the answer is DEFAULT whatever the typeface.
                        case FONT_PITCH:
                            Typeface typeface = null;
                            AbstractNode.FontPitch defaultOrVariableFP = null;

                            if (component instanceof TextView) {
                                TextView textView = ((TextView) component);
                                typeface = textView.getTypeface();

                            } else if (abstractController instanceof ButtonController) {
                                ButtonController buttonController = (ButtonController) abstractController;
                                TextView textView = buttonController.getButtonText();
                                if (textView != null) {
                                    typeface = textView.getTypeface();
                                }

                            } else if (abstractController instanceof ButtonEditController) {
                                ButtonEditController buttonEditController = (ButtonEditController) abstractController;
                                TextView editTextView = buttonEditController.getEdit();
                                if (editTextView != null) {
                                    typeface = editTextView.getTypeface();
                                }
                            }

                            // This function will return the first parent FontPitch to sync node FontPitch and control
                            AbstractNode parentWithFontPitch = controllerNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
                            if (parentWithFontPitch != null && parentWithFontPitch.hasAttribute(AbstractNode.AttributeType.FONT_PITCH)) {
                                defaultOrVariableFP = AbstractNode.FontPitch.fromDvmName(parentWithFontPitch.getAttribute(AbstractNode.AttributeType.FONT_PITCH));
                            }

                            // The element's own setting overrides the inherited one because it is
                            // assigned afterwards. A form field reads the setting from its first
                            // grid-layoutable child.
                            if (controllerNode instanceof AbstractGridLayoutableNode) {
                                if (controllerNode.hasAttribute(AbstractNode.AttributeType.FONT_PITCH)) {
                                    defaultOrVariableFP = ((AbstractGridLayoutableNode) controllerNode).getAuiFontPitch();
                                }
                            } else if (controllerNode instanceof FormFieldNode) {
                                AbstractGridLayoutableNode layoutableNode = controllerNode.getFirstChild(AbstractGridLayoutableNode.class);
                                if (layoutableNode != null && layoutableNode.hasAttribute(AbstractNode.AttributeType.FONT_PITCH)) {
                                    defaultOrVariableFP = layoutableNode.getAuiFontPitch();
                                }
                            }

                            if (defaultOrVariableFP != null) {
                                if (typeface != null) {
                                    // The comparison is by reference to the shared
                                    // Typeface.MONOSPACE instance, so only that exact object
                                    // counts as fixed; any other typeface reports the model's
                                    // pitch.
                                    result = String.valueOf(typeface == Typeface.MONOSPACE ? AbstractNode.FontPitch.FIXED.getDvmName() : defaultOrVariableFP.getDvmName());
                                }else {
                                    result = String.valueOf(defaultOrVariableFP.getDvmName());
                                }
                            }else{
                                result = String.valueOf(AbstractNode.FontPitch.DEFAULT.getDvmName());
                            }
                            break;

                        // A button image counts as enabled only when it is drawn fully opaque, at
                        // alpha 0xFF (255). Any lower alpha, such as 128, gives "false", as does
                        // any element that is not a button.
                        case IMAGE_ENABLED:
                            boolean enabledResult = false;
                            if (controllerNode instanceof ButtonNode) {
                                enabledResult = ((ButtonNode) controllerNode).getController().getImageView().getImageAlpha() == 0xFF;
                            }
                            result = String.valueOf(enabledResult);
                            break;

                        // IconicsDrawable font icons report "icon". Any other drawable reports
                        // "normal", including no drawable at all, since instanceof is false for
                        // null. Controllers that are not action controllers leave the result
                        // empty.
                        case IMAGE_TYPE:
                            if (abstractController instanceof AbstractActionController) {
                                result = ((AbstractActionController) abstractController).getImageDrawable() instanceof IconicsDrawable ? "icon" : "normal";
                            }
                            break;

                        // Only GeneroIconicsDrawable images have a font: the icon's typeface name
                        // is preferred, and the drawable's own font name is the fallback. The name
                        // is lowercased and matched by prefix, so a name starting with "material"
                        // gives MATERIAL_DESIGN and one starting with "fontawesome" gives
                        // FONTAWESOME. Any other font leaves the result empty.
                        case IMAGE_FONT_NAME:
                            if (abstractController instanceof AbstractActionController) {
                                Drawable drawable = ((AbstractActionController) abstractController).getImageDrawable();

                                if (drawable instanceof GeneroIconicsDrawable) {
                                    String fontName = null;

                                    if (((GeneroIconicsDrawable) drawable).getIcon() != null) {
                                        fontName = ((GeneroIconicsDrawable) drawable).getIcon().getTypeface().getFontName();
                                    } else if (((GeneroIconicsDrawable) drawable).getFontName() != null) {
                                        fontName = ((GeneroIconicsDrawable) drawable).getFontName();
                                    }

                                    if (fontName != null) {
                                        fontName = fontName.toLowerCase(Locale.US);

                                        if (fontName.startsWith("material")) {
                                            result = "MATERIAL_DESIGN";
                                        } else if (fontName.startsWith("fontawesome")) {
                                            result = "FONTAWESOME";
                                        }
                                    }
                                }
                            }
                            break;

                        // The first matching source decides: a menu item's icon, or an image
                        // button's drawable, which must also be visible. Next come the image view
                        // of an image or button controller, then, for a form field, an image
                        // controller's view or the button image inside an XEdit layout. The XEdit
                        // branch requires the component to be a LinearLayout holding
                        // R.id.xEditButtonImage. shownResult is declared here but also used by
                        // SHOWN further down, since every case shares the switch body's scope.
                        case IMAGE_PRESENT:
                            boolean shownResult = false;
                            if (component instanceof MenuItem) {
                                shownResult = ((MenuItem) component).getIcon() != null;
                            } else if (component instanceof ImageButton) {
                                ImageButton imageButton = (ImageButton) component;
                                shownResult = imageButton.getDrawable() != null && imageButton.getDrawable().isVisible();
                            } else if (controllerNode instanceof ImageNode) {
                                shownResult = ((ImageNode) controllerNode).getController().getImageView().getDrawable() != null;
                            } else if (controllerNode instanceof ButtonNode) {
                                shownResult = ((ButtonNode) controllerNode).getController().getImageView().getDrawable() != null;
                            }else if(controllerNode instanceof FormFieldNode && abstractController instanceof ImageController){
                                shownResult = ((ImageController) abstractController).getImageView().getDrawable() != null;
                            }else if(controllerNode instanceof FormFieldNode && abstractController instanceof XEditController){
                                LinearLayout buttonLayout = ((LinearLayout) component);
                                ImageView buttonImage = buttonLayout.findViewById(R.id.xEditButtonImage);
                                shownResult = buttonImage.getDrawable() != null;
                            }
                            result = String.valueOf(shownResult);
                            break;

                        // Takes the drawable from the same sources as IMAGE_PRESENT, except image
                        // nodes. A colour is reported only for IconicsDrawable font icons, through
                        // getColor; bitmap images or no image leave the result empty. drawable,
                        // declared here, stays in scope for the later cases.
                        case IMAGE_COLOR:
                            Drawable drawable = null;
                            if (component instanceof MenuItem) {
                                drawable = ((MenuItem) component).getIcon();
                            } else if (component instanceof ImageButton) {
                                ImageButton imageButton = (ImageButton) component;
                                drawable = imageButton.getDrawable();
                            } else if (controllerNode instanceof ButtonNode) {
                                drawable = ((ButtonNode) controllerNode).getController().getImageView().getDrawable();
                            } else if(controllerNode instanceof FormFieldNode && abstractController instanceof ImageController){
                                drawable = ((ImageController) abstractController).getImageView().getDrawable();
                            }else if(controllerNode instanceof FormFieldNode && abstractController instanceof XEditController) {
                                LinearLayout buttonLayout = ((LinearLayout) component);
                                ImageView buttonImage = buttonLayout.findViewById(R.id.xEditButtonImage);
                                drawable = buttonImage.getDrawable();
                            }

                            if(drawable != null && drawable instanceof IconicsDrawable) {
                                IconicsDrawable fontDrawable = (IconicsDrawable) drawable;
                                result = String.valueOf(ColorHelper.intColorToRGBString(fontDrawable.getColor()));
                            }

                            break;

                        // Only menu items are handled. ViewHelper finds the rendered view for the
                        // item, and the answer is true only when the item has an icon and that
                        // view shows non-empty text. If no rendered view is found the answer is
                        // "false"; a non-menu component leaves the result empty.
                        case IMAGE_TEXT_PRESENT:
                            if (component instanceof MenuItem) {
                                MenuItem menuItem = (MenuItem) component;

                                TextView textView = ViewHelper.getMenuItemView(controllerNode.getApplication().getActivity(), menuItem);
                                if (textView != null) {
                                    String textViewText = textView.getText().toString();
                                    Drawable menuItemIcon = menuItem.getIcon();

                                    result = String.valueOf(menuItemIcon != null && !textViewText.isEmpty());
                                } else {
                                    result = String.valueOf(false);
                                }
                            }
                            break;

                        // Height in pixels, which is 0 until the view has been laid out.
                        case HEIGHT:
                            if (component instanceof View) {
                                View view = (View) component;
                                result = String.valueOf(view.getHeight());
                            }
                            break;

                        // For "menubar" the answer is the inverse of the navigation view's
                        // isShown, which also turns true when an ancestor is hidden. For other
                        // views only the view's own visibility counts, with GONE or INVISIBLE
                        // giving "true", so a VISIBLE view inside a hidden parent reports "false".
                        // Menu items and submenus report the inverse of their visible flag.
                        case HIDDEN:
                            if (data.mAuiName.toLowerCase(Locale.getDefault()).equals("menubar")) {
                                    result = String.valueOf(!controllerNode.getAncestor(UserInterfaceNode.class).getController().getNavigationView().isShown());
                            } else if (component instanceof View) {
                                View view = (View) component;
                                boolean androidHidden = view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE;
                                result = String.valueOf(androidHidden);
                            } else if (component instanceof MenuItem) {
                                result = String.valueOf(!((MenuItem) component).isVisible());
                            } else if (component instanceof SubMenu) {
                                result = String.valueOf(!((SubMenu) component).getItem().isVisible());
                            }
                            break;

                        // Gravity is read from an image controller first, then from a TextView
                        // component, then from a button controller. START (0x00800003) and END
                        // (0x00800005) are tested before CENTER_HORIZONTAL (0x01) because both
                        // contain that bit. For example, END | CENTER_VERTICAL (0x00800015) fails
                        // the START test, since masking gives 0x00800001, then passes END and
                        // gives "RIGHT". A TextView whose gravity has neither START nor END leaves
                        // the result empty.
                        case ALIGNMENT:
                        case HORIZONTAL_ALIGNMENT:
                            // gravity is declared here and reused by JUSTIFY and
                            // VERTICAL_ALIGNMENT, each of which assigns it before use.
                            int gravity;
                            if (abstractController instanceof ImageController) {
                                gravity = ((ImageController) abstractController).getAlignmentGravity();
                                if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                                    result = "CENTER_HORIZONTAL";
                                } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
                                    result = "CENTER";
                                }
                            } else if (component instanceof TextView) {
                                gravity = ((TextView) component).getGravity();
                                if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                }
                            } else if (abstractController instanceof ButtonController) {
                                gravity = ((ButtonController) abstractController).getAlignmentGravity();
                                if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.START) == Gravity.START) {
                                    result = "LEFT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                } else if ((gravity & Gravity.END) == Gravity.END) {
                                    result = "RIGHT";
                                } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                                    result = "CENTER_HORIZONTAL";
                                } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
                                    result = "CENTER";
                                }
                            }
                            break;

                        // Classifies the view by where it sits across the display. Its left edge
                        // from getLocationOnScreen is compared with half the display width, and a
                        // view that crosses the middle counts as CENTER only if it lies within the
                        // inner two thirds. Non-View components leave the result empty.
                        case HORIZONTAL_SCREEN_POSITION:
                            if (component instanceof View) {
                                View view = (View) component;
                                // getSize gives the display width in pixels, the same unit as the
                                // on-screen location read next.
                                Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);
                                int[] locations = new int[2];
                                view.getLocationOnScreen(locations);
                                // Both thresholds use integer division before widening, e.g. a
                                // 1000 px width gives sideMargin 166.0 and a half of 500. On a 1080 px
                                // display (half 540, sideMargin 180): x=600 gives RIGHT. x=200 with
                                // width 600 (right edge 800 ≤ 900) gives CENTER. x=100 with width
                                // 600 gives UNKNOWN because it starts inside the first sixth.
                                // x=100 with width 300 (right edge 400 ≤ 540) gives LEFT. A view
                                // starting at x=0 is LEFT whatever its width.
                                float sideMargin = size.x / 6;
                                if (locations[0] >= size.x / 2) {
                                    result = "RIGHT";
                                } else if (locations[0] != 0 && locations[0] + view.getWidth() > size.x / 2) {
                                    if (locations[0] >= sideMargin && (locations[0] + view.getWidth() <= size.x - sideMargin)) {
                                        result = "CENTER";
                                    } else {
                                        result = "UNKNOWN";
                                    }
                                } else {
                                    result = "LEFT";
                                }
                            }
                            break;

                        // Serialises the completer's items as a JSON array of each ItemNode's
                        // toString, so two items become a two-element array of strings and an
                        // empty completer gives "[]". A controller without a completer leaves the
                        // result empty.
                        case ITEMS:
                            if (abstractController instanceof ICompletableController) {
                                ICompletableController completableController = (ICompletableController) abstractController;
                                if (completableController.getCompleterController() != null) {
                                    JSONArray jsonArray = new JSONArray();
                                    for (ItemNode itemNode : ((ICompletableController) abstractController).getCompleterController().getItems()) {
                                        jsonArray.put(itemNode.toString());
                                    }
                                    result = jsonArray.toString();
                                }
                            }
                            break;

                        // Reports the TextView's input type as space-separated InputType constant
                        // names built by humanReadableInputType.
                        case INPUT_TYPE:
                            if (component instanceof TextView) {
                                TextView textView = (TextView) component;
                                result = humanReadableInputType(textView.getInputType());
                            }
                            break;

                        // For a value node, the requested node (not controllerNode) is cast to
                        // ValueNode. Its controller's view counts as a password when it hides text
                        // with PasswordTransformationMethod. An EditText is judged by its input
                        // type alone: masking with TYPE_MASK_CLASS | TYPE_MASK_VARIATION drops
                        // flags before comparing, so TYPE_CLASS_TEXT |
                        // TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS still
                        // matches. Other TextViews fall back to the transformation method.
                        case IS_PASSWORD:
                            if (controllerNode instanceof ValueNode) {
                                ValueNode valueNode = (ValueNode) node;
                                View view = valueNode.getController().getViewForValueNode(valueNode);
                                if (view instanceof TextView) {
                                    result = String.valueOf(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod);
                                }
                            } else if (component instanceof EditText) {
                                int inputClassAndVariation = ((EditText) component).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
                                boolean isPassword = inputClassAndVariation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                                                || inputClassAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                                || inputClassAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                                                || inputClassAndVariation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                result = String.valueOf(isPassword);
                            } else if (component instanceof TextView) {
                                result = String.valueOf(((TextView) component).getTransformationMethod() instanceof PasswordTransformationMethod);
                            }
                            break;

                        // True only when the action node is flagged floating and the window's root
                        // layout holds exactly one FloatingActionButton whose tag equals
                        // FloatingActionButtonController.TAG_FLOATING_ACTION_BUTTON. With more
                        // than one, raiseError reports it and the break leaves the result empty.
                        // With none, the answer is "false".
                        case IS_FLOATING:
                            if (controllerNode instanceof AbstractActionNode) {
                                boolean isFloatingForNode = ((AbstractActionNode) controllerNode).isFloating();
                                boolean mainLayoutContainsFAB = false;

                                // Only the direct children of the window's root FrameLayout are
                                // scanned, so a FloatingActionButton nested deeper is not counted.
                                FrameLayout frameLayout= controllerNode.getAncestor(WindowNode.class).getController().getView(); // Main parent layout should only contain one floating action button

                                int childCount = frameLayout.getChildCount();
                                List<FloatingActionButton> floatingActionButtons = new ArrayList<>();

                                for (int i = 0; i < childCount; i++){
                                    if(frameLayout.getChildAt(i) instanceof com.google.android.material.floatingactionbutton.FloatingActionButton){
                                        floatingActionButtons.add((com.google.android.material.floatingactionbutton.FloatingActionButton)frameLayout.getChildAt(i));
                                    }
                                }
                                if(floatingActionButtons.size() > 1){
                                    raiseError("Main GMA layout should have one floating action button by window");
                                    break;
                                }else if(floatingActionButtons.size() == 1){
                                    FloatingActionButton floatingButton = floatingActionButtons.get(0);
                                    if(floatingButton.getTag().equals(FloatingActionButtonController.TAG_FLOATING_ACTION_BUTTON)){
                                        mainLayoutContainsFAB = true;
                                    }
                                }

                                result = String.valueOf(isFloatingForNode && mainLayoutContainsFAB);
                            }
                            break;
                        // Only a window shown as a split-view fragment answers; it reports
                        // landscape as the inverse of its split-view controller's portrait flag.
                        // Any other node leaves the result empty.
                        case IS_SPLIT_VIEW_LANDSCAPE:
                            if (controllerNode instanceof WindowNode) {
                                WindowNode windowNode = (WindowNode) controllerNode;
                                if (windowNode.isSplitViewFragment()) {

                                    WindowSplitViewController windowSplitViewController = windowNode.getSplitViewController();

                                    result = String.valueOf(!windowSplitViewController.isPortraitOrientation());
                                }
                            }
                            break;

                        // List menu controllers report their canShowImages flag; other controllers
                        // leave the result empty.
                        case LINE_IMAGE_PLACEHOLDER_PRESENT:
                            if (abstractController instanceof ListMenuController) {
                                result = String.valueOf(((ListMenuController) abstractController).canShowImages());
                            }
                            break;

                        // Unlike ALIGNMENT, the answer is lowercase and never empty: gravity is
                        // reset to 0, so a non-TextView matches no mask and gives "unknown". START
                        // and END come before CENTER_HORIZONTAL for the same shared-bit reason, so
                        // Gravity.CENTER (0x11) fails both and reaches "center" through its 0x01
                        // bit.
                        case JUSTIFY:
                            gravity = 0;
                            if (component instanceof TextView) {
                                gravity = ((TextView) component).getGravity();
                            }
                            if ((gravity & Gravity.START) == Gravity.START) {
                                result = "left";
                            } else if ((gravity & Gravity.START) == Gravity.START) {
                                result = "left";
                            } else if ((gravity & Gravity.END) == Gravity.END) {
                                result = "right";
                            } else if ((gravity & Gravity.END) == Gravity.END) {
                                result = "right";
                            } else if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                                result = "center";
                            } else {
                                result = "unknown";
                            }
                            break;

                        // SELECTION_END and SELECTION_START below read only EditText components.
                        // Any other component, including a plain TextView that CURSOR1 and CURSOR2
                        // accept, leaves the result empty.
                        case SELECTION_END:
                            if (component instanceof EditText) {
                                int selectionEnd = ((EditText) component).getSelectionEnd();
                                result = String.valueOf(selectionEnd);
                            }
                            break;

                        case SELECTION_START:
                            if (component instanceof EditText) {
                                int selectionStart = ((EditText) component).getSelectionStart();
                                result = String.valueOf(selectionStart);
                                Log.e(((EditText) component).isTextSelectable());
                            }
                            break;

                        // isShown requires the view and every ancestor to be VISIBLE. An ImageView
                        // also needs a drawable, so a visible ImageView with no image reports
                        // "false". shownResult is assigned here before use, as Java requires for a
                        // variable declared in an earlier case.
                        case SHOWN:
                            if (component instanceof View) {
                                shownResult = ((View) component).isShown();
                                if (component instanceof ImageView) {
                                    shownResult &= ((ImageView) component).getDrawable() == null ? false : true;
                                }
                                result = String.valueOf(shownResult);
                            }
                            break;

                        // Reports the controller node's isSingleLayoutableNode flag, whatever
                        // component was found.
                        case SINGLE_LAYOUTABLE:
                            result = String.valueOf(controllerNode.isSingleLayoutableNode());
                            break;

                        // COMMENT and PLACEHOLDER both return a hint: from an EditText component,
                        // else from a button-edit's edit field, else from a checkbox controller's
                        // view. A null hint leaves the result empty.
                        case COMMENT:
                        case PLACEHOLDER:
                            if (component instanceof EditText) {
                                CharSequence text = ((EditText)component).getHint();
                                if(text != null) {
                                    result = text.toString();
                                }
                            }else if(abstractController instanceof ButtonEditController) {
                                CharSequence text = ((ButtonEditController)abstractController).getEdit().getHint();
                                if(text != null) {
                                    result = text.toString();
                                }
                            }else if(abstractController instanceof CheckBoxController) {
                               CharSequence text = ((CheckBoxController)abstractController).getView().getHint();
                                if(text != null) {
                                    result = text.toString();
                                }
                            }
                            break;

                        // EditText is tested before TextView because an EditText is also a
                        // TextView, and its Editable may be null. Menu entries report their
                        // titles, and a spinner reports its selected item's toString. When the
                        // component is none of these, a value node (the requested node, not
                        // controllerNode) reads its controller's view, and a form field reads its
                        // title view.
                        case TEXT:
                            if (component instanceof EditText) {
                                Editable text =((EditText) component).getText();
                                if(text != null) {
                                    result = text.toString();
                                }
                            } else if (component instanceof Spinner) {
                                result = ((Spinner) component).getSelectedItem().toString();
                            } else if (component instanceof MenuItem) {
                                result = ((MenuItem) component).getTitle().toString();
                            } else if (component instanceof SubMenu) {
                                result = ((SubMenu) component).getItem().getTitle().toString();
                            } else if (component instanceof TextView) {
                                result = ((TextView) component).getText().toString();
                            } else if (node instanceof ValueNode) {
                                ValueNode valueNode = (ValueNode) node;
                                View view = valueNode.getController().getViewForValueNode(valueNode);
                                if (view instanceof TextView) {
                                    result = String.valueOf(((TextView) view).getText().toString());
                                }
                            } else if (controllerNode instanceof FormFieldNode) {
                                FormFieldController formFieldController = ((FormFieldNode) controllerNode).getFormFieldController();
                                if (formFieldController != null) {
                                    TextView titleView = formFieldController.getTitleView();
                                    if (titleView != null) {
                                        result = titleView.getText().toString();
                                    }
                                }
                            }
                            break;

                        // Only tables answer, with the visible child count of their
                        // GeneroListView, regardless of which component the lookup found.
                        case VISIBLE_CHILDREN_COUNT:
                            if (controllerNode instanceof TableNode) {
                                GeneroListView generoListView = ((TableNode) controllerNode).getController().getView();
                                result = String.valueOf(generoListView.getContainerVisibleChildCount());
                            }
                            break;

                        // Finds the character offset at the right edge of the visible rectangle,
                        // halfway down, and returns the text up to that offset; for "Hello world",
                        // an offset of 5 gives "Hello". Nothing is returned when the view has no
                        // visible part or the offset is 0 or 1.
                        case VISIBLE_TEXT:
                            if (component instanceof TextView) {
                                Rect r = new Rect();
                                if (((TextView) component).getGlobalVisibleRect(r)) {
                                    int offsetEnd = ((TextView) component).getOffsetForPosition(r.right, r.centerY());
                                    if (offsetEnd > 1) {
                                        String text = ((TextView) component).getText().toString();
                                        result = String.copyValueOf(text.toCharArray(), 0, offsetEnd);
                                    }
                                }
                            }
                            break;

                        // For buttons, the component must be a LinearLayout holding
                        // R.id.buttonText, whose current colour is read. Value nodes read the view
                        // their controller keeps for them, and other TextViews read their own
                        // colour. A spinner reads a freshly built row for the selected position,
                        // as in BACKGROUND_COLOR, and a button-edit reads its edit field. Here
                        // valueNode comes from controllerNode, unlike in IS_PASSWORD and TEXT.
                        case TEXT_COLOR:
                            if (controllerNode instanceof ButtonNode) {
                                LinearLayout layout = (LinearLayout) component;
                                TextView buttonText = layout.findViewById(R.id.buttonText);
                                result = ColorHelper.intColorToRGBString(buttonText.getCurrentTextColor());
                            } else if (controllerNode instanceof ValueNode) {
                                ValueNode valueNode = (ValueNode) controllerNode;
                                View view = valueNode.getController().getViewForValueNode(valueNode);
                                if (view instanceof TextView) {
                                    result = ColorHelper.intColorToRGBString(((TextView) view).getCurrentTextColor());
                                }
                            } else if (component instanceof TextView) {
                                result = ColorHelper.intColorToRGBString(((TextView)component).getCurrentTextColor());
                            } else if (component instanceof Spinner) {
                                int position = ((Spinner) component).getSelectedItemPosition();
                                SpinnerAdapter adapter = ((Spinner) component).getAdapter();
                                TextView item = (TextView) adapter.getView(position, null, null);
                                if (item != null) {
                                    result = ColorHelper.intColorToRGBString(item.getCurrentTextColor());
                                }
                            }else if(abstractController instanceof ButtonEditController){
                                result = ColorHelper.intColorToRGBString(((ButtonEditController)abstractController).getEdit().getCurrentTextColor());
                            }
                            break;

                        // getTextSize is in pixels, and FontSize.fromValue maps it to a named size
                        // whose constant is returned. When no size matches, the answer is the
                        // ratio to the activity's default text size; for example, 42 px against a
                        // 28 px default gives "1.5". Button labels are found inside the button's
                        // LinearLayout, and other non-TextView components leave the result empty.
                        case TEXT_SIZE:
                            float textSize;
                            if (controllerNode instanceof ButtonNode) {
                                LinearLayout layout = (LinearLayout) component;
                                TextView buttonText = layout.findViewById(R.id.buttonText);
                                textSize = buttonText.getTextSize();
                                AbstractNode.FontSize fontSize = AbstractNode.FontSize.fromValue(getCurrentActivity(), textSize);
                                if (fontSize != null) {
                                    result = String.valueOf(fontSize.getConstant());
                                } else {
                                    result = String.valueOf(textSize / ActivityHelper.getDefaultTextSize(getCurrentActivity()));
                                }
                            } else if (component instanceof TextView) {
                                textSize = ((TextView) component).getTextSize();
                                AbstractNode.FontSize fontSize = AbstractNode.FontSize.fromValue(getCurrentActivity(), textSize);
                                if (fontSize != null) {
                                    result = String.valueOf(fontSize.getConstant());
                                } else {
                                    result = String.valueOf(textSize / ActivityHelper.getDefaultTextSize(getCurrentActivity()));
                                }
                            }
                            break;

                        // Starts from "false", so elements that are not form fields answer false
                        // rather than empty. A form field reports whether its title view is
                        // visible on screen, according to ViewHelper.visibleOnScreen.
                        case TITLE_VISIBLE:
                            result = String.valueOf(false);
                            if(controllerNode instanceof FormFieldNode){
                               result = String.valueOf(ViewHelper.visibleOnScreen(((FormFieldNode) controllerNode).getFormFieldController().getTitleView()));
                            }
                            break;

                        // For a table, the answer is the first visible position from its
                        // controller. For other view groups, it is the index of the first child
                        // whose getLocalVisibleRect reports a visible part; for example, 2 when
                        // children 0 and 1 are scrolled out, or -1 when no child is visible.
                        // Components that are not view groups leave the result empty.
                        case VALUE:
                            if (component instanceof ViewGroup) {
                                ViewGroup viewGroup = ((ViewGroup)component);
                                if(abstractController instanceof TableController) {
                                    result = String.valueOf(((TableController) abstractController).getFirstVisiblePosition());
                                }else {
                                    Rect listViewBounds = new Rect();
                                    viewGroup.getHitRect(listViewBounds);

                                    View firstShownView = null;
                                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                        if (viewGroup.getChildAt(i).getLocalVisibleRect(listViewBounds)) {
                                            firstShownView = viewGroup.getChildAt(i);
                                            break;
                                        }
                                    }
                                    if (firstShownView != null) {
                                        result = String.valueOf(viewGroup.indexOfChild(firstShownView));
                                    } else {
                                        result = String.valueOf(-1);
                                    }
                                }
                            }
                            break;

                        // TOP (0x30) and BOTTOM (0x50) are tested before CENTER_VERTICAL (0x10)
                        // because both contain its bit, so TOP | START gives "TOP". Only image and
                        // button controllers are handled; text views leave the result empty.
                        case VERTICAL_ALIGNMENT:
                            if (abstractController instanceof ImageController) {
                                gravity = ((ImageController) abstractController).getAlignmentGravity();
                                if ((gravity & Gravity.TOP) == Gravity.TOP) {
                                    result = "TOP";
                                } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                    result = "BOTTOM";
                                } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                                    result = "CENTER_VERTICAL";
                                } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
                                    result = "CENTER";
                                }
                            } else if (abstractController instanceof ButtonController) {
                                gravity = ((ButtonController) abstractController).getAlignmentGravity();
                                if ((gravity & Gravity.TOP) == Gravity.TOP) {
                                    result = "TOP";
                                } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                                    result = "BOTTOM";
                                } else if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                                    result = "CENTER_VERTICAL";
                                } else if ((gravity & Gravity.CENTER) == Gravity.CENTER) {
                                    result = "CENTER";
                                }
                            }
                            break;

                        // For "menubar", the navigation view's isShown decides. A controller with
                        // a completer reports whether its popup is showing when the AUI name ends
                        // with COMPLETER_POPUP or starts with FIELD, both matched
                        // case-sensitively, and the inner break then ends the switch. Otherwise
                        // the view, or the rendered view of a menu item, is checked with
                        // ViewHelper.visibleOnScreen, and a missing view answers "false".
                        case VISIBLE:
                        case VISIBLE_ON_SCREEN:
                            if (data.mAuiName.toLowerCase(Locale.getDefault()).equals("menubar")) {
                                    result = String.valueOf(controllerNode.getAncestor(UserInterfaceNode.class).getController().getNavigationView().isShown());
                            } else {
                                if (abstractController instanceof ICompletableController) {
                                    ICompletableController completableController = (ICompletableController) abstractController;
                                    if (completableController.getCompleterController() != null && (data.mAuiName.endsWith("COMPLETER_POPUP") || data.mAuiName.startsWith("FIELD"))) {
                                        // isPopupShowing reports the edit's suggestion dropdown,
                                        // so the answer reflects the popup, not the field itself.
                                        boolean isPopupShowing = completableController.getEdit().isPopupShowing();
                                        result = String.valueOf(isPopupShowing);
                                        break;
                                    }
                                }

                                View view = null;
                                if (component instanceof View) {
                                    view = (View) component;
                                } else if (component instanceof MenuItem) {
                                    MenuItem menuItem = (MenuItem) component;

                                    view = ViewHelper.getMenuItemView(controllerNode.getApplication().getActivity(), menuItem);
                                }

                                if (view != null && ViewHelper.visibleOnScreen(view)) {
                                    result = String.valueOf(true);
                                } else {
                                    result = String.valueOf(false);
                                }
                            }
                            break;

                        // Width in pixels, which is 0 until the view has been laid out.
                        case WIDTH:
                            if (component instanceof View) {
                                View view = (View) component;
                                result = String.valueOf(view.getWidth());
                            }
                            break;

                        // Only the left padding, in pixels, is reported; the other three sides are
                        // not read.
                        case PADDING:
                            if (component instanceof View) {
                                View view = (View) component;
                                result = String.valueOf(view.getPaddingLeft());
                            }
                            break;

                        // Among the current constants, only UNKNOWN arrives here; fromName returns
                        // it for an unmatched name. The request is logged and the result stays
                        // empty.
                        default:
                            Log.e("[CLIENT][CONTROLLER] QA getAttribute: attribute not handled yet:  ", data.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Names the input class and each flag or variation it tests, separated by spaces.
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (0x81) gives "TYPE_CLASS_TEXT
     * TYPE_TEXT_VARIATION_PASSWORD", and TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL (0x2002)
     * gives "TYPE_CLASS_NUMBER TYPE_NUMBER_FLAG_DECIMAL". A class not listed here gives the empty
     * string.
     */
    private String humanReadableInputType(int inputType) {
        Log.v("private String humanReadableInputType(inputType='", inputType, "')");
        StringBuilder string = new StringBuilder();

        // TYPE_NULL is 0, so only an input type with no bits set gives "TYPE_NULL".
        if (inputType == InputType.TYPE_NULL) {
            string.append("TYPE_NULL");
        } else if ((inputType & InputType.TYPE_CLASS_DATETIME) == InputType.TYPE_CLASS_DATETIME) {
            string.append("TYPE_CLASS_DATETIME");
            if ((inputType & InputType.TYPE_DATETIME_VARIATION_DATE) == InputType.TYPE_DATETIME_VARIATION_DATE) {
                string.append(" TYPE_DATETIME_VARIATION_DATE");
            }
        }
        else if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            string.append("TYPE_CLASS_NUMBER");
            if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) == InputType.TYPE_NUMBER_FLAG_DECIMAL) {
                string.append(" TYPE_NUMBER_FLAG_DECIMAL");
            }
            if ((inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) == InputType.TYPE_NUMBER_FLAG_SIGNED) {
                string.append(" TYPE_NUMBER_FLAG_SIGNED");
            }
            if ((inputType & InputType.TYPE_NUMBER_VARIATION_PASSWORD) == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
                string.append(" TYPE_NUMBER_VARIATION_PASSWORD");
            }
        } else if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            string.append("TYPE_CLASS_TEXT");
            // Each listed flag or variation is tested as its own bit mask, so one value can add
            // several names. TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE |
            // TYPE_TEXT_FLAG_CAP_SENTENCES gives the class name followed by MULTI_LINE and then
            // CAP_SENTENCES, in the order of the tests below.
            if ((inputType & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                string.append(" TYPE_TEXT_VARIATION_EMAIL_ADDRESS");
            }
            if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                string.append(" TYPE_TEXT_VARIATION_PASSWORD");
            }
            if ((inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
                string.append(" TYPE_TEXT_FLAG_NO_SUGGESTIONS");
            }
            if ((inputType & InputType.TYPE_NUMBER_VARIATION_PASSWORD) == InputType.TYPE_NUMBER_VARIATION_PASSWORD) {
                string.append(" TYPE_NUMBER_VARIATION_PASSWORD");
            }
            if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE) {
                string.append(" TYPE_TEXT_FLAG_MULTI_LINE");
            }
            if ((inputType & InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
                string.append(" TYPE_TEXT_FLAG_CAP_SENTENCES");
            }
            if ((inputType & InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) == InputType.TYPE_TEXT_FLAG_AUTO_CORRECT) {
                string.append(" TYPE_TEXT_FLAG_AUTO_CORRECT");
            }
        } else if ((inputType & InputType.TYPE_CLASS_PHONE) == InputType.TYPE_CLASS_PHONE) {
            // The phone class adds no further names; its variations are not examined.
            string.append("TYPE_CLASS_PHONE");
        }
        return string.toString();
    }
}
