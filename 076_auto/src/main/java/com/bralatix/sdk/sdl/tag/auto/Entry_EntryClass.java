/*
 * Supplies the current entry's EntryClass to the EntryClassTag base through getEntryClass, and
 * returns null when the lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.EntryClassTag;

public final
class Entry_EntryClass
extends EntryClassTag
{
    protected final
    EntryClass getEntryClass(Scope scope)
    {
        try {
            return scope.getCurrentEntry().getEntryClass();
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
        // Returned only when one of the catches has run.
        return null;
    }
}
