/*
 * Prints the current entry's date, formatted by applyDateFormat with "time" as the format key.
 * Nothing is printed when the scope has no current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class EntryTime extends Tag {
    public EntryTime(Configuration config) {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        if (scope.getCurrentEntry() != null) {
            Date date = scope.getCurrentEntry().getDate();
            out.print(applyDateFormat(scope, date, "time", null));
        }
    }

}
