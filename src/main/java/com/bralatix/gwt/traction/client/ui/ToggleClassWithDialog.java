/*
 * Keeps a CSS class on a target while an open/close source is open. bind adds the class on each
 * open event and removes it on each close event. Their registrations are discarded, so both
 * handlers stay attached for the source's lifetime.
 */
package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasCloseHandlers;
import com.google.gwt.event.logical.shared.HasOpenHandlers;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.user.client.ui.UIObject;

public class ToggleClassWithDialog {

	public static final <T extends HasOpenHandlers & HasCloseHandlers> void bind(T box, final UIObject target, final String className){
		box.addOpenHandler(new OpenHandler() {	
			@Override
			public void onOpen(OpenEvent event) {
				target.addStyleName(className);
			}
		});
		box.addCloseHandler(new CloseHandler() {
			@Override
			public void onClose(CloseEvent event) {
				target.removeStyleName(className);
			}
		});
	}
}
