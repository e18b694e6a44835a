/*
 * Parameters for project queries: text, context, other properties and ProjectQueryOptions, passed
 * straight to the atom query base, with no scoping objects taken.
 */
package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Project;

@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public final class ProjectQueryParameters extends AbstractAtomQueryParameters<Project, ProjectQueryOptions> {

    public ProjectQueryParameters() {
    }

    public ProjectQueryParameters(
            String text,
            QueryContext queryContext,
            QueryOtherProperties props,
            ProjectQueryOptions options
    ) {
        super( text, queryContext, props, options );
    }
}
