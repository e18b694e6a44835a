/*
 * Holds one feed's settings and its lazily loaded Feed_, and keeps at most one FeedProcessor in
 * its field at a time. Each of refresh, post and start cancels the current processor before
 * creating another, and all of them synchronize on the handle.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.feed.input.Feed;

public class FeedHandle implements Comparable<FeedHandle> {
	
	private FeedSettings_ settings = null;
	private Feed_ feed = null;
	private FeedProcessor processor = null;
	
	
	public FeedHandle(FeedSettings_ settings) {
		this.settings = settings;
		
	}
	protected FeedSettings_ getSettings() {
		return this.settings;
	}
	/**
	 * Replaces the settings only when none are held yet or isSameFeedConfig accepts the new ones.
	 * Otherwise the call is ignored.
	 */
	protected void updateSettings(FeedSettings_ settings) {
		if (this.settings == null || this.settings.isSameFeedConfig(settings)) 
			this.settings = settings;
		
	}
	
	protected synchronized Feed_ getFeed() {
		if (this.feed == null) {
			// Loads the feed from the store on first use, falling back to an empty Feed_ bound to
			// this handle when nothing is stored.
			this.feed = FeedProcessor.getFeedStore(null).loadFeed(settings.getId(), this);
			if (this.feed == null) 
				this.feed = new Feed_(this);
		}
		return feed;
	}
	
	
	protected synchronized void delete() {
		cancel();
		
	}
	protected synchronized void refresh() {
		// The refresh pass runs on a fresh processor. Afterwards start replaces it, scheduling a
		// new one only if the settings are active and feed handling is enabled.
		cancel();
		this.processor = new FeedProcessor(this);
		this.processor.refresh();
		start();
		
	}
	protected synchronized void post() {
		cancel();
		this.processor = new FeedProcessor(this);
		this.processor.post();
		start();
	}
		
	protected synchronized void start() {
		cancel();
		if (settings.active && FeedManager_.enabled()) {
			this.processor = new FeedProcessor(this);
			processor.start();
		}
	}	
	
	protected synchronized void cancel() {
		if (processor != null) {
			processor.cancel();
			processor = null;
		}	
	}
	
	
	
	@Override
	public int compareTo(FeedHandle o) {
		if(o == null)
			return(-1);
		Feed f = getFeed();
		return(f != null ? f.compareTo(o.getFeed()) : -1);
	}	
	
	
	
}
