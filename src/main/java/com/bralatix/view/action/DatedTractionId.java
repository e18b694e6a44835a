package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

import java.util.Date;

/**
 * <p>Store a TractionId and a corresponding Date</p>
 *
 * @deprecated See {@link CollectNewspage}
 */
@Deprecated
class DatedTractionId
    implements Comparable<DatedTractionId>
{
	public TractionId id;
	public Date date;

	public DatedTractionId(Entry e)
	{
		id = e.getTractionId();
		date = e.getDate();
	}

	//backwards, most recent first
	public int compareTo(DatedTractionId d)
	{
		// Negated comparison puts later dates first; a null date on either side throws.
		return -1 * date.compareTo(d.date);
	}
}
