/*
 * Writes the image title for the current LabelName's icon under the current journal request.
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
 * <b>Title</b> the image title of the icon
 *
 */
public final class LabelName_icon_html_image_Title extends Tag
{
    public LabelName_icon_html_image_Title(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // As with the alt text tag, the icon is fetched on each evaluation inside the lambda, so a
        // LabelName with no icon for the request is left to the helper's handling.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getTitle());
    }
}
