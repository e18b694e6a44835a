package com.bralatix.gwt.view.client.liveblog;

import com.bralatix.gwt.traction.client.ViewState;

/**
 * The live blog as seen by its post form handlers: the state and skin that new posts are sent
 * with, so the server can answer with the view data of the stream.
 */
public interface LiveBlogView {

	ViewState viewState();

	String skinName();
}
