package com.bralatix.gwt.view.client.event;

import com.google.gwt.event.shared.GwtEvent;
import com.bralatix.gwt.regions.client.FeedRegion;

/**
 * Carries the region and a flag saying whether it is expanding (true) or collapsing (false) to
 * every registered FeedExpandHandler.
 */
public class FeedExpandEvent extends GwtEvent<FeedExpandHandler> {

	private FeedRegion feedRegion;
	private boolean isExpand;

	public FeedExpandEvent(FeedRegion feedRegion, boolean isExpand) {
		this.feedRegion = feedRegion;
		this.isExpand = isExpand;
	}

	public FeedRegion getFeedRegion() {
		return feedRegion;
	}

	public boolean isExpand() {
		return isExpand;
	}

	private static Type<FeedExpandHandler> TYPE = new Type<FeedExpandHandler>();

	public static final Type<FeedExpandHandler> getType() {
		return TYPE;
	}

	/**
	 * No-argument form leaves the region null and the flag false, so handlers must not assume a
	 * region is present.
	 */
	public FeedExpandEvent() {
	}

	@Override
	public final Type<FeedExpandHandler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(FeedExpandHandler handler) {
		handler.onFeedExpand(this);
	}
}
