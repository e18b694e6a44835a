package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is global.
 */
public final class PageName_Global extends BooleanTag
{
    /**
     * Creates a new <code>PageName_Global</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Global(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The global check is deferred into the supplier, so the helper runs it. The literal false
        // is passed as the helper's third argument next to that supplier.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isGlobal();
        },
                false);
    }
}
