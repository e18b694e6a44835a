package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets a representation of this page name's ID that is suitable for display to the user.
 */
public final class PageName_IdDisplay extends Tag
{
    /**
     * Creates a new <code>PageName_IdDisplay</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_IdDisplay(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // This tag writes the display form exactly as getIdDisplay returns it. It does not
        // reformat the raw value that the PageName_Id tag writes.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getIdDisplay();
        });
    }
}
