/*
 * An Entries query tag fixed to the "milestones" type and tied to the goal held in the scope's
 * current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.query.tag.Entries;

public class GoalMilestones extends Entries {
	public GoalMilestones(Configuration config) {
		super(config);
	}


	@Override
	public String getType(final Scope scope) {
		return "milestones";
	}

	@Override
	public Entry getGoalEntry(final Scope scope) {
		return scope.getCurrentEntry();
	}

	@Override
	public TractionId getGoalId(final Scope scope) {
		final Entry goalEntry = getGoalEntry(scope);
		// When there is no current entry, the goal id comes from the inherited Entries behavior
		// instead.
		return (goalEntry != null) ? goalEntry.getTractionId() : super
				.getGoalId(scope);
	}
}
