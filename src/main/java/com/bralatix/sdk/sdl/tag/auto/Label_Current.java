package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Context = {@link Label}
 * <br>
 * <b>Current</b> true if this label is current
 *
 */
public final class Label_Current extends BooleanTag
{
    public Label_Current(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Reads the current flag of the scope's current label; false is the fallback the default
        // error handling uses when no label is available.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentLabel().isCurrent(), false);
    }
}
