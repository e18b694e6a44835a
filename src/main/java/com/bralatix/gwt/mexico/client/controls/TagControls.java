/*
 * Label subscription controls: each LabelName gets a tab showing its local name and is matched to
 * subscriptions by its id.
 */
package com.bralatix.gwt.mexico.client.controls;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public class TagControls extends TabbedControls<LabelName>	{

	public TagControls(Widget tab) {
		// A default index of 0 selects the first subscribed tab, or the first tab when none is
		// subscribed.
		super(5, tab, 0); // label subscriptions

		// header
		ElementPanel h3 = new ElementPanel("H3");
		h3.setText(i18n.core.subscriptions_dialog_label_heading());
		// Inserted at 0 after the tab bar, so the heading sits above it.
		container.insert(h3, 0);
	}
	
	public String getText(LabelName item)	{
		return item.getLocalName();
	}
	public String getSubject(LabelName item)	{
		return item.getId();
	}
}
