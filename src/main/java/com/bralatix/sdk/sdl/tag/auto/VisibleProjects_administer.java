package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Tag: @VisibleProjects.administer /
 * ProjectIterator tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class VisibleProjects_administer extends AbstractProjectsTag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public VisibleProjects_administer(Configuration configuration)
    {
        // Passes the configuration to AbstractProjectsTag unchanged.
        super(configuration);
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope)
    {
        // Returns the administer iterator, and the trailing
        // null is the value given when the lookup fails.
        return getObjectWithDefaultErrorHandling(scope,
                () ->
                    scope.getContext().getProjects().getAdministerIterator(), null
            );
    }
}
