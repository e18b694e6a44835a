package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under FeedExpandEvent.getType(); called once per fired
 * event.
 */
public interface FeedExpandHandler extends EventHandler {
	void onFeedExpand(FeedExpandEvent event);
}
