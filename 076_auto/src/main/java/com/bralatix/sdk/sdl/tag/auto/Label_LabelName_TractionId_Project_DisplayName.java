/*
 * Writes the display name of the project of the current label's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'display name'
 * of the project.
 */
public final class Label_LabelName_TractionId_Project_DisplayName extends Tag{
    
    public Label_LabelName_TractionId_Project_DisplayName(){};
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // Kept as a String without String.valueOf, so a null display name reaches
            // write_if_not_null unchanged instead of printing as null.
            String display_name = traction_id.getProject().getDisplayName();
            write_if_not_null(print_stream, display_name);
        }
        catch(NullPointerException e){
            // Reached when the label chain or the project is null; the warning is logged and
            // nothing is written.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
