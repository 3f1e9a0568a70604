/*
 * Builds a grid layout for a model node and places each child view in it by cell position. The
 * constructor creates the grid sized in character cells and applies optional empty-column and
 * empty-row sizes from style attributes. addView turns a child node into layout params holding
 * position, span, flags and two callbacks that the grid calls later to get fixed pixel sizes.
 * Those callbacks use the static helpers, which either convert pixel units to device pixels or
 * measure the child controller's reference text view filled with sample characters. addView and
 * removeView rely on the grid field, which onRemoved sets to null, so they must not run after it.
 */
package com.torberex.gma.client.controllers;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.model.AbstractGridLayoutableNode;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.SizeAttribute;
import com.torberex.gma.client.widgets.GeneroGridLayout;
import com.torberex.gma.core.android.Log;

public abstract class AbstractGeneroGridController extends AbstractLayoutableController {

	// {@link GeneroGridLayout} that contains all children view
	private GeneroGridLayout mGeneroGridLayout;

	/**
	 * Abstract constructor of a Genero grid layout controller
	 * 
	 * @param node {@link AbstractGridNode} that describes the grid layout
	 * @param width width of the grid model expressed in Genero characters
	 * @param height height of the grid model expressed in Genero characters
	 */
	AbstractGeneroGridController(AbstractNode node, int width, int height) {
		super(node);

		Log.v("public AbstractGeneroGridController(node='", node, "', width='", width, "', height='", height, "')");

		mGeneroGridLayout = new GeneroGridLayout(getActivity(), node);
		mGeneroGridLayout.setSize(width, height);
		// Only the numeric value of the parsed size reaches the grid; when the style attribute is
		// absent the grid keeps whatever empty-cell size it has by default.
		String value = node.getStyleAttributeString("emptyColWidth");
		if (null != value) {
			SizeAttribute size = new SizeAttribute(value);
			mGeneroGridLayout.setEmptyColumnSize(size.getValue());
		}
		value = node.getStyleAttributeString("emptyRowHeight");
		if (null != value) {
			SizeAttribute size = new SizeAttribute(value);
			mGeneroGridLayout.setEmptyRowSize(size.getValue());
		}
	}

	// GETTERS
	GeneroGridLayout getGridLayout() {
		return mGeneroGridLayout;
	}

	@Override
	abstract public AbstractNode getNode();

	// DELEGATES
	@Override
	public void removeView(AbstractNode node, View widget) {

		Log.v("public void removeView(node='", node, "', widget='", widget, "')");

		mGeneroGridLayout.removeView(widget);
	}

