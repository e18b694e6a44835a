/*
 * Evaluates to whether the project of the current label's traction id is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL Tag implementation to show if a 'Project' is active
 */
public final class Label_LabelName_TractionId_Project_Active extends BooleanTag{
    
    public Label_LabelName_TractionId_Project_Active(){}
    
    public final boolean isTrue(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // isActive takes no context, unlike the version checks; a null project throws here and
            // is caught below.
            return traction_id.getProject().isActive();
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // False is the result of any caught failure.
        return false;
    }

}
