package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractMultipleValuesContainerNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FormFieldNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.widgets.FEditText;
import com.torberex.gma.core.android.Log;

public abstract class AbstractLayoutableController extends AbstractController {

	private final FEditText mReferenceTextView;

	/**
	 * Abstract constructor of a generic layoutable element. Usually a child of a form will not be directly add to the
	 * parent view but put in a wrapper. Even in this case you must turn on the proper layout (using layout params)
	 * 
	 * @param node {@link AbstractLayoutableNode} that configures the size
	 */
	public AbstractLayoutableController(AbstractNode node) {
		super(node);

		Log.v("public AbstractLayoutableController(node='", node, "')");

		// This view is never added to a layout. It only measures reference text for grid cell
		// sizes, and multi-line mode lets newline-separated text count as several lines of height.
		mReferenceTextView = new FEditText(getActivity());
		mReferenceTextView.setSingleLine(false);
		mReferenceTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Links the reference view to this controller.
		mReferenceTextView.setAbstractController(this);
	}

	// GETTERS

	/**
	 * @return View used as reference to compute this element view's width
	 */
	public TextView getReferenceTextView() {
		return mReferenceTextView;
	}

	/**
	 * @return horizontal padding and border width
	 */
	public int getGridMarginWidth() {
		// The default is zero. Subclasses add their padding and border here, and the grid adds it
		// to the fixed bounds.
		return 0;
	}

	/**
	 * @return vertical padding and border height
	 */
	public int getGridMarginHeight() {
		return 0;
	}

	/**
	 * @return extra width used to manage phase views (debug and/or borders)
	 */
	public abstract int getGridExtraWidth();

	/**
	 * @return extra height used to manage phase views (debug and/or borders)
	 */
	public abstract int getGridExtraHeight();

	// DELEGATES

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torberex.gma.client.controllers.IAbstractController#addViewToParent(com.torberex.gma.client.model.AbstractNode,
	 * android.view.View)
	 */
	@Override
	public void addViewToParent(AbstractNode child, AbstractController childController, View view) {

		Log.v("public void addViewToParent(child='", child, "', childController='", childController, "', view='",
				view, "')");

		// A child inside a multiple-values container is never added here, whatever its direct
		// parent is.
		AbstractMultipleValuesContainerNode multipleValuesContainerNode = child
				.getAncestor(AbstractMultipleValuesContainerNode.class);
		// check if any no multiple value element is added to multiple value element
		if (multipleValuesContainerNode != null) {
			Log.v("Child node ", child.getType(), " which have a multiple values parent node ",
					child.getParent().getType(), " cannot be added to the parent view");
			return;
		}

		// Check if this child is in a form field (WrappedWithLabel).
		if ((child.getParent() instanceof FormFieldNode)
				&& (((FormFieldNode) child.getParent()).getFormFieldController() != null)) {

			// A child of a form field whose controller exists goes through that controller;
			// otherwise it is added the normal way.
			AbstractController formFieldController = ((FormFieldNode) child.getParent()).getFormFieldController();
			formFieldController.addView(child, childController, view);
		} else {
			super.addViewToParent(child, childController, view);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.torberex.gma.client.controllers.AbstractController#onUpdateStyles(com.torberex.gma.client.model.AbstractNode
	 * .StylePseudoSelector[])
	 */
	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		super.onUpdateStyles(stylePseudoSelectors);

		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

		// Typeface and font size are copied onto the reference view so grid measurements match the
		// widget's text. On failure the view goes back to its default typeface or size.
		getStylesManager().apply(new OnStyleChangedListener() {

			@Override
			public void onTextTypefaceChanged(StylesManager.Status status, Typeface typeFace) {

				Log.v("public void onTextTypefaceChanged(status='", status, "', typeFace='", typeFace, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextTypeface(mReferenceTextView, typeFace);
				} else {
					StyleHelper.restoreTextTypeface(mReferenceTextView);
				}
			}

			@Override
			public void onTextFontSizeChanged(StylesManager.Status status, float fontSize) {

				Log.v("public void onTextFontSizeChanged(status='", status, "', fontSize='", fontSize, "')");

				if (status == StylesManager.Status.OK) {
					StyleHelper.applyTextFontSize(mReferenceTextView, fontSize);
				} else {
					StyleHelper.restoreTextFontSize(mReferenceTextView);
				}
			}

		}, getNode(), mReferenceTextView, StylesManager.Style.TEXT);
	}
}
