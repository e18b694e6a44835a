/*
 * Writes the HTML width text of the icon on the ViewActionDisplayWrapper current in scope, passing
 * getWidthHTML's result through unconverted.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

/**
 * Tag: @icon.html.image.WidthHTML /
 * @viewaction DisplayWrapper tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class ViewActionDisplayWrapper_icon_html_image_WidthHTML extends Tag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public ViewActionDisplayWrapper_icon_html_image_WidthHTML(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Because the chain sits in the lambda, the wrapper is read from the scope when
        // writeNonEmptyWithDefaultErrorHandling invokes it, not when eval starts.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
            () ->
                scope.getCurrent(ViewActionDisplayWrapper.class).getIcon().getWidthHTML()
        );
    }
}
