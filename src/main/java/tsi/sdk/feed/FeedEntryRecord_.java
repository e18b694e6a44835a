/*
 * Serializable holder for a feed entry's numeric id, its date and its guid.
 */
package tsi.sdk.feed;

import java.io.Serializable;
import java.util.Date;

public class FeedEntryRecord_ implements Serializable {
	static final long serialVersionUID = 7847344066926051713L;
	public long fqid;
	public Date feedEntryDate;
	public String guid;
}
