/*
 * Writes the URL that shows a newly removed LabelName, built from the LabelName in scope with the
 * scope's URL generator.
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
 * <b>labelname.url.removed</b> the URL showing the newly removed {@link LabelName}.
 *
 */
public final class LabelName_labelname_url_removed extends Tag
{
    public LabelName_labelname_url_removed(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The LabelName and the generator come from the scope at evaluation time inside the
        // lambda, so any failure in reading them is raised within the helper's call.
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrent(LabelName.class).getRemovedUrl(scope.getCurrentUrlGenerator()));
    }
}
