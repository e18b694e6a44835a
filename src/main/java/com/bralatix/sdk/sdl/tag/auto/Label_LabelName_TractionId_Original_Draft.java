/*
 * Tests whether the current label's traction id original is a draft in the scope's context, giving
 * an SDL condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL Tag implementation to show if an 'original' is a draft
 */
public final class Label_LabelName_TractionId_Original_Draft extends BooleanTag{
    
    public Label_LabelName_TractionId_Original_Draft(Configuration configuration){
        super(configuration);
    }
    
    public final boolean isTrue(Scope current_scope){
        try{
            com.bralatix.sdk.TractionId traction_id
                = current_scope.getCurrentLabel().getLabelName().getTractionId();

            return traction_id.getOriginal().isDraft(current_scope.getContext());
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            // Logged under a generic message, unlike the missing-object case above.
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both handlers fall through to this false, whether the failure was a missing object or
        // another runtime error.
        return false;
    }

}
