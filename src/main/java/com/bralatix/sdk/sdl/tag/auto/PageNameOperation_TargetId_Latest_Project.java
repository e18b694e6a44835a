/*
 * Looks up the scope variable "current.PageNameOperation", walks to the latest version of its
 * target and returns that version's project, for use by AbstractProjectTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Generated class to resolve the <tt>Project</tt> of <tt>current.PageNameOperation.TargetId.Latest</tt>.
 * Returns <tt>null</tt> when the project can't be resolved.
 * See {@link com.bralatix.sdk.tag.AbstractProjectTag ProjectTag}.
 */
public final class PageNameOperation_TargetId_Latest_Project extends AbstractProjectTag {
    public PageNameOperation_TargetId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final Project getProject (Scope scope) {
        try {
            // A null at any link of this chain throws NullPointerException, which is logged as a
            // missing object rather than as an unexpected error.
            return scope.getVariable ("current.PageNameOperation", PageNameOperation.class).getTargetId().getLatest (scope.getContext()).getProject();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (scope, e);
        }
        catch (RuntimeException e) {
            logWarning (scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the catches has logged, so callers of getProject must expect
        // null.
        return null;
    }
}
