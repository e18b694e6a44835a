/*
 * Side box titled with the localized Labels string and styled "sect-tags". Each createControl
 * makes a fresh LabelSelector. All filling of the box is left to the selector's own render method,
 * which receives the box as well. The destroyWidget override calls the selector's destroy.
 */
package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.controls.LabelSelector;
import com.bralatix.gwt.view.client.controls.SideBoxWidget;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class LabelSelectorRenderer extends SideBoxWidgetRenderer<LabelSelector> {

	public LabelSelectorRenderer() {
		super(i18n.core.Labels(), "sect-tags");
	}

	@Override
	public LabelSelector createControl(ViewRequest request, ViewData view, Panel container) {
		return new LabelSelector();
	}
	
	@Override
	public void renderControl(SideBoxWidget<LabelSelector> box,
			LabelSelector selector, ViewRequest request, ViewData view,
			Panel container) {
		selector.render(box,selector,request,view,container);
	}

	@Override
	public void destroyWidget(LabelSelector widget) {
	    widget.destroy();
	}
}
