package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the description of the current page name's project for the scope's context.
 */
public final class PageName_Project_Description extends Tag
{
    /**
     * Creates a new <code>PageName_Project_Description</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_Description(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The description is requested for the scope's context, so it can differ between scopes.
        // getProject is called without a null check inside the supplier the helper runs.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getProject().getDescription(
                    scope.getContext());
        });
    }
}
