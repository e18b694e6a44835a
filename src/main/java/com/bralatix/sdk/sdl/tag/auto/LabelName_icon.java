package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>Icon</b> true if this LabelName has an Icon for the current journal request.
 *
 */
public final class LabelName_icon extends BooleanTag
{
    public LabelName_icon(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Checks for an icon against the scope's current journal request, so the answer can differ
        // per request; false is the fallback when the lookup fails.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(LabelName.class).hasIcon(scope.getCurrentJournalRequest()), false);
    }
}
