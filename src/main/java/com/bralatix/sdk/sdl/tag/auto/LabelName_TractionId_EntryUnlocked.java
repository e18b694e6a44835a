/*
 * Reports whether the entry of the current LabelName's traction ID is unlocked. It asks
 * isEntryUnlocked directly rather than negating the locked check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID's entry is unlocked, otherwise false.
 *@end
 */
public final class LabelName_TractionId_EntryUnlocked
extends BooleanTag
{
    public LabelName_TractionId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isEntryUnlocked(scope.getContext());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            // Other runtime errors are logged with a generic message. The NullPointerException
            // catch above must stay first.
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        // On failure both this tag and the locked tag yield false, so the two are not always
        // opposites.
        return false;
    }
}
