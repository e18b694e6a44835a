package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the key of the current page name's project.
 */
public final class PageName_Project_Key extends Tag
{
    /**
     * Creates a new <code>PageName_Project_Key</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_Key(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The project key is returned exactly as getKey gives it. The chain runs inside the
        // supplier, so any failure along it is raised inside the helper.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getProject().getKey();
        });
    }
}
