/*
 * Supplies the project of the current entry's original traction id to the project tag base via the
 * getProject override, with null passed as the helper's last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_TractionId_Original_Project extends AbstractProjectTag {
    public Entry_TractionId_Original_Project(Configuration context) {
        super(context);
    }
    @Override
    protected final Project getProject(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getOriginal().getProject(), null);
    }
    
}
