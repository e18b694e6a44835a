package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the display name of the current page name's project.
 */
public final class PageName_Project_DisplayName extends Tag
{
    /**
     * Creates a new <code>PageName_Project_DisplayName</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_DisplayName(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // getProject is called without a null check. The whole chain runs inside the supplier, so
        // any failure from a missing page name or project is raised inside the helper.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getProject().getDisplayName();
        });
    }
}
