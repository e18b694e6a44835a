package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the passive name of the type of the current page name operation.
 */
public final class PageNameOperation_Type_PassiveName extends Tag
{
    /**
     * Creates a new <code>PageNameOperation_Type_PassiveName</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_Type_PassiveName(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The whole chain is deferred into the supplier, so the helper decides when it runs. Any
        // failure reading the current operation, its type or the passive name is raised inside
        // that helper.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageNameOperation.class).getType().getPassiveName();
        });
    }
}
