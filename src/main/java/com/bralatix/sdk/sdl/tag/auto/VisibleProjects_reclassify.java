package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Tag: @VisibleProjects.reclassify /
 * ProjectIterator tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class VisibleProjects_reclassify extends AbstractProjectsTag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public VisibleProjects_reclassify(Configuration configuration)
    {
        // Passes the configuration to AbstractProjectsTag unchanged.
        super(configuration);
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope)
    {
        // Returns the reclassify iterator, and null is the
        // value given for the failure case.
        return getObjectWithDefaultErrorHandling(scope,
                () ->
                    scope.getContext().getProjects().getReclassifyIterator(), null
            );
    }
}
