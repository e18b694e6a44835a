/*
 * Boolean template tag that is true only when the scope has a current entry and ControlPrintUtil
 * allows printing it.
 */
package com.bralatix.controlprint.sdl.tag;

import com.bralatix.controlprint.ControlPrintUtil;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class EntryControlPrintAllowed extends BooleanTag
{

    public final boolean isTrue(Scope scope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            return false;
        }
        return ControlPrintUtil.printingAllowed(entry);
    }


}
