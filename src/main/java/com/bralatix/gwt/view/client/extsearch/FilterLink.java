/*
 * Renders one facet bucket as a list item holding an add anchor and a label of the escaped bucket
 * name with its count in parentheses.
 */
package com.bralatix.gwt.view.client.extsearch;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public final class FilterLink extends ElementPanel {

	public FilterLink(final FacetBucket bucket, String bucketName) {
		super("LI");

		final Anchor addLink = new Anchor("<i class=\"add\"></i>", true);
		addLink.setStyleName("add");
		add(addLink);

		final Anchor bucketLink = new Anchor(SafeHtmlUtils.htmlEscape(bucketName) + "&nbsp;(" + bucket.getCount() + ")", true);
		add(bucketLink);

		// Filter and display name go through ViewState.encode, while bucket name and count are
		// appended raw, giving a string like "b#x&filter=...&name=...&c=5" in the "rg" attribute.
		final StringBuilder sb = new StringBuilder();
		sb.append("b#").append(bucket.getName()).
		append("&filter=").append(ViewState.encode(bucket.getFilter())).
		append("&name=").append(ViewState.encode(bucket.getDisplayName())).
		append("&c=").append(bucket.getCount());

		getElement().setAttribute("rg", sb.toString());
	}

	public void setFontSize(int px) {
		getElement().getStyle().setPropertyPx("fontSize", px);
	}

}
