package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the display name of this page name.
 */
public final class PageName_DisplayName extends Tag
{
    /**
     * Creates a new <code>PageName_DisplayName</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_DisplayName(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The display name is fetched inside the supplier, so the helper controls when the lookup
        // runs and sees any failure to find the current page name.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getDisplayName();
        });
    }
}
