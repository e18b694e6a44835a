/*
 * Writes the HTML height text of the icon on the ViewActionDisplayWrapper current in scope,
 * passing getHeightHTML's result through with no String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

/**
 * Tag: @icon.html.image.HeightHTML /
 * @viewaction DisplayWrapper tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class ViewActionDisplayWrapper_icon_html_image_HeightHTML extends Tag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public ViewActionDisplayWrapper_icon_html_image_HeightHTML(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The lookup chain sits in the lambda, so it is evaluated when the helper calls it rather
        // than before writeNonEmptyWithDefaultErrorHandling starts.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
            () ->
                scope.getCurrent(ViewActionDisplayWrapper.class).getIcon().getHeightHTML()
        );
    }
}
