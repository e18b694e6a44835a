/*
 * Base form editor stacking a live-activity strip, an empty form panel and the form controls, in
 * that order. The container is region-aware.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.regions.client.RegionAwarePanel;

public abstract class AbstractFormEditor extends Composite {

	public FormControls controls;
	public FlowPanel form;
	public LiveActivity liveActivity;
	
	public AbstractFormEditor() {
		// The region-aware panel is assigned to a FlowPanel variable, so it must extend FlowPanel.
		FlowPanel container = new RegionAwarePanel();
		liveActivity = new LiveActivity();
		liveActivity.addStyleName("live-activity");
		container.add(liveActivity);
		form = new FlowPanel();
		container.add(form);
		controls = new FormControls();
		container.add(controls);
		initWidget(container);
	}
	
}
