package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.EventHandler;

/**
 * Implemented by listeners registered under CommentCloseEvent.getType().
 */
public interface CommentCloseHandler extends EventHandler {
	void onCommentClose(CommentCloseEvent event);
}
