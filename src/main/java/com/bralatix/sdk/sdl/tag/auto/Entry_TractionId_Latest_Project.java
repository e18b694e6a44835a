/*
 * Supplies the project of the current entry's latest traction id, resolved with the scope's
 * context, to the project tag base through the getProject override, with null as the helper's last
 * argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_TractionId_Latest_Project extends AbstractProjectTag {
    public Entry_TractionId_Latest_Project(Configuration context) {
        super(context);
    }
    @Override
    protected final Project getProject(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getLatest(scope.getContext()).getProject(), null);
    }
    
}
