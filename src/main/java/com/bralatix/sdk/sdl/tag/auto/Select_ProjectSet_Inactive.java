/*
 * Supplies a select tag with the projects from the context's getInactiveVisibleIterator, fetched
 * through SelectProject's error-handling helper each time getProjectIterator is called.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectsetinactive" 
//           selectable="projectset.inactive" />
// </publicdoc>
public final class Select_ProjectSet_Inactive
        extends SelectProject {
    public Select_ProjectSet_Inactive(Configuration config)
    {
        super(config);
    }


    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        // The lookup is passed as a lambda, so the chain runs only when the helper invokes it,
        // under whatever handling the helper applies.
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects().getInactiveVisibleIterator(),
                null
                );
    }

}
