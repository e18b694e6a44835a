package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the ID history URL of this page name, built with the current URL generator.
 */
public final class PageName_IdHistoryUrl extends Tag
{
    /**
     * Creates a new <code>PageName_IdHistoryUrl</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_IdHistoryUrl(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The ID history URL depends on the scope's current URL generator, so the result varies
        // with the scope. The page name lookup and the generator lookup both run inside the
        // supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getIdHistoryUrl(
                    scope.getCurrentUrlGenerator());
        });
    }
}
