package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>labelname.url.removedstillgone</b> the URL showing the removed {@link LabelName} that is still not present.
 *
 */
public final class LabelName_labelname_url_removedstillgone extends Tag
{
    public LabelName_labelname_url_removedstillgone(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Builds the URL for a removed LabelName that is still gone, using the scope's current URL
        // generator; the lookup is evaluated lazily under the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrent(LabelName.class).getRemovedStillGoneUrl(scope.getCurrentUrlGenerator()));
    }
}
