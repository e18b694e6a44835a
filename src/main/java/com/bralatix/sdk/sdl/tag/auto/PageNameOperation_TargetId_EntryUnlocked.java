package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>EntryUnlocked</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()}<tt>.isEntryUnlocked(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_EntryUnlocked extends BooleanTag {
    public PageNameOperation_TargetId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // This resolves the same chain as the EntryLocked tag but asks isEntryUnlocked. A null
            // link at any step falls to the first catch below.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().isEntryUnlocked (scope.getContext());
        }
        catch (NullPointerException e) {
            // The narrower catch comes first. Swapping it with the RuntimeException catch would
            // make it unreachable and fail compilation.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Every failure path ends here, so a missing target reads as false and never throws into
        // the template.
        return false;
    }
}
