package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectsetnamingoperations" 
//           selectable="projectset.namingoperations" />
// </publicdoc>
public final class Select_ProjectSet_namingoperations
        extends SelectProject {
    public Select_ProjectSet_namingoperations(Configuration config)
    {
        super(config);
    }


    /**
     * This selects the projects where naming operations are permitted, per
     * getManageNamesIterator. Null is the fallback when the lookup fails inside the helper.
     */
    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects()
                                .getManageNamesIterator(),
                null
                );
    }

}
