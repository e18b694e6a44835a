/*
 * Template tag that yields the journal's configured default timecard project, or null when that
 * setting does not resolve to a valid project.
 */
package com.bralatix.timecard.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;
import com.bralatix.timecard.TimecardUtil;

public final class TimecardDefaultProject extends AbstractProjectTag {

    @Override
    protected final Project getProject(final Scope scope) {
        return TimecardUtil.getDefaultProject(scope.getContext());
    }

    public TimecardDefaultProject(final Configuration config) {
        super(config);
    }

}
