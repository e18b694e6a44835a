/*
 * Overrides the title link so it shows the first configured label with status ADDED_PRESENT over
 * all dates, built on a copy of the request URL.
 */
package com.bralatix.portlet;

import com.bralatix.sdk.Label;
import com.bralatix.sdk.TractionUrl;

/**
 * Standard action tracking portlet.
 */
@Deprecated
public class ActionTrackingPortlet extends LabelNamePortlet {

	@Override
    public String getTitleLink()
    {
		String ret = null;
		TractionUrl url = pcontext.getContext().getUrl().copy();
		url.setEdate("all");
		ret = url.getUrlGenerator().labelChanged(labels_.getFirst(), Label.Status.ADDED_PRESENT);
		return ret;
	}
}
