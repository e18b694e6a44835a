package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under TargetUserChangeEvent.getType().
 */
public interface TargetUserChangeHandler extends EventHandler {
	void onTargetUserChange(TargetUserChangeEvent event);
}
