package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the RapidSelector format of the type of the current page name operation.
 */
public final class PageNameOperation_Type_RapidSelectorFormat extends Tag
{
    /**
     * Creates a new <code>PageNameOperation_Type_RapidSelectorFormat</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_Type_RapidSelectorFormat(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The chain is wrapped in a supplier, so the helper runs it and sees any failure from the
        // current operation, its type or the format lookup. The format is written as returned,
        // unchanged.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageNameOperation.class).getType().getRapidSelectorFormat();
        });
    }
}
