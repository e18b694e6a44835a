/*
 * Supplies AbstractProjectsTag with the context's comment-on project iterator, computed for the
 * project that contains the scope's current entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Tag: @VisibleProjects.comment /
 * ProjectIterator tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class VisibleProjects_comment extends AbstractProjectsTag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public VisibleProjects_comment(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope)
    {
        // The lookup also reads the scope's current entry, and that call runs inside the lambda
        // with the rest of the chain; the trailing null is the value given for the failure case.
        return getObjectWithDefaultErrorHandling(scope,
                () ->
                    scope.getContext().getProjects().getCommentOnIterator(
                        scope.getCurrentEntry().getContainingProject()
                    ), null
            );
    }
}
