package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>Draft</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()}<tt>.isDraft(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_Draft extends BooleanTag {
    public PageNameOperation_TargetId_Draft(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // Any null link in this chain, whether the variable, the target id or a null thrown
            // from inside isDraft, ends up in the first catch.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().isDraft (scope.getContext());
        }
        catch (NullPointerException e) {
            // This catch must stay above the RuntimeException one. Otherwise it would be
            // unreachable and would not compile.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a logged failure, so an unresolved value renders false.
        return false;
    }
}
