package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the history URL of this page name, built with the current URL generator.
 */
public final class PageName_HistoryUrl extends Tag
{
    /**
     * Creates a new <code>PageName_HistoryUrl</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_HistoryUrl(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The history URL is built with the scope's current URL generator, so the same page name
        // can render different URLs in different scopes. Both lookups happen inside the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getHistoryUrl(
                    scope.getCurrentUrlGenerator());
        });
    }
}
