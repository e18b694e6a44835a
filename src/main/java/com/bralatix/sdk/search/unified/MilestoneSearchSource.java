/*
 * Supplies milestone entries for unified search. When the query has a current goal that can be
 * read, only that goal's milestones are returned; otherwise all milestones in the journal are
 * returned.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

/**
 * Milestone search source with project scope if available. 
 * 
 */
public class MilestoneSearchSource extends AbstractEntrySearchSource {

	public MilestoneSearchSource(Configuration config) {
		super(config);
	}

	@Override
	protected EntryIterator getEntriesNative(
			final UnifiedSearchFindContext<Entry> findContext,
			final EntryQueryJournalRequestModifications stickyMods) {
		
		final UnifiedSearchQuery query = findContext.getQuery();
		final Context context = query.getContext();
		EntryIterator entries = null;
		
		TractionId goalId = query.getCurrentGoalId();
		if (goalId != null) {
			try {
				// If the read check or the scoped lookup fails, the failure is logged and goalId
				// is cleared, so the check below runs the unscoped query instead of returning
				// null.
				context.getSecurityManager().checkReadInModeX(goalId);
				entries = context.getJournal().getOwnedMilestones(goalId, 
						stickyMods.createJournalRequest(), 
						stickyMods.getGeneralParameters().includeUnboundMilestones());
			} catch (AuthenticationException | MessageException e) {
				Debug.logWarning(Debug.unifiedsearch, e, "Can't read goal (project) " + goalId + "; falling back to retrieving all milestones.");
				// let it get queried the default way
				goalId = null;
			}
		}
		
		// This is reached when no goal was set or the scoped attempt failed; in both cases entries
		// is still null.
		if (goalId == null) {
			entries = context.getJournal().getMilestones(stickyMods.createJournalRequest());
		}
		
		return entries;
	}

}
