/*
 * Writes the original of the current label's traction id as text, logging a warning instead of
 * failing when a link is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'original'
 * of the traction id.
 */
public final class Label_LabelName_TractionId_Original extends Tag{
    
    public Label_LabelName_TractionId_Original(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // String.valueOf renders the original through its toString; if getOriginal returns
            // null, the text "null" is what reaches write_if_not_null.
            write_if_not_null(print_stream, String.valueOf(traction_id.getOriginal()));
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
