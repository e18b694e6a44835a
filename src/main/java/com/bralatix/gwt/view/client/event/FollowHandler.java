package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under FollowEvent.getType().
 */
public interface FollowHandler extends EventHandler {
	void onFollow(FollowEvent event);
}
