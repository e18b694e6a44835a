/*
 * Writes the URL that shows a newly added LabelName, built from the current LabelName in scope
 * with the scope's URL generator.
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
 * <b>labelname.url.added</b> the URL showing the newly added {@link LabelName}.
 *
 */
public final class LabelName_labelname_url_added extends Tag
{
    public LabelName_labelname_url_added(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The generator is read inside the lambda, so the one used is whichever is current when
        // the helper runs the lookup.
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrent(LabelName.class).getAddedUrl(scope.getCurrentUrlGenerator()));
    }
}
