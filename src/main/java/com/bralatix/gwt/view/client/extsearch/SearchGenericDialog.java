/*
 * Wraps itself in a bubble-style dialog, fills itself from server view data and toggles the dialog
 * next to a target element.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.ui.BubbleDialogBox;
import com.bralatix.gwt.view.client.rpc.ViewData;

public class SearchGenericDialog extends SimplePanel {

	protected BubbleDialogBox dialog = new BubbleDialogBox(true, false, BubbleDialogBox.BubbleStyle.TopLeft);

	public SearchGenericDialog() {
		super();
		dialog.setWidget(this);
		dialog.addStyleName("facet-dialog");
	}

	public void setContent(String content) {
		this.getElement().setInnerHTML(content);
	}

	/**
	 * Content is replaced only when the view output is non-blank, so an empty output keeps the
	 * previous HTML; class, width and height fall back to defaults and the title falls back to the
	 * facet's display name. Without view data an error message is shown instead, and the dialog is
	 * toggled either way.
	 */
	public void toggle(String key, ViewData dialogView, Facet facet, Element lastSelectedTarget, Element target) {
		if (dialogView != null) {
			final String o = dialogView.getOutput();
			if (o != null && o.trim().length() > 0) {
				setContent(o);
			}
			setStyleName(dialogView.getProperty("class", "facet-dialog-container"));
			dialog.setText(dialogView.getProperty("title", facet.getDisplayName()));
			setWidth(dialogView.getProperty("width", "auto"));
			setHeight(dialogView.getProperty("height", "auto"));
		} else {
			setContent("ERROR: You need to supply a gwt.rpc.view name=FacetDialog key=" + key + " for this dialog.");
		}

		dialog.toggleAt(lastSelectedTarget, target);

	}

	public void hide() {
		dialog.hide();
	}

	public void adjustArrow() {
		dialog.adjustArrow();
	}

}
