/*
 * Writes the original of the current label's traction id original, one level further down the same
 * chain, logging a warning instead of failing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'original'
 * of the original.
 */
public final class Label_LabelName_TractionId_Original_Original extends Tag{
    
    public Label_LabelName_TractionId_Original_Original(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // There are two getOriginal calls in a row: the first on the traction id, the second
            // on the object it returned; a null from the first lands in the catch below.
            write_if_not_null(print_stream, String.valueOf(traction_id.getOriginal().getOriginal()));
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
