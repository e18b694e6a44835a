/*
 * Writes the latest version of the current label's traction id original as text, logging a warning
 * instead of failing when a link is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'latest'
 * version of the original.
 */
public final class Label_LabelName_TractionId_Original_Latest extends Tag{
    
    public Label_LabelName_TractionId_Original_Latest(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // This walks through the original to its latest version, unlike the Latest tags that
            // ask the traction id directly; the result is written via String.valueOf.
            write_if_not_null(print_stream, String.valueOf(traction_id.getOriginal().getLatest(current_scope.getContext())));
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
