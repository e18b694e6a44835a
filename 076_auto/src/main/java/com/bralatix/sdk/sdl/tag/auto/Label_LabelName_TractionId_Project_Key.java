/*
 * Writes the key of the project of the current label's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'key'
 * of the project.
 */
public final class Label_LabelName_TractionId_Project_Key extends Tag{
    
    public Label_LabelName_TractionId_Project_Key(){};
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // Left as a String rather than passed through String.valueOf, so a null key reaches
            // write_if_not_null as null.
            String key = traction_id.getProject().getKey();
            write_if_not_null(print_stream, key);
        }
        catch(NullPointerException e){
            // A null project, or any null link before it, ends evaluation here with a
            // missing-object warning and no output.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
