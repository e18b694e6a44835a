/*
 * Boolean tag answered by isTrueWithDefaultErrorHandling from a lambda that reads the current
 * entry's draft flag, with false as the helper's third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_Draft extends BooleanTag
{
    public Entry_Draft (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final boolean isTrue (final Scope scope)
    {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isDraft(), false);
    }
}
