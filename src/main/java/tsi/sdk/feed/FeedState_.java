package tsi.sdk.feed;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The state of one feed as kept by the old filesystem feed store (a serialized state.data file
 * in the feed's directory): the feed entries already submitted, keyed by their guid. Only read
 * now, by core.traction.sdk.feed.FeedMigrator.
 */
public class FeedState_ implements Serializable {
	private final HashMap<String, FeedEntryRecord_> submitted = new HashMap<String, FeedEntryRecord_>();

	public HashMap<String, FeedEntryRecord_> getSubmitted() {
		return submitted;
	}
}
