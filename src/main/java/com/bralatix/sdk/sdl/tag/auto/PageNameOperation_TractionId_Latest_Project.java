/*
 * Supplies the inherited project-tag logic with the Project of the latest TractionId of the
 * scope's current PageNameOperation. It looks that Project up through the scope variable and the
 * scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * Supplies the Project of the latest TractionId to ProjectTag.
 */
public final class PageNameOperation_TractionId_Latest_Project extends AbstractProjectTag {
    public PageNameOperation_TractionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    protected final Project getProject(Scope scope) {
        try {
            return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).getProject();
        } catch (NullPointerException e) {
            // The NullPointerException handler must come before the RuntimeException one. This way
            // missing objects get the missing-object warning rather than the generic one.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Returns null on any failure, and ProjectTag receives that null.
        return null;
    }
}
