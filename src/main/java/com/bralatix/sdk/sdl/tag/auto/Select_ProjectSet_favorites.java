package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectProject;

// <publicdoc tag="select" name="projectsetfavorites" 
//           selectable="projectset.favorites" />
// </publicdoc>
public final class Select_ProjectSet_favorites
        extends SelectProject {
    public Select_ProjectSet_favorites(Configuration config)
    {
        super(config);
    }


    /**
     * The tag is named favorites but calls getFavoritesIterator. Null is returned as the fallback when
     * the lookup fails.
     */
    @Override
    protected final ProjectIterator getProjectIterator( Scope scope )
    {
        return getObjectWithDefaultErrorHandling(
                scope,
                () -> scope.getContext().getProjects().getFavoritesIterator(),
                null
                );
    }

}
