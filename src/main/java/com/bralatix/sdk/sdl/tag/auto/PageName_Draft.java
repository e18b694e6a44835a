package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is a draft.
 */
public final class PageName_Draft extends BooleanTag
{
    /**
     * Creates a new <code>PageName_Draft</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Draft(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The draft check runs inside the supplier, which the helper calls. The literal false is
        // passed as the helper's third argument alongside that supplier.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isDraft();
        },
                false);
    }
}