	@Override
	public void addView(AbstractNode child, AbstractController childController, View view, int xOffset, int yOffset) {

		Log.v("public void addView(child='", child, "', childController='", childController, "', view='", view,
				"', xOffset='", xOffset, "', yOffset='", yOffset, "')");

		GeneroGridLayout.LayoutParams params;
		final AbstractLayoutableController layoutableController;
		// first check if the child node can handle a genero grid layout
		if ((child instanceof AbstractGridLayoutableNode) && (childController instanceof AbstractLayoutableController)) {

			final AbstractGridLayoutableNode layoutableNode = (AbstractGridLayoutableNode) child;
			layoutableController = (AbstractLayoutableController) childController;

			// A zero or negative minimum from the node falls back to the application base size, so
			// every child gets a positive minimum.
			final int minWidth = layoutableNode.getGridMinimumWidth() > 0 ? layoutableNode.getGridMinimumWidth()
					: Application.BASE_WIDTH;
			final int minHeight = layoutableNode.getGridMinimumHeight() > 0 ? layoutableNode.getGridMinimumHeight()
					: Application.BASE_HEIGHT;

			final AbstractGridLayoutableNode firstNode = layoutableNode;

			// An explicit width or height on the node wins; otherwise the grid width or height is
			// taken as a count of characters, e.g. a grid width of 10 with no width attribute
			// becomes 10 CHARACTER units.
			params = new GeneroGridLayout.LayoutParams();
			// assign either size attribute or grid size attribute
			SizeAttribute widthAttribute = firstNode.hasAuiWidth() ? firstNode.getAuiWidth() : new SizeAttribute(
					firstNode.getAuiGridWidth(), SizeAttribute.Unit.CHARACTER);
			params.widthSize = widthAttribute;
			SizeAttribute heightAttribute = firstNode.hasAuiHeight() ? firstNode.getAuiHeight() : new SizeAttribute(
					firstNode.getAuiGridHeight(), SizeAttribute.Unit.CHARACTER);
			params.heightSize = heightAttribute;

			// assign a size callback
			// compute proper width and height from size attribute
			final GeneroGridLayout.LayoutParams renewedLayoutParams = params;
			// The grid calls these callbacks when it needs sizes, not here. Each call re-measures
			// through the child's reference text view, so the result follows the font applied to
			// that view at that moment. The child's grid margin is then added on top.
			params.fixedWidthCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
				@Override
				public int computeFixedBounds(View view) {

					Log.v("public int computeFixedBounds(view='", view, "')");

					return computeFixedWidth(layoutableController, renewedLayoutParams)
							+ layoutableController.getGridMarginWidth();
				}
			};
			params.fixedHeightCallback = new GeneroGridLayout.LayoutParams.SizeCallback() {
				@Override
				public int computeFixedBounds(View view) {

					Log.v("public int computeFixedBounds(view='", view, "')");

					return computeFixedHeight(layoutableController, renewedLayoutParams)
							+ layoutableController.getGridMarginHeight();
				}
			};

			// Compute absolute position
			params.column = layoutableNode.getAuiPosX() + xOffset;
			// The column and row come from the node's position shifted by the caller's offsets.
			// The column span is used as given.
			params.columnSpan = layoutableNode.getAuiGridWidth();
			params.row = layoutableNode.getAuiPosY() + yOffset;
			// The row span is forced to at least 1, so a node with a grid height of 0 still
			// occupies one row.
			params.rowSpan = Math.max(1, layoutableNode.getAuiGridHeight());

			params.widthFlags = layoutableNode.getGridWidthLayoutFlags();
			params.heightFlags = layoutableNode.getGridHeightLayoutFlags();
			params.minimumWidth = minWidth;
			params.minimumHeight = minHeight;
			params.nodeType = layoutableNode.getType();
			String gravity = layoutableNode.getStyleAttributeString("gravity");
			params.gravity = AbstractNode.getGravityFromDvmValue(gravity);
		} else {
			// A child that is not a grid-layoutable node with a layoutable controller is rejected
			// before any view is added.
			throw new RuntimeException("Grid layout cannot handle node that doesn't extends "
					+ AbstractLayoutableController.class.getName() + ". (" + child.getClass().getName() + ")");
		}

