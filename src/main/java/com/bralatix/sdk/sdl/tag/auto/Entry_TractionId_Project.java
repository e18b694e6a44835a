/*
 * Supplies the project of the current entry's traction id to the project tag base through the
 * getProject override, wrapping the lookup in the inherited object helper with null as its last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_TractionId_Project extends AbstractProjectTag {
    public Entry_TractionId_Project(Configuration context) {
        super(context);
    }
    @Override
    protected final Project getProject(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject(), null);
    }
    
}
