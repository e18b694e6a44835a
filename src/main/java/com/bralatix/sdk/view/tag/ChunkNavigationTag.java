package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.view.ChunkNavigation;

/**
 * This tag sets the value of true if navigation should be added
 * and false otherwise. When true, the chunk navigation modifies
 * the scope.
 */
public class ChunkNavigationTag
    extends BooleanScopeTag
{
    /**
     * The tag is false when the view has no chunk navigation, or when that navigation shows no
     * next or previous links.
     */
    public ChunkNavigationTag(final Configuration configuration)
    {
        super(configuration);
    }

    /**
     * @param scope -
     * @return boolean - true if navigation should be added
     */
    @Override
    public final boolean isTrue(Scope scope)
    {
        ChunkNavigation chunkNav = scope.getContext().getTractionView().getChunkNavigation();
        if (chunkNav == null)
        {
            logMissingObjectWarning(scope, ChunkNavigation.class);
            return false;
        }
        if (!chunkNav.showNextPrevLinks())
        {
            return false;
        }

        // The scope is changed only when the tag is true.
        chunkNav.modifyScope(scope);
        return true;
    }
}
