package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>EntryLocked</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()}<tt>.isEntryLocked(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_EntryLocked extends BooleanTag {
    public PageNameOperation_TargetId_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // A null variable or target id throws here and is reported as a missing object, not as
            // an unexpected error.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().isEntryLocked (scope.getContext());
        }
        catch (NullPointerException e) {
            // This catch must come before the broader RuntimeException catch, or the code no
            // longer compiles.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only when evaluation failed and a warning was logged. Unresolved is therefore
        // treated the same as not locked.
        return false;
    }
}
