/*
 * Writes the alt text of the icon that the current LabelName has for the scope's current journal
 * request.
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
 * <b>AltText</b> the image alt text of the icon
 *
 */
public final class LabelName_icon_html_image_AltText extends Tag
{
    public LabelName_icon_html_image_AltText(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The icon is looked up again from the journal request on each evaluation; if getIcon
        // yields null for that request, the chain throws inside the lambda and the helper decides
        // the output.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getAltText());
    }
}
