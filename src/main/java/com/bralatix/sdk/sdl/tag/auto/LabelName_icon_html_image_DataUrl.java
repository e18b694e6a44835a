/*
 * Writes the data URL of the current LabelName's icon for the current journal request.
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
 * <b>DataUrl</b> the DataUrl value of the icon
 *
 */
public final class LabelName_icon_html_image_DataUrl extends Tag
{
    public LabelName_icon_html_image_DataUrl(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Unlike the image URL tag, getDataUrl takes no URL generator, though which icon is used
        // still depends on the journal request in scope.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getIcon(scope.getCurrentJournalRequest()).getDataUrl());
    }
}
