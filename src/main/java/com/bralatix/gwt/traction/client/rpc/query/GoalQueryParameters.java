/*
 * Parameters for Goal queries, sent through SdkServiceAsync.findGoals. Its constructor accepts
 * only GoalEntryTypesScoping for entry types, and the static factory fills every other part with
 * defaults for goal suggestion search.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewState;

public class GoalQueryParameters extends AbstractEntryQueryParameters<Goal, GoalQueryOptions>
{
    /**
     * The result has no custom template query or display template, includeClosed false, the given
     * permission with the value 1 for project scoping, EVERYONE authors, and goal types without
     * templates.
     */
    public static final GoalQueryParameters createDefaultInstance(ViewState currentViewState,
            String currentSkinName,
            String queryText,
            int maxResults,
            Permission permission,
            Project currentProject)
    {
        return new GoalQueryParameters(
                queryText,
                QueryContext.createInstance(currentViewState, currentSkinName, currentProject),
                QueryOtherProperties.createInstanceForGoalSuggestionSearch(),
                new GoalQueryOptions(
                        maxResults,
                        null,
                        null,
                        false),
                new PermissionBasedProjectScoping(permission, 1),
                AuthorFilterTypeUserScoping.EVERYONE,
                new GoalEntryTypesScoping(false));
    }

    public GoalQueryParameters()
    {
    }

    /**
     * Because the entry-type argument is typed as GoalEntryTypesScoping, instances built here
     * always search only the "goal" type; only the no-argument constructor leaves it null.
     */
    public GoalQueryParameters(String queryText,
            QueryContext queryContext,
            QueryOtherProperties otherProperties,
            GoalQueryOptions options,
            ProjectScoping projects,
            UserScoping authors,
            GoalEntryTypesScoping entryTypes)
    {
        super(queryText, queryContext, otherProperties, options, projects, authors, entryTypes);
    }
}
