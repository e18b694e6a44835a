/*
 * Tests the current entry's class with isNormalActionTarget; the false at the end is returned only
 * when an exception was caught and logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_EntryClass_NormalActionTarget
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryClass()
                .isNormalActionTarget();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
