package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under ProjectChangeEvent.getType().
 */
public interface ProjectChangeHandler extends EventHandler {
	void onProjectChange(ProjectChangeEvent event);
}
