package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Context = {@link LabelName}
 * <br>
 * <b>canuse</b> true if this LabelName can be used in the current context.
 *
 */
public final class LabelName_canuse extends BooleanTag
{
    public LabelName_canuse(final Configuration configuration)
    {
        super(configuration);
    }
    
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // Asks the current LabelName whether it can be used in the scope's context; false is the
        // fallback the default error handling uses when the check fails.
        return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(LabelName.class).canUse(scope.getContext()), false);
    }
}
