/*
 * Boolean tag that answers whether the current entry is a draft; any runtime failure is logged and
 * falls through to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class Entry_Draft
extends BooleanTag
{
    public final
    boolean isTrue(Scope scope)
    {
        try {
            return scope.getCurrentEntry().isDraft();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the catches has logged an exception.
        return false;
    }
}
