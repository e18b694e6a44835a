/*
 * Status element with id gwt-status, added to the root panel on construction, that appears only
 * for slow loads. showLoading does nothing, showLoadingSlow swaps gwt-status-off for
 * gwt-status-on, and hideLoading swaps back.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class LoadingProgressSpinner implements Loading.LoadingDisplay {

	private SimplePanel popup;

	public LoadingProgressSpinner() {
		popup = new SimplePanel();
		Element element = popup.getElement();
		// The label text comes from the i18n bundle; the image path is fixed.
		element.setInnerHTML(
				"<div>"
						+ "<img src=\"/images/loading-black.gif\" />"
						+ "<b>" + i18n.core.Loading() + "</b>"
						+ "</div>"
				);
		element.setId("gwt-status");
		popup.addStyleName("gwt-status-off");
		RootPanel.get().add(popup);
	}

	/**
	 * Left empty so quick loads show nothing; only showLoadingSlow reveals the element.
	 */
	@Override
	public void showLoading() {
	}

	@Override
	public void showLoadingSlow() {
		Element element = popup.getElement();
		ElementPanel.swapStyleNames(element, "gwt-status-on", "gwt-status-off");
	}

	@Override
	public void hideLoading() {
		Element element = popup.getElement();
		ElementPanel.swapStyleNames(element, "gwt-status-off", "gwt-status-on");
	}

}
