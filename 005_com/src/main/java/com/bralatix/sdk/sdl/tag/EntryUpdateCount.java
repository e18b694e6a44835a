/*
 * Prints, as a decimal number, how many references the current entry returns from getReferences(2,
 * 3). Nothing is printed without a current entry.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class EntryUpdateCount extends Tag {
    public EntryUpdateCount(Configuration config) {
        super(config);
    }

    public void eval(Scope role, PrintWriter out) throws IOException {
        Entry msg = role.getCurrentEntry();
        if ( msg != null )
            out.print(Integer.toString(msg.getReferences().getReferences(2, 3).size()));
    }
}
