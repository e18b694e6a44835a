/*
 * Presents a label and a sorted, filtered list of fqids as a LabelUsage. The entry count is the
 * list size, and each call to getEntries builds a new iterator from the journal's entry iterators
 * over that same list.
 */
package tsi.sdk;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.sdk.iter.GlobalLabelUsageIterator_;

import java.util.List;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

public final class LabelUsage_ implements LabelUsage {
	/**
	 * Only calls the private constructor; the list is expected to arrive already sorted and
	 * filtered.
	 */
	public static final LabelUsage_ createInstance(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq, final TsiDbLabelName labelName, 
											   	   final List<Long> sortedFilteredFqids) {
		return(new LabelUsage_(journalInfo, jreq, labelName, sortedFilteredFqids));
	}
	private final TsiDbJournalInfo journalInfo;
	private final JournalRequest_ jreq;
	private final TsiDbLabelName labelName;
	/**
	 * Kept as passed, so both getEntryCount and getEntries see the caller's list.
	 */
	private final List<Long> sortedFqids;
	private LabelUsage_(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq, final TsiDbLabelName labelName, final List<Long> sortedFqids) {
		this.journalInfo = journalInfo;
		this.labelName   = labelName;
		this.jreq        = jreq;
		this.sortedFqids = sortedFqids;
	}
	@Override
	final public LabelName getLabelName() {
		return labelName;
	}

	@Override
	final public int getEntryCount() {
		return(sortedFqids.size());
	}

	@Override
	final public int getRelativeEntryCount() {
		// Always 0 here, whatever the list holds.
		return(0);
	}

	@Override
	final public EntryIterator getEntries() {
		// The iterator uses a request derived from jreq through GlobalLabelUsageIterator_, not
		// jreq itself.
		return(entryIterators().createLabeledEntryIteratorForLabelUsage(getEntryIteratorJournalRequest(), labelName, sortedFqids));
	}

	final private JournalRequest_ getEntryIteratorJournalRequest() {
		return GlobalLabelUsageIterator_.getJournalRequestForEntryIterator(jreq);
	}

	final private TsiDbEntryIterators entryIterators() {
		return(journalInfo.tsiDbSdkJournal().entryIterators());
	}

}
