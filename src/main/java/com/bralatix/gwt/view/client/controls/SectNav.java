/*
 * Standard section nav whose refresh click uses the base class's default handling.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;

/**
 * Normal section nav.
 *
 */
public final class SectNav extends AbstractNormalSectNav {

	@Override
	protected final void refreshClick(ClickEvent event) {
		defaultRefreshClick(event);
	}
	
}
