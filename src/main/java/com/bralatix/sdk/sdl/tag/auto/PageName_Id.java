package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the ID of this page name.
 */
public final class PageName_Id extends Tag
{
    /**
     * Creates a new <code>PageName_Id</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Id(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // String.valueOf converts the ID to text before the helper sees it. If getId returns a
        // null object reference, the written text is "null", not an empty string.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return String.valueOf(scope.getCurrent(PageName.class).getId());
        });
    }
}
