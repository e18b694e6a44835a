/*
 * Fetches milestone suggestions from the server. Each query becomes a MilestoneQueryParameters
 * built from the current view state, the skin, the inherited project and the stored goal, and the
 * results come back through ResultCallback.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;

/** Oracle for Milestones.
 */
public class MilestoneOracle extends AbstractEntrySuggestionOracle<Milestone> {

    /**
     * Starts as a goal with a null id rather than as null, so queries carry a goal object until
     * setGoal replaces it.
     */
    private Goal goal = new Goal(null);

    public Goal getGoal() { return goal; }

    public void setGoal(Goal goal) {
        this.goal = goal;
    }

    @Override
    public final void getSuggestions(String query, int maxResults) {
        sdk().findMilestones(getQueryParameters(query, maxResults), new ResultCallback(query));
    }

    private final MilestoneQueryParameters getQueryParameters(String query, int maxResults) {
        return MilestoneQueryParameters.createDefaultInstance(
            options.getCurrentViewState(),
            options.getCurrentSkinName(),
            query,
            maxResults,
            Permission.AUTHOR,
            getProject(),
            goal,
            true
        );
    }
}
