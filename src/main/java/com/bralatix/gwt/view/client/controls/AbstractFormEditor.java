/*
 * Lays out a form editor as a region-aware panel. In order, it holds a "live-activity" strip, an
 * empty form panel for subclasses to fill, and a FormControls bar; getControls returns that bar to
 * the FormEditor base.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.forms.client.fields.FormControls;
import com.bralatix.gwt.regions.client.RegionAwarePanel;

abstract public class AbstractFormEditor extends FormEditor {
	
	public LiveActivity liveActivity;
	public FlowPanel form;
	public FormControls controls;
	
	public AbstractFormEditor() {
		final FlowPanel outer = new RegionAwarePanel();
		
		liveActivity = new LiveActivity();
		liveActivity.addStyleName("live-activity");
		outer.add(liveActivity);
		
		form = new FlowPanel();
		outer.add(form);
		
		controls = new FormControls();
		outer.add(controls);
		
		initWidget(outer);
	}
	
	@Override
	public FormControls getControls() {
		return controls;
	}
	
}
