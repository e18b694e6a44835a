package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under SingleSignOnStatusChangeEvent.getType().
 */
public interface SingleSignOnStatusChangeHandler extends EventHandler {
	void onSingleSignOnStatusChange(SingleSignOnStatusChangeEvent event);
}
