/*
 * Writes the section id of the current label's traction id original, logging a warning rather than
 * throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * SDL Tag implementation to display the 'sectionId'
 * of the original.
 */
public final class Label_LabelName_TractionId_Original_SectionId extends Tag{
    
    public Label_LabelName_TractionId_Original_SectionId(Configuration configuration){
        super(configuration);
    };
    
    public final void eval(Scope current_scope,
                        PrintWriter print_stream)
    throws IOException{
        try{
            com.bralatix.sdk.TractionId traction_id =
                current_scope.getCurrentLabel().getLabelName().getTractionId();

            // The section id is held as a String and passed as-is, so a null section id reaches
            // write_if_not_null unconverted.
            String section_id = traction_id.getOriginal().getSectionId();
            write_if_not_null(print_stream, section_id);
        }
        catch(NullPointerException e){
            // Covers nulls from the label through the original; it is listed first because
            // NullPointerException is a subclass of RuntimeException.
            logMissingObjectWarning(current_scope, e);
        }catch(RuntimeException e){
            logWarning(current_scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
