/*
 * Composite that wraps one FlowPanel with element id "ctrl"; callers add views to the public
 * panel.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;

public class BodyControls extends Composite {
	
	public FlowPanel views;
	
	public BodyControls() {
		this.views = new FlowPanel();
		views.getElement().setId("ctrl");
		initWidget(views);
	}
	
}
