package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under DOMChangeEvent.getType().
 */
public interface DOMChangeHandler extends EventHandler {
	void onDOMChange(DOMChangeEvent event);
}
