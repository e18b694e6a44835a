/*
 * Supplies DateTag with the current file's last-modified date, returning null instead of throwing
 * when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class File_LastModified extends DateTag {
    protected final Date getDate(Scope scope) {
        try {
            return scope.getCurrentFile().getLastModified();
        }
        catch (NullPointerException npe) {
            // NullPointerException must be caught before its superclass RuntimeException.
            // Otherwise this catch would be unreachable and the code would not compile.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
