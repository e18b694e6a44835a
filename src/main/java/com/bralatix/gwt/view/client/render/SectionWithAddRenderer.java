package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.SectionWithAdd;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

/**
 * Renders a "Section" view: a titled block of entries with optional add links. A page can hold
 * several sections, so each view gets its own widget.
 */
public final class SectionWithAddRenderer extends ViewRenderer<SectionWithAdd> {

	@Override
	public SectionWithAdd render(ViewRequest request, ViewData view, Panel container) {
		final SectionWithAdd section = new SectionWithAdd();
		section.render(view);
		return section;
	}
}
