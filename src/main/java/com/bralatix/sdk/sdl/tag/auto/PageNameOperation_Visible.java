package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that the current page name operation is visible.
 */
public final class PageNameOperation_Visible extends BooleanTag
{
    /**
     * Creates a new <code>PageNameOperation_Visible</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_Visible(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The current operation is read only when the helper invokes the supplier. The literal
        // false is handed to the helper as its third argument, alongside the supplier.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageNameOperation.class).isVisible();
        },
                false);
    }
}
