/*
 * Writes the icon's HTML width value for the current LabelName and journal request.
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
 * <b>WidthHTML</b> the width of the image in an html tag
 *
 */
public final class LabelName_icon_html_image_WidthHTML extends Tag
{
    public LabelName_icon_html_image_WidthHTML(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The value reaches the helper just as getWidthHTML returns it, with no String.valueOf
        // step, and the icon is fetched for the current journal request on every evaluation.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getWidthHTML());
    }
}
