package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Panel;
import com.bralatix.gwt.view.client.controls.PopupIcon;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public final class PopupIconRenderer extends ViewRenderer<PopupIcon> {

	@Override
	public PopupIcon render(ViewRequest request, ViewData view, Panel container) {
		final PopupIcon icon = new PopupIcon();
		icon.render(view);
		applyClassProperty(icon, view);
		return icon;
	}
}
