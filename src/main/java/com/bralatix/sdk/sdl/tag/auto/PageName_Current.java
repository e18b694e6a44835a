package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is the current one.
 */
public final class PageName_Current extends BooleanTag
{
    /**
     * Creates a new <code>PageName_Current</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Current(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The current page name is looked up only when the helper calls the supplier. The literal
        // false is passed as the helper's third argument next to it.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isCurrent();
        },
                false);
    }
}
