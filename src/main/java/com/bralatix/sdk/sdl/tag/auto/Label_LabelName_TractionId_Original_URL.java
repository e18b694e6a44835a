/*
 * Writes the URL of the current label's traction id original, built by the scope's current URL
 * generator, logging a warning instead of failing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL tag which displays the URL for the traction_id original
 */
public final class Label_LabelName_TractionId_Original_URL extends Tag{
    
    public Label_LabelName_TractionId_Original_URL(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The generator is fetched from the scope on every call, and the URL is passed on
            // without String.valueOf, so a null URL stays null.
            write_if_not_null(
                print_stream,
                traction_id.getOriginal().getURL(current_scope.getCurrentUrlGenerator())
                );
        }
        catch(NullPointerException e){
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
