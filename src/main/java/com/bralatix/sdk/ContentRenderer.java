package com.bralatix.sdk;

/**
 * Renders content for an instant publisher and for the browser.
 */
public interface ContentRenderer {

	/**
	 * Get the content for inclusion in a published page.
	 * 
	 * @return the content for inclusion in the page.
	 */
	String getContentForInstantPublisher();

	/**
	 * Get the content for display in the browser.
	 * 
	 * @return the content for the browser.
	 */
	String getContentForBrowser();
}
