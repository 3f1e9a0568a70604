/*
 * Shows a combo box node as a read-only, single-line edit text that opens a dialog listing the
 * node's item children when clicked. The selected item's name is kept in mCurrentValueName as the
 * widget value, while the field displays that item's text. onSetAttribute refreshes the field from
 * node attributes such as visibility, value, colors, editability and font. Picking a row updates
 * the field, calls sendValueAndCursorsIfModified and may fire the dialog-touched action. Whether
 * the popup is open survives a save and restore of instance state, and onRemoved closes the popup
 * before detaching the view.
 */
package com.torberex.gma.client.controllers;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ActionNode;
import com.torberex.gma.client.model.ComboBoxNode;
import com.torberex.gma.client.model.IAttributeNode;
import com.torberex.gma.client.model.IValueContainerNode;
import com.torberex.gma.client.model.IValueNode;
import com.torberex.gma.client.model.ItemNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.FSpinnerEditText;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;

import java.util.Locale;

public final class ComboBoxController extends AbstractFocusableController implements IDecorationController
{
    private final ComboBoxNode mComboBoxNode;
    private final IValueContainerNode mContainerNode;
    private final IValueNode mValueNode;
    private FSpinnerEditText mEditText;
    /**
     * Holds the item name of the current selection, not its displayed text. It is set both by a
     * VALUE attribute and by a pick in the popup, and getWidgetValue returns it.
     */
    private String mCurrentValueName;
    /**
     * Non-null only while the dialog built by showPopup exists. The click, cancel and onRemoved
     * paths reset it to null, and its nullness is all that onSaveInstanceState stores.
     */
    private AlertDialog mPopup = null;
    /**
     * Bundle key under which the open or closed state of the popup is saved.
     */
    private static final String POPUP_VISIBLE = "POPUP_VISIBLE";

