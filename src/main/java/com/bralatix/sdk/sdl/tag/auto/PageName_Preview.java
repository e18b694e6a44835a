package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Gets a value indicating that this page name is in preview mode.
 */
public final class PageName_Preview extends BooleanTag
{
    /**
     * Creates a new <code>PageName_Preview</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Preview(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // The preview check runs inside the supplier, which the helper calls. The literal false is
        // passed as the helper's third argument next to that supplier.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getCurrent(PageName.class).isPreview();
        },
                false);
    }
}
