/*
 * Writes the entry of the current label's traction id original as text, logging a warning instead
 * of failing on a broken chain.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL tag which displays the 'original entry'
 */
public final class Label_LabelName_TractionId_Original_Entry extends Tag{
    
    public Label_LabelName_TractionId_Original_Entry(Configuration configuration){
        super(configuration);
    }
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // getEntry takes no context, unlike the lock checks on the same original;
            // String.valueOf turns the entry object, or a null one, into text.
            write_if_not_null(print_stream, String.valueOf(traction_id.getOriginal().getEntry()));
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
