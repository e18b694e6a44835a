/*
 * Tests isHistoric on the traction id reached from the current entry's label name, passing the
 * scope's context, and answers false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Historic extends BooleanTag
{
    public Entry_LabelName_TractionId_Historic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().isHistoric(scope.getContext());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            // Runtime failures other than null dereferences, including any thrown by isHistoric
            // itself, are logged here with the scope and also give false.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
