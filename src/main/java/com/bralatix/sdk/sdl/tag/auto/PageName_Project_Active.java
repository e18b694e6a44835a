package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating whether the project of the current page name is active.
 */
public final class PageName_Project_Active extends BooleanTag
{
    /**
     * Creates a new <code>PageName_Project_Active</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_Active(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // getProject is called without a null check inside the supplier. Any failure there is
        // therefore raised inside the helper call, and false is passed as that helper's third
        // argument.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).getProject().isActive();
        },
                false);
    }
}