    public ComboBoxController(final ComboBoxNode comboBoxNode, IValueContainerNode valueContainerNode, IValueNode valueNode)
    {
        super(comboBoxNode);

        Log.v("public ComboBoxController(comboBoxNode='", comboBoxNode, "', valueContainerNode='", valueContainerNode, "', valueNode='", valueNode, "')");
        this.mComboBoxNode            = comboBoxNode;
        this.mContainerNode = valueContainerNode;
        this.mValueNode     = valueNode;

        // The field starts disabled and with InputType.TYPE_NULL, so no typing is possible. Only
        // the ACTIVE and DIALOG_TYPE attributes enable it, through isEditable.
        mEditText = new FSpinnerEditText(getActivity());
        mEditText.setFocusableInTouchMode(true);
        mEditText.setEnabled(false);
        mEditText.setEllipsize(TextUtils.TruncateAt.END);
        mEditText.setSingleLine(true);
        mEditText.setCursorVisible(false);
        mEditText.setInputType(InputType.TYPE_NULL);
        mEditText.setAbstractController(this);

    //
    // Forward click on the non-editable edit text to the popup
        mEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
            	Log.v("public void onClick(v='", v, "')");
                showPopup();
            }
        });
        // The view must be added to its parent before the listeners are registered on the node's
        // parent.
        addViewToParent(comboBoxNode, this, mEditText);

        registerListeners(comboBoxNode.getParent(), mEditText);
        // This controller's override only logs, so this call adds no listener.
        registerDialogTouchedListener();
    }

    @Override
    public int getGridExtraWidth()
    {
	//
	// 24dp reserved for the spinner dropdown image
	//
	final int spinnerWidth            = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics()));
	final int paddingAndMarginsWidths = mEditText.getPaddingLeft() + mEditText.getPaddingRight();
	return spinnerWidth + paddingAndMarginsWidths;
    }

    @Override
    public int getGridExtraHeight()
    {
        // Only vertical padding is added, because the arrow takes width and not height.
        return mEditText.getPaddingTop() + mEditText.getPaddingBottom();
    }

    //******************************************************************************************
    // Styles management
    //******************************************************************************************

    private void onUpdateStyles(final TextView textView, final AbstractNode.StylePseudoSelector... stylePseudoSelectors)
    {
    	Log.v("private void onUpdateStyles(textView='", textView, "', stylePseudoSelectors='", stylePseudoSelectors, "')");
        // Each callback applies the new value when the status is OK and restores the default for
        // that origin otherwise. The same listener serves the edit text and every popup row.
        final OnStyleChangedListener listener = new OnStyleChangedListener()
        {
            @Override
            public void onBackgroundColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
            {
            	Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");
                if(status == StylesManager.Status.OK)
                    StyleHelper.applyBackgroundColor(textView, colorId, from);
                else
                    StyleHelper.restoreBackgroundColor(textView, from);
            }

            @Override
            public void onTextColorChanged(final StylesManager.Status status, final int colorId, final StyleHelper.From from)
            {
            	Log.v("public void onTextColorChanged(status='", status, "', colorId='", colorId, "')");
                if(status == StylesManager.Status.OK)
                    StyleHelper.applyTextColor(textView, colorId, from);
                else
                    StyleHelper.restoreTextColor(textView, from);
            }

            @Override
            public void onTextTypefaceChanged(final StylesManager.Status status, final Typeface typeFace)
            {
            	Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");
                if(status == StylesManager.Status.OK)
                    StyleHelper.applyTextTypeface(textView, typeFace);
                else
                    StyleHelper.restoreTextTypeface(textView);
            }

            @Override
            public void onTextFontSizeChanged(final StylesManager.Status status, final float fontSize)
            {
            	Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");
                if(status == StylesManager.Status.OK)
                    StyleHelper.applyTextFontSize(textView, fontSize);
                else
                    StyleHelper.restoreTextFontSize(textView);
            }
        };

        // Requests all style kinds at once, so each callback above may fire for this text view.
        getStylesManager().apply(listener, mComboBoxNode, textView, StylesManager.Style.ALL);
    }

    @Override
    public void onUpdateStyles(final AbstractNode.StylePseudoSelector... stylePseudoSelectors)
    {
    	Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");
        // The base class styles first, then the edit text gets the node's styles through the
        // private overload.
        super.onUpdateStyles(stylePseudoSelectors);
        onUpdateStyles(mEditText, stylePseudoSelectors);
    }

    @Override
    public final void onSetAttribute(final IAttributeNode sourceAttributeNode, final AbstractNode.AttributeType attributeType)
    {
    	Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
        switch(attributeType)
        {
            case HIDDEN:
            	// Every visibility other than VISIBLE maps to GONE, so a hidden combo box frees
            	// its layout space.
            	if (mContainerNode.getAuiHidden() != AbstractNode.Visibility.VISIBLE)
            		mEditText.setVisibility(View.GONE);
            	else
            		mEditText.setVisibility(View.VISIBLE);
                break;
            case VALUE:
			// Keep a copy of the selected name, used as the widget value
		    mCurrentValueName = mValueNode.getAuiValue();
		    // Returns null when no item carries this name. Then the raw name is shown instead: a
		    // value "FR" with an item named FR whose text is "France" shows "France", while an
		    // unmatched value "XX" shows "XX". The tag always holds the name.
		    String text = getTextForName(mCurrentValueName);
                mEditText.setTag(mCurrentValueName);
                if (text != null) {
                    mEditText.setText(text);
                } else {
                    mEditText.setText(mCurrentValueName);
                }
                break;
            case COLOR:
            case REVERSE:
                // COLOR and REVERSE share one branch because the two together decide the result.
                // When reversed, the background takes the reversed color and the text color is
                // restored; otherwise the background is restored and the text takes the color.
                if (sourceAttributeNode.isAuiReverse())
                {
                    StyleHelper.applyBackgroundColor(getView(), reverseBackgroundColor((AbstractNode) sourceAttributeNode, sourceAttributeNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    StyleHelper.restoreTextColor(mEditText, StyleHelper.From.ATTRIBUTE);
                }
                else
                {
                	StyleHelper.restoreBackgroundColor(getView(), StyleHelper.From.ATTRIBUTE);
                	StyleHelper.applyTextColor(mEditText, sourceAttributeNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                }
                break;
            case ACTIVE:
                // When the field is editable, a non-empty placeholder wins over the comment as
                // hint; if both are empty, the old hint stays. A field that is not editable always
                // gets an empty hint.
                final boolean isEditabled = isEditable(mContainerNode);
                mEditText.setEnabled(isEditabled);
	    	    if(isEditabled)
		    {
			    final String placeHolder = mComboBoxNode.getAuiPlaceHolder();
			    final String comment     = mComboBoxNode.getAuiComment();
		        if(placeHolder != null && !placeHolder.isEmpty())
		        {
		            mEditText.setHint(placeHolder);
		        }
		        else if(comment != null && !comment.isEmpty())
		        {
		            mEditText.setHint(comment);
		        }
        	    }
        	    else
        	    {
        	        mEditText.setHint("");
            	    }
                break;
            case BOLD:
            	applyTypefaceStyle(mEditText, Typeface.BOLD, mComboBoxNode.isAuiBold());
                break;
            case FONT_PITCH:
                // The typeface is recomputed from the nearest FONT_PITCH and the node's own value,
                // not from the source attribute node.
                updateWidgetTypeFace(mEditText);
                break;
            case UNDERLINE:
                // Sets or clears only the underline bit, so other paint flags are kept.
                if (sourceAttributeNode.isAuiUnderline())
                    mEditText.setPaintFlags(mEditText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                else
                    mEditText.setPaintFlags(mEditText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                break;
            case DIALOG_TYPE:
                // Only the enabled state is recomputed here; the hint is left unchanged.
                mEditText.setEnabled(isEditable(mContainerNode));
                break;
                default:
                break;
        }
    }

    @Override
    public final View getView()
    {
        return mEditText;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
    	Log.v("public void onSaveInstanceState(state='", state, "')");
        // Stores only whether a popup was open, not which row was highlighted.
        state.putBoolean(POPUP_VISIBLE, this.mPopup != null);
    }

    @Override
    public void onRestoreInstanceState(Bundle state)
    {
    	Log.v("public void onRestoreInstanceState(state='", state, "')");
        // The null check keeps a restore from opening a second dialog when one is already showing.
        if (this.mPopup == null && state.getBoolean(POPUP_VISIBLE))
            this.showPopup();
    }

    @Override
    public final void onRemoved()
    {
    	Log.v("public void onRemoved()");
        // The dialog is dismissed and cleared before the view is removed, so no popup outlives the
        // field.
        if (mPopup != null)
        {
            mPopup.dismiss();
            mPopup = null;
        }
        removeViewFromParent(mComboBoxNode, mEditText);
    }

    @Override
    protected final String getNodeValue()
    {
        // Reads the value held by the node, which can lag behind getWidgetValue between a pick in
        // the popup and the node's update.
        return mValueNode.getAuiValue();
    }

    @Override
    protected final IValueNode getValueNode()
    {
        return mValueNode;
    }

    @Override
    protected final String getWidgetValue()
    {
        return mCurrentValueName;
    }

    @Override
    public void registerDialogTouchedListener()
    {
    	// Only logs. The constructor calls it once.
    	Log.v("public void registerDialogTouchedListener()");
    }

    /**
     * Find the text of a specific item node from the combo box
     * @param index The indexth node index
     * @return The text if any, otherwise empty string as default
     */
    private String getText(int index)
    {
    	// Defaults to an empty string when getChild finds no item, so callers such as getView can
    	// change its case without a null check.
    	String   result = "";
    	ItemNode item   = mComboBoxNode.getChild(ItemNode.class, index);

    	if (item != null) {
    	    result = item.getAuiText();
	    }
    	return result;
    }

    /**
     * Find the name of the specific item node from the combo box
     * @param index The indexth node index
     * @return The name if any, otherwise empty string as default
     */
    private String getName(int index)
    {
    	// Same lookup as getText but returns the item name, which is what becomes the selected
    	// value.
    	String   result = "";
    	ItemNode item   = mComboBoxNode.getChild(ItemNode.class, index);

    	if (item != null) {
    	    result = item.getAuiName();
	    }
    	return result;
    }

    private boolean isChecked (int index)
    {
    	// An empty node value leaves every row unchecked. Otherwise the first item whose name
    	// matches decides, and a row is checked only if that item's index equals the given
    	// position, so a later item with the same name is never checked.
    	if (mValueNode.getAuiValue().isEmpty() == true) return false;

    	for (ItemNode item : mComboBoxNode.getChildren(ItemNode.class))
    	{
	        if(item.getAuiName().equals(mValueNode.getAuiValue()))
		    {
        		return (item.getIndex() == index);
       		}
        }
	    return false;
    }

    /**
     * Find the text from the name
     * @param name Name of the selected node
     * @return The text if any, otherwise null as default
     */
    private String getTextForName(String name)
    {
    	String text = null;
    	// The first matching item wins. The null result for no match is what lets callers fall
    	// back to the raw name.
    	for(ItemNode item : mComboBoxNode.getChildren(ItemNode.class))
    	{
    	    if(item.getAuiName().equals(name))
    	    {
                text = item.getAuiText();
                break;
    	    }
    	}
    	return text;
    }

    public ListAdapter createAdapter()
    {
    	Log.v("public ListAdapter createAdapter()");
    	// 16sp converted to pixels is used as padding on all four sides of each new row.
    	int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getActivity().getResources().getDisplayMetrics());

    	// The ArrayAdapter gets no backing list. Count, item and view are overridden to read the
    	// node's ItemNode children directly, so the list shows the node's items as they are at
    	// each bind.
    	ListAdapter adapter =
    	new ArrayAdapter<ItemNode> (mComboBoxNode.getApplication().getActivity(),
                android.R.layout.simple_spinner_item)
        {

			@Override
			public int getCount()
			{
				return mComboBoxNode.getChildCount(ItemNode.class);
			}

			@SuppressWarnings("deprecation")
			@Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
				CheckedTextView view = null;
              	// Only newly created rows get the checkmark drawable, text appearance, padding and
              	// gravity; a recycled convertView already has them.
              	if (convertView == null)
              	{
                    view = new CheckedTextView(getActivity());
                    view.setCheckMarkDrawable(ActivityHelper.
							getAttribute(getActivity(), android.R.attr.listChoiceIndicatorMultiple).
							getDrawable(0));
                    view.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Medium);
                    view.setPadding(padding, padding, padding, padding);
                    view.setGravity(Gravity.START | Gravity.CENTER);
              	}
              	else
              		view = (CheckedTextView) convertView;

              	final CheckedTextView finalView = view;
           		// Styles are reapplied on every bind because a recycled row may still carry
           		// another row's settings.
           		onUpdateStyles(finalView);

              	String text = getText(position);
           		// Shift UP or DOWN changes only the displayed case, using the default locale; the
           		// name sent as the value is unchanged.
           		if (mComboBoxNode.getAuiShift() == AbstractNode.Shift.UP)
           			view.setText(text.toUpperCase(Locale.getDefault()));
           		else if (mComboBoxNode.getAuiShift() == AbstractNode.Shift.DOWN)
           			view.setText(text.toLowerCase(Locale.getDefault()));
           		else
           			view.setText(text);

                // The row of the current node value shows the multiple-choice check indicator.
                view.setChecked(isChecked(position));

           		// An explicit color attribute overrides the styled colors, with the same reverse
           		// rule used for the edit text in onSetAttribute.
           		if (mComboBoxNode.hasAuiColor() == true)
           		{
           			if (mComboBoxNode.isAuiReverse() == false)
           			{
           				StyleHelper.restoreBackgroundColor(view, StyleHelper.From.ATTRIBUTE);
           				StyleHelper.applyTextColor(view, mComboBoxNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
           			}
           			else
           			{
                    	StyleHelper.applyBackgroundColor(view, reverseBackgroundColor(mComboBoxNode, mComboBoxNode.getAuiColor()).getColorId(StyleHelper.From.ATTRIBUTE), StyleHelper.From.ATTRIBUTE);
                    	StyleHelper.restoreTextColor(view, StyleHelper.From.ATTRIBUTE);
           			}
           		}

	    	    // Font family, bold and underline are reapplied per bind for the same reason as
	    	    // the styles.
	    	    updateWidgetTypeFace(view);

	    	    if (mComboBoxNode.isAuiUnderline() == true)
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                else
                    view.setPaintFlags(view.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));

                return (view);
            }

			@Override
			public ItemNode getItem(int position) {
				return mComboBoxNode.getChild(ItemNode.class, position);
			}

			@Override
			public long getItemId(int position) {
				// The position doubles as the item id.
				return position;
			}
    	};
    	return adapter;
    }

    public void showPopup()
    {
        Log.v("public void showPopup()");
        // A fresh adapter is built on each show, so items added to the node since the last show
        // appear.
        ListAdapter adapter = createAdapter();
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());
        aBuilder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("public void onClick(dialog='", dialog, "', which='", which, "')");
                        // which is the clicked row position. Both the name and the text are looked
                        // up by that position.
                        mCurrentValueName = getName(which);
                        // The field shows the picked item at once, as a VALUE update would.
                        mEditText.setTag(mCurrentValueName);
                        mEditText.setText(getText(which));
                        ActionNode dialogTouchedNode = ComboBoxController.this.getDialogTouchedNode(mComboBoxNode);

                        // Get the text for the node value
                        String nodeValueText = ComboBoxController.this.getTextForName(ComboBoxController.this.getNodeValue());
                        if (nodeValueText == null) {
                        	nodeValueText = ComboBoxController.this.getNodeValue();
                        }

                        // Compare the selected name with the name held in the node value
                        if (!mCurrentValueName.equals(ComboBoxController.this.getNodeValue()) &&
                            dialogTouchedNode != null)
                        {
                           // The value is sent first in both branches. The action fires only when
                           // a dialog-touched node exists and the picked name differs from the
                           // node value; re-picking the current item just calls
                           // sendValueAndCursorsIfModified.
                           sendValueAndCursorsIfModified();
                           new ActionEvent(dialogTouchedNode).fire();
                        }
                        else
                        {
                        	sendValueAndCursorsIfModified();
                        }
                        // Clearing mPopup after dismissing makes a later onSaveInstanceState
                        // record the popup as closed.
                        dialog.dismiss();
                        mPopup = null;
                    }
                });

        // A cancel, such as back or an outside touch, closes the popup and leaves the value
        // untouched.
        aBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Log.v("public void onCancel(dialog='", dialog, "')");
                dialog.dismiss();
                mPopup = null;
            }
        });

        // mPopup is assigned before show, so getPopup and onSaveInstanceState see the dialog as
        // soon as it is visible.
        mPopup = aBuilder.create();
        mPopup.show();
    }

	private void updateWidgetTypeFace (TextView view)
	{
		Log.v("private void updateWidgetTypeFace(view='", view, "')");
		Typeface typeface = view.getTypeface();
		AbstractNode.FontPitch fp = null;

		// Retrieve the most nearest FONT_PITCH attribute
		AbstractNode fontPitchNode = mComboBoxNode.getFirstParentWithAttributeSet(AbstractNode.AttributeType.FONT_PITCH);
		// The nearest parent with FONT_PITCH is applied first, and then the node's own font pitch
		// overrides it. FIXED gives MONOSPACE and any other value gives DEFAULT; with neither set,
		// the current typeface stays.
		if (null != fontPitchNode)
		{
			fp = AbstractNode.FontPitch.fromDvmName(fontPitchNode.getAttribute(AbstractNode.AttributeType.FONT_PITCH));
			if (fp == AbstractNode.FontPitch.FIXED)
				applyTypeface(view, Typeface.MONOSPACE);
			else
				applyTypeface(view, Typeface.DEFAULT);
		}
		if (mComboBoxNode.hasAuiFontPitch())
		{
    		if (mComboBoxNode.getAuiFontPitch() == AbstractNode.FontPitch.FIXED)
    			applyTypeface(view, Typeface.MONOSPACE);
    		else
    			applyTypeface(view, Typeface.DEFAULT);
		}
		// Bold is applied after the family is chosen, so switching family does not drop the bold
		// state.
		applyTypefaceStyle(view, Typeface.BOLD, mComboBoxNode.isAuiBold());

		// The text color is applied only when the node is not reversed; in reverse mode the color
		// goes to the background instead.
		if (mComboBoxNode.hasAuiColor() == true && mComboBoxNode.isAuiReverse() == false)
    	    view.setTextColor(mComboBoxNode.getAuiColor().getColorId(StyleHelper.From.ATTRIBUTE));
	}

    /**
     * Returns null when no dialog is open.
     */
    public AlertDialog getPopup() {
	return mPopup;
    }
}
