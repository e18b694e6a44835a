/*
 * Writes the URL of the current LabelName's TractionId itself, rather than of its Project, using
 * the scope's URL generator.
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
 * <b>URL</b> the URL of this TractionId
 *
 */
public final class LabelName_TractionId_URL extends Tag
{
    public LabelName_TractionId_URL(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // Both the LabelName and the URL generator come from the scope at evaluation time; if
        // getTractionId yields null, the lambda throws a NullPointerException during the helper's
        // call.
        writeNonEmptyWithDefaultErrorHandling(scope,
                                                writer,
                                                () -> scope.getCurrent(LabelName.class).getTractionId().getURL(scope.getCurrentUrlGenerator()));
    }
}
