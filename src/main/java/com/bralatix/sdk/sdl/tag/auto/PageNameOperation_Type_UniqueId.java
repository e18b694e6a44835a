package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the unique ID of the type of the current page name operation.
 */
public final class PageNameOperation_Type_UniqueId extends Tag
{
    /**
     * Creates a new <code>PageNameOperation_Type_UniqueId</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_Type_UniqueId(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // String.valueOf turns the ID into text before the helper checks it. If getUniqueId
        // returns a null object reference, the output is the four-letter text "null", never an
        // empty string.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return String.valueOf(scope.getCurrent(PageNameOperation.class).getType()
                    .getUniqueId());
        });
    }
}
