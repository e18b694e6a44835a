/*
 * Add menu whose opener click flips the open state, taken from the menu's visibility, and which
 * shows the opener only while open.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.event.dom.client.ClickEvent;

public final class SimpleAddMenu extends AbstractSimpleAddMenu {
	@Override
	protected final void openerClick(ClickEvent event) {
		setOpen(!menu.isVisible());
	}

	@Override
	protected final void onSetOpen(boolean isOpen) {
		opener.setVisible(isOpen);
	}
}
