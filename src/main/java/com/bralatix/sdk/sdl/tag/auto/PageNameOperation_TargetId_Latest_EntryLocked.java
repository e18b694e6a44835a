package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>EntryLocked</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)}<tt>.isEntryLocked(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_EntryLocked extends BooleanTag {
    public PageNameOperation_TargetId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // The scope context goes to both getLatest and isEntryLocked. Any null link in the
            // chain ends in the first catch, not in the template.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).isEntryLocked (scope.getContext());
        }
        catch (NullPointerException e) {
            // Ordering matters here, because the broader RuntimeException catch below would
            // otherwise shadow this one and compilation would fail.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Every failure path ends here, so unresolved is reported as not locked.
        return false;
    }
}
