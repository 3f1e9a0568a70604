/*
 * Renders one table row as a swipeable card with two text lines and an optional image, filled from
 * the first two columns of the enclosing table. The constructor finds the table node and its first
 * two columns, inflates the row layout and sends taps, long taps and menu-button taps to the
 * table's controller with this row's number. onSetAttribute and onUpdateStyles send changes of
 * value nodes and column decoration nodes to the main or secondary text view. invalidate
 * recomputes alignment and font pitch. The alignment rules for each text view are kept in a view
 * tag, so a later call can clear the old rules before it applies new ones.
 */
package com.torberex.gma.client.controllers;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.torberex.gma.client.cache.DrawableFactory;
import com.torberex.gma.client.model.AbstractDecorationNode;
import com.torberex.gma.client.model.AbstractLineController;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.IMenuActionNode;
import com.torberex.gma.client.model.TableActionNode;
import com.torberex.gma.client.model.TableColumnNode;
import com.torberex.gma.client.model.TableNode;
import com.torberex.gma.client.model.ValueNode;
import com.torberex.gma.client.model.WindowNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.ProgressImage;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.UriHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import thirdparty.com.daimajia.swipe.SwipeLayout;

/**
 * Controller for one row of a table, shown as a card inside a SwipeLayout whose swiping stays off
 * until enableSwipeToDelete turns it on.
 */
public class TableColumnLineController extends AbstractLineController {
    /**
     * Nearest TableNode above the value node passed to the constructor; every click, menu and
     * background-style call goes through it or its controller.
     */
    private final TableNode mTableNode;
    /**
     * The first and second column children of the table, in iteration order; the second stays null
     * when the table has only one column, and the JUSTIFY handling compares decoration ancestors
     * against these two.
     */
    private TableColumnNode mFirstTableColumn;
    private TableColumnNode mSecondTableColumn;

    private final SwipeLayout mSwipeLayout;
    private final CardView mCardView;
    private final LinearLayout mListLineContainerView;
    private final RelativeLayout mTextContainer;
    private final TextView mMainText;
    private final TextView mSecondaryText;
    private final FrameLayout mImageContainer;
    private final ProgressImage mImage;
    private final ImageView mRowBoundMenuButton;
    /**
     * Position 0 is the main text and position 1 the secondary text; value-node positions and
     * column indexes are mapped onto this array, so anything past position 1 has no view.
     */
    private final TextView[] mTextViews;

    /**
     * A row adds no extra width or height when laid out in a grid; both getters return 0.
     */
    @Override
    public int getGridExtraWidth() {
        return 0;
    }

    @Override
    public int getGridExtraHeight() {
        return 0;
    }

