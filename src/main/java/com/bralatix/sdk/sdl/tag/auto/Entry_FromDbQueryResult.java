/*
 * Boolean tag answered by isTrueWithDefaultErrorHandling from a lambda that reads whether the
 * current entry came from a database query result, with false as the third argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_FromDbQueryResult extends BooleanTag
{
    public Entry_FromDbQueryResult (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final boolean isTrue (final Scope scope)
    {
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().isFromDbQueryResult(), false);
    }
}
