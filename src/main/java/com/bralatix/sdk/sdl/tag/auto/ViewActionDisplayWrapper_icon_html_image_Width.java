/*
 * Writes the icon width of the ViewActionDisplayWrapper current in scope as text, via the shared
 * Tag write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

/**
 * Tag: @icon.html.image.Width /
 * @viewaction DisplayWrapper tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class ViewActionDisplayWrapper_icon_html_image_Width extends Tag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public ViewActionDisplayWrapper_icon_html_image_Width(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // String.valueOf makes the width text, so a width of 48 becomes "48"; computing it in the
        // lambda leaves evaluation, and any exception from getCurrent or getIcon, to the helper.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
            () ->
                String.valueOf(
                    scope.getCurrent(ViewActionDisplayWrapper.class).getIcon().getWidth()
                )
        );
    }
}
