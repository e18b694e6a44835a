package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectsTag;

/**
 * Tag: @VisibleProjects.readown /
 * ProjectIterator tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class VisibleProjects_readown extends AbstractProjectsTag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public VisibleProjects_readown(Configuration configuration)
    {
        // Passes the configuration to AbstractProjectsTag unchanged.
        super(configuration);
    }

    @Override
    protected final ProjectIterator getProjectIterator(final Scope scope)
    {
        // Returns the read-own iterator, and null is the
        // value given for the failure case.
        return getObjectWithDefaultErrorHandling(scope,
                () ->
                    scope.getContext().getProjects().getReadOwnIterator(), null
            );
    }
}
