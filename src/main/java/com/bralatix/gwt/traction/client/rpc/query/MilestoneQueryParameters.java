/*
 * Parameters for milestone queries, whose entry-type scoping is typed as
 * MilestoneEntryTypesScoping so that only milestone entries can be requested.
 * createDefaultInstance fixes most choices for a milestone suggestion lookup: properties come from
 * createInstanceForMilestoneSuggestionSearch, with no custom SDL, closed milestones excluded,
 * everyone as authors and templates excluded.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Permission;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewState;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class MilestoneQueryParameters extends AbstractEntryQueryParameters<Milestone, MilestoneQueryOptions> {

    public static final MilestoneQueryParameters createDefaultInstance(
            ViewState currentViewState,
            String currentSkinName,
            String queryText,
            int maxResults,
            Permission permission,
            Project currentProject,
            Goal goal,
            boolean includeUnbound
    ) {
        return new MilestoneQueryParameters(
                queryText,
                QueryContext.createInstance( currentViewState, currentSkinName, currentProject, goal, null ),
                QueryOtherProperties.createInstanceForMilestoneSuggestionSearch(),
                new MilestoneQueryOptions( maxResults, null, null, false, includeUnbound ),
                new PermissionBasedProjectScoping( permission, 1 ),
                AuthorFilterTypeUserScoping.EVERYONE,
                new MilestoneEntryTypesScoping( false )
        );
    }

    public MilestoneQueryParameters() {
    }

    public MilestoneQueryParameters(
            String text,
            QueryContext queryContext,
            QueryOtherProperties props,
            MilestoneQueryOptions options,
            ProjectScoping projects,
            UserScoping authors,
            MilestoneEntryTypesScoping entryTypes
    ) {
        super( text, queryContext, props, options, projects, authors, entryTypes );
    }

}
