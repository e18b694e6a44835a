/*
 * Writes the dom id of the current label's traction id original, logging a warning rather than
 * throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'domId'
 * of the original.
 */
public final class Label_LabelName_TractionId_Original_DomId extends Tag{
    
    public Label_LabelName_TractionId_Original_DomId(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The dom id is passed as-is, not through String.valueOf, so a null id stays null when
            // handed to write_if_not_null.
            String dom_id = traction_id.getOriginal().getDomId();
            write_if_not_null(print_stream, dom_id);
        }
        catch(NullPointerException e){
            // A null label, label name, traction id or original arrives here.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