    public TableColumnLineController(ValueNode valueNode) {
        super(valueNode);
        Log.v("public TableColumnLineController(valueNode='", valueNode, "')");

        // The value node must sit below a TableNode, because the next statement dereferences the
        // result.
        mTableNode = valueNode.getAncestor(TableNode.class);

        final Iterable<TableColumnNode> tableColumns = mTableNode.getChildren(TableColumnNode.class);
        // next() is called only when a slot is filled, and the loop stops once both are set.
        // Example: with columns A, B, C, the first pass takes A, the second takes B, the third
        // breaks without reading C. With one column, hasNext() is false after A.
        for (Iterator<TableColumnNode> tableColumnsIterator = tableColumns.iterator(); tableColumnsIterator.hasNext(); ) {
            if (mFirstTableColumn == null) {
                mFirstTableColumn = tableColumnsIterator.next();
            } else if (mSecondTableColumn == null) {
                mSecondTableColumn = tableColumnsIterator.next();
            } else {
                break;
            }
        }

        // Inflated against the table controller's view, so the layout params match that parent,
        // but the row is not attached to it here.
        mSwipeLayout = createEmptyView(getCreationNode(), mTableNode.getController().getView());
        // Stores this controller under the multiple_values_view_controller key, so code that holds
        // only the row view can get back to it with getTag.
        mSwipeLayout.setTag(R.id.multiple_values_view_controller, this);
        mSwipeLayout.addSwipeListener(this);
        mSwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Swiping starts disabled; enableSwipeToDelete is the only method in this class that turns
        // it on.
        mSwipeLayout.setSwipeEnabled(false);

        // The line container is looked up inside the card rather than in the whole swipe layout.
        mCardView = (CardView) mSwipeLayout.findViewById(R.id.gmaWidgetTableLineCardView);
        mListLineContainerView = (LinearLayout) mCardView.findViewById(R.id.listLineContainer);
        mTextContainer = (RelativeLayout) mSwipeLayout.findViewById(R.id.listLineTextContainer);
        mMainText = (TextView) mSwipeLayout.findViewById(R.id.listLineMainText);
        mSecondaryText = (TextView) mSwipeLayout.findViewById(R.id.listLineSecondaryText);
        mImageContainer = (FrameLayout) mSwipeLayout.findViewById(R.id.listLineProgressImageContainer);
        mImage = (ProgressImage) mSwipeLayout.findViewById(R.id.listLineProgressImage);
        mRowBoundMenuButton = (ImageView) mSwipeLayout.findViewById(R.id.gmaWidgetLineMenuButton);

        // This order defines the index mapping used by getViewForValueNode,
        // getViewForDecorationNode and getValueNodeForView.
        mTextViews = new TextView[]{mMainText, mSecondaryText};

        // Plain string tag on the inner image view; it uses the untyped tag slot, apart from the
        // keyed view_image_load_by tag set when a drawable arrives.
        mImage.getImageView().setTag("IMAGE_TABLE_COLUMN_LINE");

        // The menu button only reports the row number to the table controller; the popup itself is
        // built by initAndShowPopupMenu.
        mRowBoundMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");

                mTableNode.getController().onRowBoundMenuButtonClicked(mTableNode, getRowNumberFromIndex());
            }
        });

        // Same layout as the all-left case of applyDefaultAlignmentRules: main on the left,
        // secondary on the left and below main. Applying it here also records the rules in each
        // view's tag, so the first later call has something to clear.
        applyAlignmentRules(mMainText, new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
        applyAlignmentRules(mSecondaryText, new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT), new LayoutParamsRule(RelativeLayout.BELOW, mMainText.getId()));

        mListLineContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("public void onClick(v='", v, "')");

                mTableNode.getController().onItemClicked(mTableNode, getRowNumberFromIndex());
            }
        });

        // Returning true consumes the long press, so Android does not also deliver a normal click
        // for the same gesture.
        mListLineContainerView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.v("public boolean onLongClick(v='", v, "')");

                mTableNode.getController().onItemLongClicked(mTableNode, getRowNumberFromIndex());
                return true;
            }
        });

        // The swipe layout is the root view, and getView returns the same object.
        setRootLayout(mSwipeLayout);
    }

    /**
     * Inflates gma_widget_table_line with the activity of the node's application as context, and
     * returns it without attaching it to parentView.
     */
    private static SwipeLayout createEmptyView(final AbstractNode node, final ViewGroup parentView) {
        Log.v("public TableLineLinearLayout createEmptyView(node='", node, "', parentView='", parentView, "')");

        final LayoutInflater layoutInflater = LayoutInflater.from(node.getApplication().getActivity());

        return (SwipeLayout) layoutInflater.inflate(R.layout.gma_widget_table_line, parentView, false);
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
        Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

        super.onUpdateStyles(stylePseudoSelectors);

        getStylesManager().apply(new OnStyleChangedListener() {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "', forced='", from, "')");

                if (status == StylesManager.Status.OK) {
                    StyleHelper.applyBackgroundColor(mCardView, colorId, from);
                } else {
                    StyleHelper.restoreBackgroundColor(mCardView, from);
                }
            }
        }, mTableNode, mCardView, StylesManager.Style.BACKGROUND);

    }

    @Override
    public SwipeLayout getView() {
        return mSwipeLayout;
    }

    @Override
    protected String getNodeValue() {
        // Multiple values but no simple value
        return null;
    }

    @Override
    protected String getWidgetValue() {
        // Multiple values but no simple value
        return null;
    }

    /**
     * Uses the index of the decoration's column ancestor: 0 gives the main text, 1 the secondary
     * text, 2 or more gives null. The decoration must have a TableColumnNode above it, because the
     * index is read without a null check.
     */
    private TextView getViewForDecorationNode(final AbstractDecorationNode decorationNode) {
        final TableColumnNode tableColumnNode = decorationNode.getAncestor(TableColumnNode.class);
        if (tableColumnNode.getIndex() < mTextViews.length) {
            return mTextViews[tableColumnNode.getIndex()];
        }
        return null;
    }

    @Override
    public TextView getViewForValueNode(final ValueNode valueNode) {
        TextView textView = null;

        final int index = getValueNodes().indexOf(valueNode);
        if ((index != -1) && (index < 2)) {
            textView = mTextViews[index];
        }

        return textView;
    }

    /**
     * Reverse of getViewForValueNode: counts the views before the matching one and uses that count
     * as a list index. Example: mSecondaryText gives index 1, which returns null when the row
     * holds only one value node.
     */
    private ValueNode getValueNodeForView(final View view) {
        int valueNodeIndex = 0;

        for (final TextView textView : mTextViews) {
            if (textView == view) {
                break;
            }

            valueNodeIndex++;
        }

        if (valueNodeIndex < getValueNodes().size()) {
            return getValueNodes().get(valueNodeIndex);
        }

        return null;
    }

    @Override
    public void registerDialogTouchedListener() {
        Log.v("public void registerDialogTouchedListener()");

        // Empty
    }

    @Override
    public void onValueNodeAdded(final ValueNode valueNode) {
        Log.v("public void onValueNodeAdded(valueNode='", valueNode, "')");

        // Empty
    }

    @Override
    public void onValueNodeRemoved(final ValueNode valueNode) {
        Log.v("public void onValueNodeRemoved(valueNode='", valueNode, "')");

        // Empty
    }

    @Override
    public void highlight(final boolean highlight) {
        Log.v("public void highlight(highlight='", highlight, "')");

        for (final ValueNode valueNode : getValueNodes()) {
            onUpdateStyles(valueNode);
        }

        if (highlight != isHighlighted()) {
            onUpdateStyles();

            setIsHighlighted(highlight);
        }

        onUpdateStyles();
    }

    @Override
    public void enableSwipeToDelete(IMenuActionNode actionNode) {
        Log.v("public void enableSwipeToDelete(enable='", actionNode, "')");
        super.enableSwipeToDelete(actionNode);
        mSwipeLayout.setSwipeEnabled(true);
    }

    @Override
    public void enableRowBoundActions(boolean enable) {
        Log.v("public void enableRowBoundActions(enable='", enable, "')");
        mRowBoundMenuButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public ViewGroup getRowboundActionsContainer() {
        return null;
    }

    /**
     * Builds a popup anchored to the menu button, with one item for each row-bound action that is
     * not hidden. Each item's id is the node's idRef, so the click handler can look the node up
     * again in the nodes manager. The label is the text when present, otherwise the name. Inactive
     * actions stay listed but disabled.
     */
    void initAndShowPopupMenu() {
        final PopupMenu popup = new PopupMenu(
            getCreationNode().getApplication().getActivity(),
            mRowBoundMenuButton);
        final Iterable<TableActionNode> actionNodes = mTableNode.getRowBoundActions();
        final Menu menu = popup.getMenu();
        for (TableActionNode node : actionNodes) {
            // An action is shown when it has no hidden attribute at all, or when that attribute
            // equals VISIBLE.
            if ((!node.hasAuiHidden()) || (node.getAuiHidden() == AbstractNode.Visibility.VISIBLE)) {
                final MenuItem item = menu.add(
                    Menu.NONE,
                    node.getIdRef(),
                    Menu.NONE,
                    node.hasAuiText() ? node.getAuiText() : node.getAuiName());
                item.setEnabled(node.isAuiActive());
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.v("public boolean onMenuItemClick(item='", item, "')");

                // The click is forwarded only when the table sits inside a window and the item id
                // still resolves to a node; in every case the handler returns true to mark the
                // click as handled.
                final WindowNode windowAncestor = mTableNode.getAncestor(WindowNode.class);
                if (windowAncestor != null) {
                    // The cast relies on every menu item id coming from a TableActionNode's idRef,
                    // as set when the menu was built.
                    final TableActionNode actionNode = (TableActionNode) mTableNode.getNodesManager().getNode(item.getItemId());
                    if (actionNode != null) {
                        mTableNode.getController().onRowBoundButtonClicked(mTableNode, getRowNumberFromIndex(), actionNode);
                    }
                }
                return true;
            }
        });

        popup.show();
    }


    @Override
    public void onSetAttribute(final AbstractNode node, final AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(node='", node, "', attributeType='", attributeType, "')");

        switch (node.getType()) {
            case VALUE:
                final ValueNode valueNode = (ValueNode) node;
                final TextView textView = getViewForValueNode(valueNode);

                if (textView != null) {
                    switch (attributeType) {
                        // COLOR and REVERSE share one path. In normal mode, the attribute color
                        // goes to the text and any attribute background on the parent is cleared.
                        // In reverse mode, the text color is restored and the parent gets the
                        // reversed background, so the two modes do not leave each other's colors
                        // behind.
                        case COLOR:
                        case REVERSE:
                            final View parent = (View) textView.getParent();

                            if (!valueNode.isAuiReverse()) {
                                StyleHelper.applyTextColor(
                                    textView,
                                    valueNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE),
                                    StyleHelper.From.ATTRIBUTE);

                                StyleHelper.restoreBackgroundColor(parent, StyleHelper.From.ATTRIBUTE);

                            } else {

                                StyleHelper.restoreTextColor(textView, StyleHelper.From.ATTRIBUTE);

                                StyleHelper.applyBackgroundColor(
                                    parent,
                                    reverseBackgroundColor(valueNode, valueNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE),
                                    StyleHelper.From.ATTRIBUTE);
                            }

                            break;
                        case BOLD:
                            applyTypefaceStyle(textView, Typeface.BOLD, valueNode.isAuiBold());
                            break;
                        // The OR sets and the AND-NOT clears only the underline bit; other paint
                        // flags, such as anti-aliasing, are kept.
                        case UNDERLINE:
                            if (valueNode.isAuiUnderline()) {
                                textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            } else {
                                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                            }
                            break;
                        case IMAGE:
                            // A missing or empty image hides the image area (else branch below).
                            // Any other value shows the container right away and requests the
                            // drawable asynchronously through the callbacks below.
                            if (valueNode.hasAuiImage() && !valueNode.getAuiImage().isEmpty()) {
                                mImageContainer.setVisibility(View.VISIBLE);

                                // Without an application or drawable factory, the container is
                                // shown but no load is started.
                                if ((valueNode.getApplication() != null) && (valueNode.getApplication().getDrawableFactory() != null)) {
                                    final IProgressDrawableRequester drawableRequester = new IProgressDrawableRequester() {
                                        @Override
                                        public void onLoading() {
                                            Log.v("public void onLoading()");

                                            mImageContainer.setVisibility(View.VISIBLE);
                                            mImage.flipToProgress();
                                        }

                                        @Override
                                        public final void onDrawableRetrieved(final Drawable drawable, DrawableFactory.LoadedBy loadedBy) {
                                            Log.v("public void onDrawableRetrieved(drawable='", drawable, "')");

                                            // The loader source is recorded even when the drawable
                                            // is null.
                                            mImage.getImageView().setTag(R.id.view_image_load_by, loadedBy);

                                            if (drawable != null) {
                                                mImage.flipToDrawable(drawable);

                                                // The table controller keeps one default-picture
                                                // visibility shared by all rows. The first drawable
                                                // to arrive sets it to VISIBLE, and this row's
                                                // container follows it.
                                                if (mTableNode.getController().getDefaultPictureVisibility() != View.VISIBLE) {
                                                    mTableNode.getController().setDefaultPictureVisibility(View.VISIBLE);

                                                    // Change visibility for the parent container
                                                    mImageContainer.setVisibility(mTableNode.getController().getDefaultPictureVisibility());
                                                }
                                            }
                                        }
                                    };

                                    // The same line-height dimension is used for width and height,
                                    // so images are requested as squares the size of one list
                                    // line.
                                    final float imageSize = valueNode.getApplication().getActivity().getResources().getDimension(R.dimen.list_line_height);
                                    valueNode.getApplication().getDrawableFactory().build(drawableRequester, valueNode).setUri(UriHelper.parseAndCleanUri(valueNode.getAuiImage())).setWidth(imageSize).setHeight(imageSize).fire();
                                }
                            } else if ((mImage.getImageView() != null) && (mImageContainer.getVisibility() == View.VISIBLE)) {
                                mImage.flipToEmpty();
                                mImageContainer.setVisibility(View.GONE);

                                mTableNode.getController().setDefaultPictureVisibility(View.GONE);
                            }

                            break;
                        case VALUE:
                            textView.setText(valueNode.getAuiValue());
                            break;
                        default:
                            break;
                    }
                }

                break;

            default:
                // Nodes that are neither value nodes nor decoration nodes are ignored.
                if (node instanceof AbstractDecorationNode) {
                    final AbstractDecorationNode decorationNode = (AbstractDecorationNode) node;
                    final TextView textDecorationAttachedView = getViewForDecorationNode(decorationNode);

                    if (textDecorationAttachedView != null) {
                        switch (attributeType) {
                            case IS_PASSWORD:
                                if (decorationNode.isAuiIsPassword()) {
                                    // A password transformation masks the displayed text; setting
                                    // null shows it as plain text again.
                                    textDecorationAttachedView.setTransformationMethod(new PasswordTransformationMethod());
                                } else {
                                    textDecorationAttachedView.setTransformationMethod(null);
                                }
                                break;
                            case COLOR:
                            case REVERSE:
                                final ValueNode linkedValueNode = getValueNodeForView(textDecorationAttachedView);
                                // A decoration's color applies only when the linked value node is
                                // missing or has no color of its own, so a value-node color always
                                // wins over the column decoration's color.
                                if ((linkedValueNode == null) || !linkedValueNode.hasAuiColor()) {
                                    final View textViewParent = (View) textDecorationAttachedView.getParent();

                                    if (!decorationNode.isAuiReverse()) {
                                        StyleHelper.applyTextColor(
                                            textDecorationAttachedView,
                                            decorationNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE),
                                            StyleHelper.From.ATTRIBUTE);

                                        StyleHelper.restoreBackgroundColor(textViewParent, StyleHelper.From.ATTRIBUTE);

                                    } else {
                                        StyleHelper.restoreTextColor(textDecorationAttachedView, StyleHelper.From.ATTRIBUTE);

                                        StyleHelper.applyBackgroundColor(
                                            textViewParent,
                                            reverseBackgroundColor(decorationNode, decorationNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE),
                                            StyleHelper.From.ATTRIBUTE);
                                    }

                                }

                                break;
                            case HIDDEN:
                                final AbstractNode.Visibility visibility = decorationNode.getAuiHidden();

                                // Any visibility other than VISIBLE hides the text with GONE,
                                // which removes it from the layout.
                                if (visibility != AbstractNode.Visibility.VISIBLE) {
                                    textDecorationAttachedView.setVisibility(View.GONE);
                                } else {
                                    textDecorationAttachedView.setVisibility(View.VISIBLE);
                                }

                                break;
                            case BOLD:
                                applyTypefaceStyle(textDecorationAttachedView, Typeface.BOLD, decorationNode.isAuiBold());
                                break;
                            case UNDERLINE:
                                if (decorationNode.isAuiUnderline()) {
                                    textDecorationAttachedView.setPaintFlags(textDecorationAttachedView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                } else {
                                    textDecorationAttachedView.setPaintFlags(textDecorationAttachedView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                                }
                                break;
                            case JUSTIFY:
                                // "right" and "center" map to their RelativeLayout verbs; any
                                // other value, including "left", keeps ALIGN_PARENT_LEFT.
                                int alignment = RelativeLayout.ALIGN_PARENT_LEFT;
                                switch (decorationNode.getAttribute(AbstractNode.AttributeType.JUSTIFY)) {
                                    case "right":
                                        alignment = RelativeLayout.ALIGN_PARENT_RIGHT;
                                        break;
                                    case "center":
                                        alignment = RelativeLayout.CENTER_HORIZONTAL;
                                        break;
                                    default:
                                        // Nothing
                                        break;
                                }

                                final LayoutParamsRule layoutParamsRule = new LayoutParamsRule(alignment);

                                // First, we remove the earlier ones
                                for (TextView view : mTextViews) {
                                    removeAlignmentRules(view, new LayoutParamsRule(RelativeLayout.BELOW));
                                }

                                // We set the current one following if we have one or two column(s) or the first one is multiple directly
                                final TableColumnNode tableColumnNode = decorationNode.getAncestor(TableColumnNode.class);
                                // When the first column changes, it gets the new alignment. If the
                                // second column's text already has the same alignment verb, it is
                                // put below the first. Example: second is "right" and first is now
                                // set to "right", so second becomes right-aligned below first.
                                // With different verbs, the two texts share one line.
                                if (tableColumnNode == mFirstTableColumn) {
                                    applyAlignmentRules(textDecorationAttachedView, layoutParamsRule);

                                    if (mSecondTableColumn != null) {
                                        final TextView secondTextDecorationAttachedView = getViewForDecorationNode(mSecondTableColumn.getFirstDescendant(AbstractDecorationNode.class));

                                        for (LayoutParamsRule localLayoutParamRule : getLayoutAlignmentRules(secondTextDecorationAttachedView)) {
                                            if (localLayoutParamRule.getRule() == layoutParamsRule.getRule()) {
                                                applyAlignmentRules(secondTextDecorationAttachedView, layoutParamsRule, new LayoutParamsRule(RelativeLayout.BELOW, textDecorationAttachedView.getId()));
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // When another column changes, the first text's rules are
                                    // checked. If they hold the same verb, this text goes below
                                    // the first, and the first is re-applied so its rules and tag
                                    // stay consistent. Otherwise this text only gets its alignment
                                    // and stays on the same line.
                                    final TextView firstTextDecorationAttachedView = getViewForDecorationNode(mFirstTableColumn.getFirstDescendant(AbstractDecorationNode.class));

                                    boolean firstValueNodeHasJustification = false;
                                    for (LayoutParamsRule localLayoutParamRule : getLayoutAlignmentRules(firstTextDecorationAttachedView)) {
                                        if (localLayoutParamRule.getRule() == layoutParamsRule.getRule()) {
                                            firstValueNodeHasJustification = true;
                                            break;
                                        }
                                    }

                                    if (firstValueNodeHasJustification) {
                                        applyAlignmentRules(textDecorationAttachedView, layoutParamsRule, new LayoutParamsRule(RelativeLayout.BELOW, firstTextDecorationAttachedView.getId()));
                                        applyAlignmentRules(firstTextDecorationAttachedView, layoutParamsRule);
                                    } else {
                                        applyAlignmentRules(textDecorationAttachedView, layoutParamsRule);
                                    }
                                }
                                break;
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onUpdateStyles(final ValueNode valueNode) {
        Log.v("public void onUpdateStyles(valueNode='", valueNode, "')");

        final AbstractDecorationNode styledNode;

        final TextView textView = getViewForValueNode(valueNode);
        if (textView != null) {
            styledNode = valueNode.getAncestor(TableColumnNode.class).getFirstChild(AbstractDecorationNode.class);

            getStylesManager().apply(new OnStyleChangedListener() {
                @Override
                public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                    Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "', forced='", from, "')");

                    final View parent = (View) textView.getParent();

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyBackgroundColor(parent, colorId, from);
                    } else {
                        StyleHelper.restoreBackgroundColor(parent, from);
                    }
                }

                @Override
                public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from) {
                    Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "', forced='", from, "')");

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyTextColor(textView, colorId, from);
                    } else {
                        StyleHelper.restoreTextColor(textView, from);
                    }
                }

                @Override
                public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace) {
                    Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyTextTypeface(textView, typeFace);
                    } else {
                        StyleHelper.restoreTextTypeface(textView);
                    }
                }

                @Override
                public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize) {
                    Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

                    if (status == StylesManager.Status.OK) {
                        StyleHelper.applyTextFontSize(textView, fontSize);
                    } else {
                        StyleHelper.restoreTextFontSize(textView);
                    }
                }
            }, styledNode, textView, StylesManager.Style.ALL);
        }
    }

    @Override
    public void invalidate() {
        Log.v("public void invalidate()");

        boolean applyDefaultAlignment = true;
        boolean isMainTextRightAligned = false;
        boolean isSecondaryTextRightAligned = false;

        // With a single value node, the loop never reaches the secondary text, so it starts
        // right-aligned. Example: if the main column is numeric, both flags become true, and
        // applyDefaultAlignmentRules keeps main on the left.
        if (getValueNodes().size() == 1) {
            isSecondaryTextRightAligned = true;
        }

        for (ValueNode localValueNode : getValueNodes()) {
            final TextView textView = getViewForValueNode(localValueNode);
            if (textView == null) {
                continue;
            }

            final TableColumnNode tableColumnNode = localValueNode.getAncestor(TableColumnNode.class);
            if (tableColumnNode == null) {
                // Every value node with a view must have a column ancestor with a decoration
                // child; breaking that rule fails fast with AssertionError.
                throw new AssertionError();
            }

            final AbstractDecorationNode decorationNode = tableColumnNode.getFirstChild(AbstractDecorationNode.class);
            if (decorationNode == null) {
                throw new AssertionError();
            }

            // A single decoration with JUSTIFY turns off the default alignment for the whole row,
            // leaving alignment to the JUSTIFY handling in onSetAttribute.
            if (decorationNode.hasAuiJustify()) {
                // One decoration justify is enough
                if (applyDefaultAlignment) {
                    applyDefaultAlignment = false;
                }
            } else {
                if (textView == mMainText) {
                    isMainTextRightAligned = tableColumnNode.isAuiNumAlign();
                } else {
                    // The secondary text is right-aligned when its column is numeric or its value
                    // is empty.
                    isSecondaryTextRightAligned = tableColumnNode.isAuiNumAlign() || localValueNode.getAuiValue().isEmpty();
                }
            }

            // The nearest ancestor that sets FONT_PITCH decides the font: FIXED gives monospace,
            // anything else the default family. Both keep the current style, such as bold, or
            // NORMAL when there is no typeface.
            final AbstractNode nearestNodeWithFontPitch = localValueNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
            if (nearestNodeWithFontPitch != null) {
                final Typeface previousTypeface = textView.getTypeface();
                if (AbstractNode.FontPitch.fromDvmName(nearestNodeWithFontPitch.getAttribute(AbstractNode.AttributeType.FONT_PITCH)) == AbstractNode.FontPitch.FIXED) {
                    textView.setTypeface(Typeface.MONOSPACE, (previousTypeface != null) ? previousTypeface.getStyle() : Typeface.NORMAL);
                } else {
                    textView.setTypeface(Typeface.DEFAULT, (previousTypeface != null) ? previousTypeface.getStyle() : Typeface.NORMAL);
                }
            }
        }

        if (applyDefaultAlignment) {
            applyDefaultAlignmentRules(isMainTextRightAligned, isSecondaryTextRightAligned);
        }

        final Iterable<TableActionNode> actionNodes = mTableNode.getRowBoundActions();
        enableRowBoundActions(actionNodes.iterator().hasNext());
    }

    /**
     * At most one text can be right-aligned; when both flags are set, the secondary text wins.
     * Right alignment puts both texts on one line at opposite sides; only the all-left case stacks
     * the secondary text below the main text.
     */
    private void applyDefaultAlignmentRules(boolean isMainTextRightAligned, boolean isSecondaryTextRightAligned) {
        Log.v("private void applyDefaultAlignmentRules(mainTextRightAligned='", isMainTextRightAligned, "', secondTextRightAligned='", isSecondaryTextRightAligned, "')");

        final ArrayList<LayoutParamsRule> firstTextLayoutRules = new ArrayList<>();
        final ArrayList<LayoutParamsRule> secondTextLayoutRules = new ArrayList<>();

        if (isMainTextRightAligned && isSecondaryTextRightAligned) {
            // both right aligned
            isMainTextRightAligned = false;
        }

        if (isMainTextRightAligned) {
            firstTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_RIGHT));
            secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
        } else if (isSecondaryTextRightAligned) {
            secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_RIGHT));
            firstTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
        } else {
            firstTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
            secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.ALIGN_PARENT_LEFT));
            secondTextLayoutRules.add(new LayoutParamsRule(RelativeLayout.BELOW, mMainText.getId()));
        }

        applyAlignmentRules(mMainText, firstTextLayoutRules.toArray(new LayoutParamsRule[firstTextLayoutRules.size()]));
        applyAlignmentRules(mSecondaryText, secondTextLayoutRules.toArray(new LayoutParamsRule[secondTextLayoutRules.size()]));
    }

    /**
     * Clears every verb stored in the view's tag (addRule with 0 removes a rule), then adds the
     * given rules. BELOW is anchored to its id, and other verbs are set to true. The given array
     * then becomes the new tag, so the next call clears exactly these rules. The view's params
     * must be RelativeLayout.LayoutParams.
     */
    private void applyAlignmentRules(final TextView textView, final LayoutParamsRule... layoutParamsRules) {
        Log.v("private void applyAlignmentRules(textView='", textView, "', layoutParamsRules='", layoutParamsRules, "')");

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();

        for (LayoutParamsRule layoutParamsRule : getLayoutAlignmentRules(textView)) {
            params.addRule(layoutParamsRule.getRule(), 0);
        }

        for (LayoutParamsRule layoutParamsRule : layoutParamsRules) {
            if (layoutParamsRule.hasId()) {
                params.addRule(layoutParamsRule.getRule(), layoutParamsRule.getId());
            } else {
                params.addRule(layoutParamsRule.getRule());
            }
        }

        textView.setTag(R.id.view_layout_params_rules, layoutParamsRules);
    }

    /**
     * Zeroes each given verb in the layout params and writes the rule list back to the tag as an
     * array. It returns early when the view has no layout params yet.
     */
    private void removeAlignmentRules(final TextView textView, final LayoutParamsRule... layoutParamsRules) {
        Log.v("private void removeAlignmentRules(textView='", textView, "', layoutParamsRules='", layoutParamsRules, "')");

        final ViewGroup.LayoutParams viewGroupParams = textView.getLayoutParams();
        if (viewGroupParams == null) {
            return;
        }

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewGroupParams;
        final List<LayoutParamsRule> layoutParamsRuleList = getLayoutAlignmentRules(textView);
        for (LayoutParamsRule layoutParamsRule : layoutParamsRules) {
            params.addRule(layoutParamsRule.getRule(), 0);
            layoutParamsRuleList.remove(layoutParamsRule);
        }
        textView.setTag(R.id.view_layout_params_rules, layoutParamsRuleList.toArray(new LayoutParamsRule[layoutParamsRuleList.size()]));
    }

    /**
     * Returns a fixed-size list backed by the tagged array. When the view has no tag, it returns a
     * new empty list that is not linked to the view.
     */
    private List<LayoutParamsRule> getLayoutAlignmentRules(final TextView textView) {
        final Object previousTagValue = textView.getTag(R.id.view_layout_params_rules);

        final List<LayoutParamsRule> layoutRules;
        if (previousTagValue != null) {
            layoutRules = Arrays.asList((LayoutParamsRule[]) previousTagValue);
        } else {
            layoutRules = new ArrayList<>();
        }

        return layoutRules;
    }

    /**
     * Pairs a RelativeLayout verb with an optional anchor view id, where -1 means no anchor. Rules
     * are compared through getRule(), not as objects.
     */
    private class LayoutParamsRule {
        private static final int INVALID = -1;

        private final int mRule;
        private final int mId;

        LayoutParamsRule(final int rule) {
            mRule = rule;
            mId = INVALID;
        }

        LayoutParamsRule(final int rule, final int id) {
            mRule = rule;
            mId = id;
        }

        int getRule() {
            return mRule;
        }

        int getId() {
            return mId;
        }

        /**
         * Decides whether applyAlignmentRules calls addRule with an anchor id or the one-argument
         * form.
         */
        boolean hasId() {
            return mId != INVALID;
        }
    }
}
