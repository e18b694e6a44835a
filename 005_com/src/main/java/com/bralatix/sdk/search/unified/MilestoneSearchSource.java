/*
 * Lists milestones for the unified search. When the query has a current goal and the goal passes a
 * read check, it returns that goal's owned milestones, honoring the unbound-milestones setting. A
 * failed read check is logged and, like having no goal at all, falls back to all milestones.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

/**
 * Search source implementing a search for milestones using the "unified search" logic.
 *
 */
public class MilestoneSearchSource extends AbstractEntrySearchSource {

	@Override
	protected EntryIterator getEntriesNative(UnifiedSearchFindContext<Entry> findContext, EntryQueryJournalRequestModifications stickyMods) {
		UnifiedSearchQuery query = findContext.getQuery();
		com.bralatix.sdk.Context context = query.getContext();
		TractionId goalId = query.getCurrentGoalId();
		if (goalId != null) {
			try {
				// The read check must come first. An authentication or message exception skips the
				// owned-milestone lookup and reaches the fallback below.
				context.getSecurityManager().checkReadX(goalId);

				return context.getJournal().getOwnedMilestones(goalId, stickyMods.createJournalRequest(), stickyMods.getGeneralParameters().includeUnboundMilestones());
			} catch (AuthenticationException | MessageException e) {
				Debug.logWarning(Debug.unifiedsearch, e, "Can't read goal (project) " + goalId + "; falling back to retrieving all milestones.");
			}
		}

		// The fallback uses a freshly created journal request, so it does not depend on state from
		// the failed attempt.
		return context.getJournal().getMilestones(stickyMods.createJournalRequest());
	}

}
