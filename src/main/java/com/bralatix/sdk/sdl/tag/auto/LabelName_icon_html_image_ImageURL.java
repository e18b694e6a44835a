/*
 * Writes the image URL of the current LabelName's icon for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>ImageURL</b> the ImageURL value of the icon
 *
 */
public final class LabelName_icon_html_image_ImageURL extends Tag
{
    public LabelName_icon_html_image_ImageURL(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Two values come from the scope here: the journal request picks the icon and the URL
        // generator builds its image URL, and both are read when the lambda runs.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator()));
    }
}
