/*
 * Boolean tag answering whether the latest item reached from the scope's current.PageName
 * variable, through its traction id, is current in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_TractionId_Latest_Current extends BooleanTag {
    public PageName_TractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catch branches fall through here, so a null link in the chain or any other runtime
        // error is logged and reads as false rather than propagating.
        return false;
    }

}
