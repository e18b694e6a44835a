package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the URL of the current page name operation, built with the current URL generator.
 */
public final class PageNameOperation_URL extends Tag
{
    /**
     * Creates a new <code>PageNameOperation_URL</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_URL(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The URL depends on the scope's current URL generator, so the same operation can yield
        // different URLs in different scopes. Both lookups run inside the supplier, which the
        // helper calls.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageNameOperation.class).getURL(
                    scope.getCurrentUrlGenerator());
        });
    }
}
