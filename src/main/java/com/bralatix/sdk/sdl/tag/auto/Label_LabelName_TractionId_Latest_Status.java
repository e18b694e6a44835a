/*
 * Writes the status of the current label's latest traction id version to the output, logging a
 * warning instead of failing when a link in the chain is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'status'
 * of the latest version of the traction id.
 */
public final class Label_LabelName_TractionId_Latest_Status extends Tag{
    
    public Label_LabelName_TractionId_Latest_Status(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            write_if_not_null(print_stream,
                String.valueOf(traction_id.getLatest(current_scope.getContext()).getStatus(current_scope.getContext())));
        }
        catch(NullPointerException e){
            // A null anywhere from the label to the latest version ends here; this catch must come
            // before the RuntimeException one, which Java would otherwise reject as unreachable.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
