/*
 * Builds the related-content block. An H2 heading and a "desc" paragraph come from localized
 * strings. An empty tab list and an empty "related-panels" container follow for other code to
 * fill. The id "related" is set after initWidget, when getElement refers to the outer panel's
 * element.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.UnorderedList;

abstract public class AbstractRelatedContent extends Composite {
	
	public UnorderedList tabs;
	public FlowPanel panels;

	public AbstractRelatedContent() {
		final FlowPanel outer = new FlowPanel();
		
		final ElementPanel heading = new ElementPanel("H2");
		final InlineHTML headingSpan = new InlineHTML("" + i18n.core.gwtctrl_related_content_heading());
		heading.add(headingSpan);
		outer.add(heading);
		
		final ElementPanel description = new ElementPanel("P");
		description.addStyleName("desc");
		final InlineHTML descriptionSpan = new InlineHTML("" + i18n.core.gwtctrl_related_content_description());
		description.add(descriptionSpan);
		outer.add(description);

		tabs = new UnorderedList();  // ul
		// One call adds both the "tabs" and "clear" names.
		tabs.addStyleName("tabs clear");
		outer.add(tabs);

		panels = new FlowPanel();  // div
		panels.addStyleName("related-panels");
		outer.add(panels);
		
		initWidget(outer);
		getElement().setId("related");
	}
	
}
