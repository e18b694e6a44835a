/*
 * Writes the height of the current LabelName's icon for the scope's journal request as plain text.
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
 * <b>Height</b> the height of the image
 *
 */
public final class LabelName_icon_html_image_Height extends Tag
{
    public LabelName_icon_html_image_Height(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // String.valueOf turns the height into text, so a height of 16 is written as 16; the
        // HeightHTML tag instead writes the icon's own HTML height value.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> String.valueOf(scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getHeight()));
    }
}
