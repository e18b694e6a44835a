package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Tag: @VisibleProjects.access /
 * ProjectIterator tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class VisibleProjects_access extends AbstractProjectsTag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public VisibleProjects_access(Configuration configuration)
    {
        // Passes the configuration to AbstractProjectsTag unchanged; the iterator is chosen per
        // call by getProjectIterator.
        super(configuration);
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope)
    {
        // The trailing null is the value passed for the failure case, so callers must accept a null iterator.
        return getObjectWithDefaultErrorHandling(scope,
                () ->
                    scope.getContext().getProjects().getAccessIterator(), null
            );
    }
}
