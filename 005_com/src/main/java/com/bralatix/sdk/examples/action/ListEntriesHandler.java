package com.bralatix.sdk.examples.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ContentRenderer;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;

/**
 * Handles the action for 'listing' entries
 *
 */
class ListEntriesHandler extends ViewActionHandler implements ContentRenderer {

	/**
	 * response content
	 */
	private String content;

	/**
	 * getter for the cotnent
	 */
	@Override
	public String getContentForBrowser() {
		return content;
	}

	@Override
	public String getContentForInstantPublisher() {
		return content;
	}


	@Override
	public void execute() throws IOException {

		// Only the entries shown in the current view are listed; an empty array yields just the
		// optional begin and end lines.
		TractionId[] targets = context.getUrl().getEntriesDisplayed().toArray(new TractionId[0]);
		Configuration config = action.getConfiguration();

		// get the properties
		String listbegin = config.getProperty("listbegin");
		// Each of these properties may be null, in which case its text is omitted rather than
		// printed as "null".
		String itembegin = config.getProperty("itembegin");
		String itemend = config.getProperty("itemend");
		String listend = config.getProperty("listend");

		//
		// create the output
		//
		content = "";

		// now get the lines to print for each ID and append to the
		// overall result
		if(listbegin != null) {
			content += listbegin + "\r\n";
		}

		for(int i=0; i<targets.length; i++) {
			if(itembegin != null) {
				content += itembegin;
			}
			// The id is appended through its string conversion, so the output format follows
			// TractionId's toString.
			content += targets[i];
			if(itemend != null) {
				content += itemend;
			}
			// Every line ends with CRLF, so two targets with no properties produce
			// "id1\r\nid2\r\n".
			content += "\r\n";
		}

		if(listend != null) {
			content += listend + "\r\n";
		}

		TractionUrlGenerator gen = context.getUrl().getUrlGenerator();
		HttpResponse res = context.getHttpResponse();
		// Content must be built before the redirect, because the new-entry page reads it back from
		// this handler as a ContentRenderer.
		res.sendRedirect(gen.newentry(this));
	}

}
