/*
 * Builds user query parameters for three cases: a plain search, the members of one project and the
 * members of one goal. Each factory uses empty other properties and options with no custom SDL,
 * with inactive and directory users excluded, no e-mail address required and other e-mail
 * addresses searched. The member factories carry the project or goal in the QueryContext, not in a
 * scoping object.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.HashSet;

/**
 * Parameters for querying users. Queries can be restricted to the members
 * of a project or a goal.
 */
@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class UserQueryParameters extends AbstractAtomQueryParameters<User, UserQueryOptions> {

    public static UserQueryParameters createSimplestInstance( ViewState currentState, String skinName, String queryText, int maxResults ) {
        return new UserQueryParameters(
                queryText,
                new QueryContext( currentState, skinName, null, null, null ),
                QueryOtherProperties.createEmptyInstance(),
                UserQueryOptions.createDefaultInstance( maxResults )
        );
    }

    public static UserQueryParameters createInstanceForProjectMembersQuery( String queryText, Project project, int maxResults ) {
        HashSet<Project> projects = new HashSet<>();
        projects.add( project );
        return new UserQueryParameters(
                queryText,
                new QueryContext( null, "proteus", projects, null, null ),
                QueryOtherProperties.createEmptyInstance(),
                new UserQueryOptions( maxResults, null, null, false, false, false, true )
        );
    }

    public static UserQueryParameters createInstanceForGoalMembersQuery( String queryText, Goal goal, int maxResults ) {
        return new UserQueryParameters(
                queryText,
                new QueryContext( null, "proteus", null, goal.getId(), null ),
                QueryOtherProperties.createEmptyInstance(),
                new UserQueryOptions( maxResults, null, null, false, false, false, true )
        );
    }

    public UserQueryParameters() {
    }

    public UserQueryParameters(
            String text,
            QueryContext queryContext,
            QueryOtherProperties props,
            UserQueryOptions options
    ) {
        super( text, queryContext, props, options );
    }

}
