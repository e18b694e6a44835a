/*
 * Suggestion oracle for goals: each query becomes a findGoals call on the SDK service. The call is
 * built from the inherited options' current view state and skin name, the query, the result limit,
 * Permission.AUTHOR and the inherited project. Results are delivered through a ResultCallback tied
 * to the query.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;

public final class GoalOracle extends AbstractEntrySuggestionOracle<Goal>
{
    public GoalOracle()
    {
    }
    
    public GoalOracle(DisplayValuePairProvider<? super Goal> pair)
    {
        super(pair);
    }
    
    @Override
    public final void getSuggestions(String query, int maxResults)
    {
        sdk().findGoals(getQueryParameters(query, maxResults), new ResultCallback(query));
    }
    
    private final GoalQueryParameters getQueryParameters(String query, int maxResults)
    {
        return GoalQueryParameters.createDefaultInstance(options.getCurrentViewState(), options.getCurrentSkinName(), query, maxResults, Permission.AUTHOR, getProject());
    }
}
