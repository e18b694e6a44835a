/*
 * Writes the name of the current label's traction id original, logging a warning rather than
 * throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL tag which displays the name of the original
 */
public final class Label_LabelName_TractionId_Original_Name extends Tag{
    
    public Label_LabelName_TractionId_Original_Name(Configuration configuration){
        super(configuration);
    }
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The name is handed over without String.valueOf, so a null name reaches
            // write_if_not_null as null rather than as text.
            write_if_not_null(print_stream, traction_id.getOriginal().getName());
        }
        catch(NullPointerException e){
            // Reached when the label, its name, the traction id or the original is null.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
