package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Gets the URL of the current page name's project for the type given in the
 * <code>type</code> attribute, built with the current URL generator.
 */
public final class PageName_Project_Url extends Tag
{
    /**
     * Creates a new <code>PageName_Project_Url</code> instance.
     * 
     * @param configuration
     *            The SDK configuration information for this class
     */
    public PageName_Project_Url(final Configuration configuration)
    {
        super(configuration);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
    {
        // The type attribute is read with the scope and a null default, so when the attribute is
        // absent getUrl receives null as its type. The URL also depends on the scope's current URL
        // generator.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> {
            return scope.getCurrent(PageName.class).getProject().getUrl(
                    scope.getCurrentUrlGenerator(), getAttributeValue("type", scope, null));
        });
    }
}
