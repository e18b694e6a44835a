package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints out the labels of the entry being edited. The
 * labels are space separated.
 */
public class EditLabels extends Tag {
    public EditLabels(Configuration config) {
        super(config);
    }


    /**
     * Prints out label space separated list.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {

        try {
            // Labels are joined with single spaces; a missing edit variable or any failure prints
            // nothing.
            NewEntry ne = (NewEntry) scope.getVariable("edit");
            if (ne != null) {
                out.print(FormUtil.join(ne.getLabels(), ' '));
            }
        }
        catch (Exception e) {
            /* do nothing */
        }
    }

}
