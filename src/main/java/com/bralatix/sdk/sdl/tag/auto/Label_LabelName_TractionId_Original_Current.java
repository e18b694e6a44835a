/*
 * Tests whether the original of the current label's traction id is current in the scope's context,
 * for use as an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL Tag implementation to show if an 'original' is the 'current'
 */
public final class Label_LabelName_TractionId_Original_Current extends BooleanTag{
    
    public Label_LabelName_TractionId_Original_Current(Configuration configuration){
        super(configuration);
    }
    
    public final boolean isTrue(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id
                = current_scope.getCurrentLabel().getLabelName().getTractionId();

            // A null original throws here and, through the catch below, yields false.
            return traction_id.getOriginal().isCurrent(current_scope.getContext());
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // Any caught failure falls through to false, so a failed lookup reads as false rather than
        // as an error.
        return false;
    }

}
