/*
 * Supplies a select tag with the projects that getEditIterator yields from the scope context's
 * project set, with the lookup routed through SelectProject's error-handling helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectsetedit" 
//           selectable="projectset.edit" />
// </publicdoc>
public final class Select_ProjectSet_edit
        extends SelectProject {
    /**
     * The configuration is only forwarded to SelectProject; this class keeps no fields of its own.
     */
    public Select_ProjectSet_edit(Configuration config)
    {
        super(config);
    }


    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        // Deferring the chain in a lambda lets the helper run it under its own handling instead of
        // evaluating it before the call.
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects().getEditIterator(),
                null
                );
    }

}
