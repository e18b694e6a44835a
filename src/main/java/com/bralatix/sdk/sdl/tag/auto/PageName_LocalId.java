package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the local ID of this page name.
 */
public final class PageName_LocalId extends Tag
{
    /**
     * Creates a new <code>PageName_LocalId</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_LocalId(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            // String.valueOf converts the local ID to text first. If getLocalId returns a null
            // object reference, the output is the text "null", which is not empty.
            return String.valueOf(scope.getCurrent(PageName.class).getLocalId());
        });
    }
}
