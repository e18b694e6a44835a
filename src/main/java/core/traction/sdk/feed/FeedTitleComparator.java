/*
 * Orders feed settings case-insensitively by display title, resolving each settings' feed through
 * the given FeedSet_.
 */
package core.traction.sdk.feed;

import com.bralatix.sdk.feed.input.Feed;

import java.util.Comparator;

public final class FeedTitleComparator implements Comparator<FeedSettings_> {

	private FeedSet_ set;

	public FeedTitleComparator(FeedSet_ set) {
		this.set = set;
	}

	@Override
	public int compare(FeedSettings_ a, FeedSettings_ b) {
		// The same reference, including two nulls, compares equal; a null sorts before any
		// non-null.
		if (a == b) {
			return 0;
		} else if (a == null) {
			return -1;
		} else if (b == null) {
			return 1;
		}
		Feed fa = set.getFeed(a.id);
		Feed fb = set.getFeed(b.id);
		String ta = a.getDisplayTitle(fa);
		String tb = b.getDisplayTitle(fb);
		return String.CASE_INSENSITIVE_ORDER.compare(ta, tb);
	}
}
