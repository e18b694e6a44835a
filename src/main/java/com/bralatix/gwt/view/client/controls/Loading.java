/*
 * Counts show and hide calls for a loading indicator. While enabled, show asks the display to show
 * and marks the document root with proteus-view-loading; hide undoes both only when the count
 * falls to zero or below.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Document;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class Loading {

	public interface LoadingDisplay {

		void showLoading();

		void showLoadingSlow();

		void hideLoading();

	}

	private final LoadingDisplay display;

	private int showCount = 0;

	private boolean enabled = true;

	public Loading() {
		this.display = new LoadingProgressSpinner();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void show() {
		// The count rises even while disabled, so show and hide stay paired across setEnabled
		// changes.
		showCount++;
		if (!enabled) {
			return;
		}
		display.showLoading();
		setProteusLoadingClass(true);
	}

	public void hide() {
		// After two show calls, the first hide leaves the indicator up and the second clears it.
		if (--showCount <= 0 && enabled) {
			setProteusLoadingClass(false);
			display.hideLoading();

		}
	}

	/**
	 * Bypasses both the count and the enabled flag.
	 */
	public final void showSlow() {
		display.showLoadingSlow();
	}

	public void setProteusLoadingClass(boolean on) {
		ElementPanel.toggleStyleName(
				Document.get().getDocumentElement(), 
				"proteus-view-loading",
				on);
		ElementPanel.toggleStyleName(
				Document.get().getDocumentElement(), 
				"proteus-view-idle",
				!on);
	}

}
