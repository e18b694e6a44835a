/*
 * Writes the type of the latest version of the current label's traction id, logging a warning
 * rather than throwing when that chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'type'
 * of the latest version of the traction id.
 */
public final class Label_LabelName_TractionId_Latest_Type extends Tag{
    
    public Label_LabelName_TractionId_Latest_Type(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // getType needs no context; only getLatest uses the scope's context to choose the
            // version.
            write_if_not_null(print_stream, String.valueOf(traction_id.getLatest(current_scope.getContext()).getType()));
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            // Other runtime failures are logged rather than rethrown; an IOException, being
            // checked, is not caught here and propagates from eval.
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
