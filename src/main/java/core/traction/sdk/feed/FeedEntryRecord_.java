/*
 * Builds a serializable snapshot of a feed entry that holds its guid, date, owning feed id and the
 * fqid of the post made from it.
 */
package core.traction.sdk.feed;

import core.traction.journal.atom.TractionId_;

import java.io.Serializable;
import java.util.Date;

public class FeedEntryRecord_ implements Serializable{

	private static final long serialVersionUID = 5726145862072762112L;

	protected String guid;
	protected Date feedEntryDate;
	protected long fqid;
	protected String feedId;
	
	
	public static final FeedEntryRecord_ create(FeedEntry_  entry,TractionId_ id) {
		FeedEntryRecord_ ret = new FeedEntryRecord_();

		ret.guid = entry.getGUID();
		ret.feedEntryDate = entry.getDate();
		// -1 marks an entry for which no post id was given.
		ret.fqid = id != null ? id.fqid() : -1;
		ret.feedId = entry.getFeed().getId();
		
		return ret;
	
	}
	
	
}
