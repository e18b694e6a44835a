package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under FeedItemExpansionStateChangeEvent.getType(); called once per fired
 * event.
 */
public interface FeedItemExpansionStateChangeHandler extends EventHandler {
	void onFeedItemExpansionStateChange(FeedItemExpansionStateChangeEvent event);
}
