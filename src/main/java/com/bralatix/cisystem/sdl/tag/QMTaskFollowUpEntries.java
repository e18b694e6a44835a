/*
 * Extends the inherited follow-up entry lookup so that, besides the iterators the parent class
 * supplies, entries that reach the current entry through incoming ci_innovation_triggers
 * references are visited as well. getIterators builds a sub-request journal request from the
 * scope, fetches the trigger-connected iterator with it, and appends that iterator after the
 * parent's iterators.
 */
package com.bralatix.cisystem.sdl.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.Scope;

public class QMTaskFollowUpEntries extends com.bralatix.qm.sdl.tag.QMTaskFollowUpEntries {
	public QMTaskFollowUpEntries(Configuration config) {
		super(config);
	}

	@Override
	protected Iterable<? extends EntryIterator> getIterators(Scope scope, Entry currentEntry, CJournalRequest jreq) {
		// The trigger iterator runs with a sub-request built from the scope, while the parent's
		// iterators still receive the caller's request unchanged.
		EntryIterator innovationsTriggeredBy = getConnectedByTriggers(currentEntry, createJournalRequestForSubRequest(scope, jreq));
		// Guava's concat is lazy and keeps order, so parent iterators are consumed first and
		// trigger-connected entries come last.
		return Iterables.concat(super.getIterators(scope, currentEntry, jreq), ImmutableList.of(innovationsTriggeredBy));
	}

	protected EntryIterator getConnectedByTriggers(Entry currentEntry, CJournalRequest jreq) {
		return currentEntry.getReferences().getReferences("ci_innovation_triggers", Reference.DIRECTION_INCOMING).toEntryIterator(jreq);
	}

	/**
	 * Follows outgoing targets references from the current entry, the opposite direction to
	 * getConnectedByTriggers.
	 */
	protected EntryIterator getConnectedByTargets(Entry currentEntry, CJournalRequest jreq) {
		return currentEntry.getReferences().getReferences("targets", Reference.DIRECTION_OUTGOING).toEntryIterator(jreq);
	}
}
