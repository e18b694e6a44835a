/*
 * Writes the display name of the current Label, which the scope returns through getCurrentLabel
 * rather than a typed getCurrent lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Context = {@link Label}
 * <br>
 * <b>DisplayName</b> the display name of this Label
 *
 */
public final class Label_DisplayName extends Tag
{
    public Label_DisplayName(final Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter writer)
    {
        // The read happens in the lambda, so if getCurrentLabel yields null, the call throws
        // during the helper's run of it.
        writeNonEmptyWithDefaultErrorHandling(scope, writer, () -> scope.getCurrentLabel().getDisplayName());
    }
}
