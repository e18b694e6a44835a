/*
 * Supplies the project of the current label's traction id original to AbstractProjectTag through
 * getProject, returning null when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * SDL Tag implementation to show a drilldown into the project
 */
public final class Label_LabelName_TractionId_Original_Project extends AbstractProjectTag{
    
    public Label_LabelName_TractionId_Original_Project(Configuration configuration){
        super(configuration);
    }
    
    /**
     * Returns the original's project, or null after a caught missing object or other runtime
     * failure.
     */
    protected final Project getProject(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id
                = current_scope.getCurrentLabel().getLabelName().getTractionId();

            return traction_id.getOriginal().getProject();
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // Null is the only result of a failed lookup, logged above.
        return null;
    }

}
