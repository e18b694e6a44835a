/*
 * Writes the name of the current label's traction id, reached through the current label and its
 * label name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL tag which displays the 'traction_id name'
 * @see com.bralatix.sdk.TractionId#getName()
 */
public final class Label_LabelName_TractionId_Name extends Tag{
    
    public Label_LabelName_TractionId_Name(){}
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The result of getName is passed straight through, so a null name is left to
            // write_if_not_null rather than printed as text.
            write_if_not_null(print_stream, traction_id.getName());
        }
        catch(NullPointerException e){
            // This catch must come before the RuntimeException catch; placed after it, it would be
            // unreachable and would not compile.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
