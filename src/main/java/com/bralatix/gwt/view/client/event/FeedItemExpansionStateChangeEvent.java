package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.FeedRegion;

/**
 * Carries the region and a flag saying whether it is expanding (true) or collapsing (false) to
 * every registered FeedItemExpansionStateChangeHandler.
 */
public class FeedItemExpansionStateChangeEvent extends GwtEvent<FeedItemExpansionStateChangeHandler> {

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

	private static Type<FeedItemExpansionStateChangeHandler> TYPE = new Type<FeedItemExpansionStateChangeHandler>();

	public static final Type<FeedItemExpansionStateChangeHandler> getType() {
		return TYPE;
	}

	/**
	 * No-argument form leaves the region null and the flag false, so handlers must not assume a
	 * region is present.
	 */
	public FeedItemExpansionStateChangeEvent() {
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
