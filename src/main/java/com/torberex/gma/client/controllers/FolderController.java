/*
 * Shows a folder node as a TabView and adds one tab per PageNode through addPageView, each tab
 * with a title, a text color and a style listener. When the tab changes, the tab id is parsed as a
 * page index, the page's action is fired if it has one, and focus moves to the first focusable
 * node of that page. HIDDEN updates switch the view between VISIBLE and GONE, and the background
 * follows the folder's style. The tab view's state is saved and restored under one bundle key.
 */
package com.torberex.gma.client.controllers;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.FolderNode;
import com.torberex.gma.client.model.PageNode;
import com.torberex.gma.client.styles.OnStyleChangedListener;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.client.styles.StylesManager;
import com.torberex.gma.client.userevents.ActionEvent;
import com.torberex.gma.client.widgets.TabView;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.listeners.AnimatedTabHostListener;

public class FolderController extends AbstractLayoutableController {
	/**
	 * Bundle key under which the tab view's own saved state is stored.
	 */
	private static final String TAB_VIEW = "TAB_VIEW";

	private final FolderNode mFolderNode;
	private final TabView mTabView;

	public FolderController(FolderNode folderNode) {
		super(folderNode);
		Log.v("public FolderController(folderNode='", folderNode, "')");

		this.mFolderNode = folderNode;

		this.mTabView = new TabView(folderNode.getApplication().getActivity());

		// Animates the tab view's layout changes, such as pages being added or removed.
		LayoutTransition layoutTransition = new LayoutTransition();
		this.mTabView.setLayoutTransition(layoutTransition);

		this.mTabView.getTabHost().setOnTabChangedListener(new AnimatedTabHostListener(mTabView.getTabHost()) {
			@Override
			public void onTabChanged(final String tabId) {
				super.onTabChanged(tabId);
				Log.v("public void onTabChanged(tabId='", tabId, "')");

				// The tab id must be an integer string that indexes this folder's PageNode
				// children; Integer.parseInt throws NumberFormatException for any other id.
				PageNode pageNode = mFolderNode.getChild(PageNode.class, Integer.parseInt(tabId));

				// The page's action is fired only when it is non-empty.
				if (!pageNode.getAuiAction().isEmpty()) {
					new ActionEvent(pageNode).fire();
				}

				// The node with the first tab index is preferred, and the first descendant whose
				// controller is focusable is the fallback.
				AbstractNode focusableNode = pageNode.getFirstTabIndexFocusableNode();

				if (focusableNode == null) {
					focusableNode = pageNode.getFirstDescendantWithControllerType(AbstractFocusableController.class);
				}

				// The instanceof test protects the cast and also rejects a null controller.
				if (focusableNode != null && focusableNode.getController() instanceof AbstractFocusableController) {
					((AbstractFocusableController)focusableNode.getController()).sendFocusRequest(focusableNode, 0);
				}
			}
		});

		// Registers the tab view with the parent node's layout.
		addViewToParent(folderNode, this, this.mTabView);
	}

	@Override
	public void onUpdateStyles(AbstractNode.StylePseudoSelector... stylePseudoSelectors) {
		Log.v("public void onUpdateStyles(stylePseudoSelectors='", stylePseudoSelectors, "')");

		// The base styles are applied first, and then the folder's background is applied to the
		// tab view.
		super.onUpdateStyles(stylePseudoSelectors);
		getStylesManager().apply(new OnStyleChangedListener() {
			@Override
			public void onBackgroundColorChanged(StylesManager.Status status, int colorId, StyleHelper.From from) {
				Log.v("public void onBackgroundColorChanged(status='", status, "', colorId='", colorId, "')");

				// A color is applied only on OK; any other status restores the previous
				// background.
				if (status == StylesManager.Status.OK) {
					StyleHelper.applyBackgroundColor(mTabView, colorId, from);
				} else {
					StyleHelper.restoreBackgroundColor(mTabView, from);
				}
			}

		}, mFolderNode, this.mTabView, StylesManager.Style.BACKGROUND);
	}

	@Override
	public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
		super.onSetAttribute(attributeType);
		Log.v("public void onSetAttribute(attributeType='", attributeType, "')");
		switch (attributeType) {
			case HIDDEN: {
				// Every value other than VISIBLE maps to GONE, so a hidden folder takes up no
				// layout space.
				if (this.mFolderNode.getAuiHidden() == AbstractNode.Visibility.VISIBLE) {
					this.mTabView.setVisibility(View.VISIBLE);
				} else {
					this.mTabView.setVisibility(View.GONE);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public final TabView getView() {
		return this.mTabView;
	}

	@Override
	public final void onRemoved() {
		Log.v("public void onRemoved()");
		removeViewFromParent(this.mFolderNode, this.mTabView);
	}

	@Override
	public int getGridExtraHeight() {
		// The folder reports no extra grid height beyond its content.
		return 0;
	}

	@Override
	public int getGridExtraWidth() {
		// The folder reports no extra grid width beyond its content.
		return 0;
	}

	public TextView addPageView(final PageNode child, final View view) {
		Log.v("public TextView addPageView(child='", child, "', view='", view, "')");

		// Stays 0 when the page has no textColor style attribute, and that 0 is passed to
		// addPageWithTitle unchanged.
		int textColor = 0;
		final String textColorString = child.getStyleAttributeString("textColor");

		if (textColorString != null) {
			textColor = StyleHelper.stringColorToColorId(textColorString);
		}

		// The tab title is the page node's text.
		final TextView textView = this.mTabView.addPageWithTitle(child.getAuiText(), view, textColor);

		// Keeps the tab title's color in step with the page node's TEXT_COLOR style, and restores
		// the previous color when the status is not OK.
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
		}, child, textView, StylesManager.Style.TEXT_COLOR);

		return textView;
	}

	public void switchTabTo(int index) {
		Log.v("public void switchTabTo(index='", index, "')");
		// setCurrentTab is called only when the index differs from the current tab.
		if (this.mTabView.getTabHost().getCurrentTab() != index) {
			this.mTabView.getTabHost().setCurrentTab(index);
		}
	}

	@Override
	public final void removeView(AbstractNode node, final View widget) {
		Log.v("public void removeView(node='", node, "', widget='", widget, "')");
		// Page views are removed from the tab view directly, whatever node they belong to.
		this.mTabView.removeView(widget);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.v("public void onSaveInstanceState(state='", state, "')");
		// Saves the tab view's state before the base class adds its own.
		state.putParcelable(TAB_VIEW, this.mTabView.onSaveInstanceState());
		super.onSaveInstanceState(state);
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		Log.v("public void onRestoreInstanceState(state='", state, "')");
		// Reads the tab view's state back under the same key it was saved with.
		this.mTabView.onRestoreInstanceState(state.getParcelable(TAB_VIEW));
	}
}
