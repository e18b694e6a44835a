package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>Hidden</tt> for <tt>current.PageNameOperation.TargetId</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId()}<tt>.isHidden(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_Hidden extends BooleanTag {
    public PageNameOperation_TargetId_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // The scope context is passed to isHidden, so the answer can depend on the current
            // context and not just the object.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().isHidden (scope.getContext());
        }
        catch (NullPointerException e) {
            // This is kept before the general catch, which handles every other runtime failure
            // with a separate message.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catch paths fall through to here, so an unresolved target renders false.
        return false;
    }
}
