/*
 * Counts calendar activity for entries that match a labels query, running it against the journal
 * with the request the base class prepares for each range.
 */
package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.iter.EntryIterator;

public final class CalendarActivityLabelChanged extends CalendarActivity_ {

	private final LabelsQuery query;


	public CalendarActivityLabelChanged(CJournalRequest jreq, String forType, LabelsQuery query) {
		super(jreq, forType);
		this.query = query;
	}


	/**
	 * The labels query does the filtering, so the copied request needs no change.
	 */
	@Override
	protected void modifyJournalRequest(JournalRequest jreq) {
		// nothing to do here
	}

	@Override
	protected EntryIterator getEntries() { 
		return getJournal().getEntries(query, getJournalRequest());
	}
}
