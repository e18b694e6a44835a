package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectseterase" 
//           selectable="projectset.erase" />
// </publicdoc>
public final class Select_ProjectSet_erase
        extends SelectProject {
    public Select_ProjectSet_erase(Configuration config)
    {
        super(config);
    }


    /**
     * The tag is named erase but calls getEraseIterator. Null is returned as the fallback when the
     * lookup fails.
     */
    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects().getEraseIterator(),
                null
                );
    }

}
