package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the permalink of the current page name's project, built with the current URL generator.
 */
public final class PageName_Project_Permalink extends Tag
{
    /**
     * Creates a new <code>PageName_Project_Permalink</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_Permalink(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The permalink is built with the scope's current URL generator, so it can differ between
        // scopes. The project lookup and the generator lookup both run inside the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getProject().getPermalink(
                    scope.getCurrentUrlGenerator());
        });
    }
}
