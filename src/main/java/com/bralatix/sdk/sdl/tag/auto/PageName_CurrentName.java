package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the current name of this page name.
 */
public final class PageName_CurrentName extends Tag
{
    /**
     * Creates a new <code>PageName_CurrentName</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_CurrentName(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // Reading the current name is deferred into the supplier, so any failure to find the
        // current page name arises inside the helper rather than directly in eval.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getCurrentName();
        });
    }
}
