package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.FeedRegion;

/**
 * Fired after a feed item has been expanded (true) or collapsed (false) in the page.
 */
public class FeedItemExpansionStateChangeEvent extends GwtEvent<FeedItemExpansionStateChangeHandler> {

	private static Type<FeedItemExpansionStateChangeHandler> TYPE = new Type<FeedItemExpansionStateChangeHandler>();

	public static final Type<FeedItemExpansionStateChangeHandler> getType() {
		return TYPE;
	}

	private FeedRegion feedRegion;
	private boolean isExpand;

	public FeedItemExpansionStateChangeEvent(FeedRegion feedRegion, boolean isExpand) {
		this.feedRegion = feedRegion;
		this.isExpand = isExpand;
	}

	public FeedRegion getFeedRegion() {
		return feedRegion;
	}

	public boolean isExpand() {
		return isExpand;
	}

	@Override
	public final Type<FeedItemExpansionStateChangeHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(FeedItemExpansionStateChangeHandler handler) {
		handler.onFeedItemExpansionStateChange(this);
	}
}
