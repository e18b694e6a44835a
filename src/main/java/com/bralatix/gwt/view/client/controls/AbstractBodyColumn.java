/*
 * Attaches the shared itemhover mouse-out handler from the view components to this column.
 * registerItemHoverHandler removes any earlier registration first, so repeated calls leave one
 * handler attached.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.bralatix.gwt.view.client.DefaultViewComponents;
import com.bralatix.gwt.view.client.ViewEngine;

abstract public class AbstractBodyColumn extends Composite {
	
	private HandlerRegistration leaveItemHandlerRegistration;
	
	public final void registerItemHoverHandler() {
		if (leaveItemHandlerRegistration != null) {
			leaveItemHandlerRegistration.removeHandler();
		}
		
		// configure the onMouseOut behaviour for a column, based on the configured handler
		// associated to itemhover
		final DefaultViewComponents components = (DefaultViewComponents) ViewEngine.components;
		leaveItemHandlerRegistration = this.addDomHandler(components.itemhover.mouseOutHandler, MouseOutEvent.getType());
	}
	
}
