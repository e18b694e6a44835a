package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under UserChangeEvent.getType().
 */
public interface UserChangeHandler extends EventHandler {
	void onUserChange(UserChangeEvent event);
}
