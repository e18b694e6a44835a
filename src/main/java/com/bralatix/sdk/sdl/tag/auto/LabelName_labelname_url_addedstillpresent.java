package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>labelname.url.addedstillpresent</b> the URL showing the added {@link LabelName} that is still present.
 *
 */
public final class LabelName_labelname_url_addedstillpresent extends Tag
{
    public LabelName_labelname_url_addedstillpresent(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Builds the URL for an added LabelName that is still present, using the scope's current
        // URL generator; the lookup is evaluated lazily under the default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrent(LabelName.class).getAddedStillPresentUrl(scope.getCurrentUrlGenerator()));
    }
}
