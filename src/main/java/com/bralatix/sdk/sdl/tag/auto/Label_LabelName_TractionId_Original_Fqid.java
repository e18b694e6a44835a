/*
 * Writes the fqid of the current label's traction id original as text, logging a warning instead
 * of failing when a link is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'fqid'
 * of the original.
 */
public final class Label_LabelName_TractionId_Original_Fqid extends Tag{
    
    public Label_LabelName_TractionId_Original_Fqid(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // String.valueOf is applied to getFqid's result, so whatever type it returns is
            // written in its string form.
            write_if_not_null(print_stream, String.valueOf(traction_id.getOriginal().getFqid()));
        }
        catch(NullPointerException e){
            // Any null step from the label to the original is caught here.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
