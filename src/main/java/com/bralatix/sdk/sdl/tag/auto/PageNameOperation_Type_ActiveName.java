package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the active name of the type of the current page name operation.
 */
public final class PageNameOperation_Type_ActiveName extends Tag
{
    /**
     * Creates a new <code>PageNameOperation_Type_ActiveName</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageNameOperation_Type_ActiveName(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The lookup runs inside the supplier, so it happens only when the helper calls it. A
        // missing current page name operation or a missing type then surfaces inside that helper
        // instead of escaping from eval.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageNameOperation.class).getType().getActiveName();
        });
    }
}
