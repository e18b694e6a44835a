/*
 * Boolean template tag that is true when the current user belongs to the print-control super-user
 * group.
 */
package com.bralatix.controlprint.sdl.tag;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class ControlPrintSuperUser extends BooleanTag
{

    public final boolean isTrue(Scope scope)
    {
        return ControlPrintUtil.isSuperUser(scope.getContext());
    }


}
