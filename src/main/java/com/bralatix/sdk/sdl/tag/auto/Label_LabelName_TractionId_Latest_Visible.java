/*
 * Answers a boolean SDL condition: whether the latest version of the current label's traction id
 * is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL Tag implementation to show if the latest version
 * of a 'traction_id' is visible.
 */
public final class Label_LabelName_TractionId_Latest_Visible extends BooleanTag{
    
    public Label_LabelName_TractionId_Latest_Visible(Configuration configuration){
        super(configuration);
    }
    
    public final boolean isTrue(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // Visibility is judged against the scope's context, the same one getLatest uses to
            // pick the version.
            return traction_id.getLatest(current_scope.getContext()).isVisible(current_scope.getContext());
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a missing label, name, traction id or version
        // makes the condition false.
        return false;
    }

}
