/*
 * Boolean template tag that is true only when the current user belongs to the group named by the
 * journal's timecard allowed-group setting.
 */
package com.bralatix.timecard.sdl;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.timecard.TimecardUtil;

public final class TimecardUser extends BooleanTag {

    @Override
    public final boolean isTrue(final Scope scope) {
        return TimecardUtil.userIsInAllowedGroup(scope.getContext());
    }

    public TimecardUser(final Configuration config) {
        super(config);
    }

}
