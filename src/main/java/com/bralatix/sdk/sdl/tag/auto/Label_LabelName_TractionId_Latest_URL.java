/*
 * Writes the URL of the latest version of the current label's traction id, built with the scope's
 * current URL generator, and logs rather than throws on failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL tag which displays the URL for the latest version of the traction_id
 */
public final class Label_LabelName_TractionId_Latest_URL extends Tag{
    
    public Label_LabelName_TractionId_Latest_URL(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // There is no String.valueOf here: getURL's result goes straight to write_if_not_null,
            // so a null URL reaches that method as null.
            write_if_not_null(
                print_stream,
                traction_id.getLatest(current_scope.getContext()).getURL(current_scope.getCurrentUrlGenerator())
                );
        }
        catch(NullPointerException e){
            // Covers a null label, label name, traction id or latest version, logged through the
            // missing-object warning.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
