/*
 * Writes the image URL of the icon on the ViewActionDisplayWrapper current in scope, handing the
 * write helper a lambda that builds it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.tag.ViewActionDisplayWrapper;

import java.io.PrintWriter;

/**
 * Tag: @icon.html.image.ImageURL /
 * @viewaction DisplayWrapper tag
 * *******************************************************
 * 
 *  Generated code.
 * 
 *********************************************************
 **/
public final class ViewActionDisplayWrapper_icon_html_image_ImageURL extends Tag
{
    /**
    * Constructor.
    * 
    * @param configuration  Configuration instance.
    **/
    public ViewActionDisplayWrapper_icon_html_image_ImageURL(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // getImageURL takes the scope's current URL generator, so the wrapper and the generator
        // are both read from the same scope at the moment the helper invokes the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
            () ->
                scope.getCurrent(ViewActionDisplayWrapper.class).getIcon().getImageURL(scope.getCurrentUrlGenerator())
        );
    }
}
