/*
 * Writes the HTML-escaped title of the NewEntry stored in the edit variable, writing nothing when
 * that variable is null and printing any exception's stack trace instead of passing it on.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

public class EditTitle extends Tag {
    public EditTitle(Configuration config) {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            NewEntry ne = (NewEntry)scope.getVariable("edit");
            if (ne != null) {
                out.print(StringEscapeUtils.escapeHtml4(ne.getTitle()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
