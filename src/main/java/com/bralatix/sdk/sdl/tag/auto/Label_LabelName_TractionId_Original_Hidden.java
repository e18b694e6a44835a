/*
 * Tests whether the current label's traction id original is hidden in the scope's context, for use
 * as an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL Tag implementation to show if an 'original' is hidden
 */
public final class Label_LabelName_TractionId_Original_Hidden extends BooleanTag{
    
    public Label_LabelName_TractionId_Original_Hidden(Configuration configuration){
        super(configuration);
    }
    
    public final boolean isTrue(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id
                = current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The chain is walked again on every call; nothing from a previous evaluation is kept.
            return traction_id.getOriginal().isHidden(current_scope.getContext());
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // Caught failures end here as false.
        return false;
    }

}
