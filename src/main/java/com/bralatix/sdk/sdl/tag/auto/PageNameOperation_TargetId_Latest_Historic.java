package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated class to resolve <tt>Historic</tt> for <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * <ul>
 *   <li>If {@link com.bralatix.sdk.PageNameOperation PageNameOperation.getTargetId().getLatest(Context)}<tt>.isHistoric(Context)</tt> is true, rendered expression is <tt>true</tt>.
 *   <li>Otherwise, also when the value can't be resolved, rendered expression is <tt>false</tt>.
 * </ul>
 */
public final class PageNameOperation_TargetId_Latest_Historic extends BooleanTag {
    public PageNameOperation_TargetId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue (Scope scope) {
        try {
            // The scope context is passed to both getLatest and isHistoric. Any null in the chain
            // is handled by the first catch.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).isHistoric (scope.getContext());
        }
        catch (NullPointerException e) {
            // Moving this below the RuntimeException catch would make it unreachable and break
            // compilation.
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a logged failure, so unresolved is treated as not historic.
        return false;
    }
}