		// check if the child element doesn't go outside the grid layout
		if ((params.row + params.rowSpan <= mGeneroGridLayout.getRowsCount())
				&& (params.column + params.columnSpan <= mGeneroGridLayout.getColumnsCount())) {
			mGeneroGridLayout.addView(view, params);
		} else {
			Log.e("[CLIENT][CONTROLLER] Cannot place an element outside (", (params.column + params.columnSpan), ", ",
					(params.row + params.rowSpan), ") the grid (", mGeneroGridLayout.getColumnsCount(), ", ",
					mGeneroGridLayout.getRowsCount(), ")");
		}
	}

	// IAbstractController INTERFACE
	@Override
	public void onRemoved() {

		Log.v("public void onRemoved()");

		// The grid is detached from its parent view before the reference to it is dropped.
		removeViewFromParent(getNode(), mGeneroGridLayout);
		mGeneroGridLayout = null;
	}

	// STATIC SIZE HELPERS

	static int computeFixedWidth(AbstractLayoutableController layoutableController,
			GeneroGridLayout.LayoutParams layoutParams) {

		// Get current context
		Context context = layoutableController.getActivity();

		// COLUMN and CHARACTER sizes are measured as text and then get the controller's extra
		// width added. PIXEL sizes are treated as density-independent pixels, e.g. 10 at a density
		// of 2.0 gives 20, and get no extra width. A null size or any other unit falls through to
		// measuring the column span.
		if (layoutParams.widthSize != null) {
			switch (layoutParams.widthSize.getUnit()) {
			case COLUMN:
			case CHARACTER:
				final int measuredWidth = measureFixedWidth(layoutableController, layoutParams.widthSize.getValue());
				final int extraWidth = layoutableController.getGridExtraWidth();
				return measuredWidth + extraWidth;
			case PIXEL:
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.widthSize.getValue(),
						context.getResources().getDisplayMetrics());
			default:
				break;
			}
		}
		final int measuredWidth = measureFixedWidth(layoutableController, layoutParams.columnSpan);
		final int extraWidth = layoutableController.getGridExtraWidth();
		return measuredWidth + extraWidth;
	}

	static int computeFixedHeight(AbstractLayoutableController layoutableController,
			GeneroGridLayout.LayoutParams layoutParams) {

		Context context = layoutableController.getActivity();
		// Same scheme as the width: CHARACTER and LINE sizes are measured as text lines plus extra
		// height, PIXEL sizes are converted from dip, and anything else measures the row span.
		if (layoutParams.heightSize != null) {
			switch (layoutParams.heightSize.getUnit()) {
			case CHARACTER:
			case LINE:
				final int measuredHeight = measureFixedHeight(layoutableController, layoutParams.heightSize.getValue());
				final int extraHeight = layoutableController.getGridExtraHeight();
				return measuredHeight + extraHeight;
			case PIXEL:
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, layoutParams.heightSize.getValue(),
						context.getResources().getDisplayMetrics());
			default:
				break;
			}
		}
		final int measuredHeight = measureFixedHeight(layoutableController, layoutParams.rowSpan);
		final int extraHeight = layoutableController.getGridExtraHeight();
		return measuredHeight + extraHeight;
	}

	private static int measureFixedWidth(AbstractLayoutableController layoutableController, int widthSize) {

		Log.v("private int measureFixedWidth(layoutableController='", layoutableController, "', widthSize='",
				widthSize, "')");

		// One reference view belongs to each controller, and its text is overwritten on every
		// call. Measuring with an unspecified spec makes it report the natural size of that text
		// in its current font.
		TextView referenceTextView = layoutableController.getReferenceTextView();
		referenceTextView.setText(computeWidthCharacters(widthSize));
		referenceTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return referenceTextView.getMeasuredWidth();
	}

	private static int measureFixedHeight(AbstractLayoutableController layoutableController, int heightSize) {

		Log.v("private int measureFixedHeight(layoutableController='", layoutableController, "', heightSize='",
				heightSize, "')");

		TextView referenceTextView = layoutableController.getReferenceTextView();
		referenceTextView.setText(computeHeightCharacters(heightSize));
		referenceTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		return referenceTextView.getMeasuredHeight();
	}

	private static String computeHeightCharacters(int size) {

		Log.v("private String computeHeightCharacters(size='", size, "')");

		StringBuilder builder = new StringBuilder();
		// Builds one M per line without a trailing newline, e.g. size 3 gives "M\nM\nM" (three
		// lines). Zero or a negative size gives an empty string.
		for (int index = 1; index <= size; index++) {
			if (index == size) {
				builder.append("M");
			} else {
				builder.append("M\n");
			}
		}
		return builder.toString();
	}

	private static String computeWidthCharacters(int size) {

		Log.v("private String computeWidthCharacters(size='", size, "')");

		StringBuilder builder = new StringBuilder();
		// The first six characters are M and the rest are O, e.g. size 8 gives "MMMMMMOO". Sizes
		// up to 6 are all M, and zero or negative sizes give an empty string.
		if (size > 6) {
			// use M for the first 6 characters then use O char for the remaining characters
			for (int m = 1; m <= 6; m++) {
				builder.append("M");
			}
			for (int m = 1; m <= (size - 6); m++) {
				builder.append("O");
			}
		} else {
			for (int m = 1; m <= size; m++) {
				builder.append("M");
			}

		}
		return builder.toString();
	}
}
