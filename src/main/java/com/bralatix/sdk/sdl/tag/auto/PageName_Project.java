package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Provides the project of the current page name.
 */
public final class PageName_Project extends AbstractProjectTag
{
    /**
     * Creates a new <code>PageName_Project</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * Implements {@link AbstractProjectTag#getProject(Scope)}.
     * {@inheritDoc}
     */
    protected final Project getProject(final Scope scope)
    {
        // Unlike the string tags, this method returns the project object to the base class and
        // writes nothing itself. null is passed to the helper as its third argument.
        return getObjectWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).getProject();
        },
                null);
    }
}
