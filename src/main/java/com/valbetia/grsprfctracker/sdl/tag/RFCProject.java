/*
 * Boolean tag that is true only when the scope has a current project and RFCTrackerUtil classes
 * that project as an RFC project for the scope's context.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.valbetia.grsprfctracker.RFCTrackerUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * 
 * Return true if the current project is an RFC project
 * 
 */
public final class RFCProject extends BooleanTag {

    public RFCProject(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final Project p = scope.getCurrentProject();
        // Testing for null first means a scope without a current project yields false without
        // calling RFCTrackerUtil.
        return p != null && RFCTrackerUtil.isRFCProject(scope.getContext(), p);
    }
}
