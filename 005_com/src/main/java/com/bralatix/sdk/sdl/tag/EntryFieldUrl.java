/*
 * Template tag that prints the URL of the current entry field into the output.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import com.bralatix.sdk.sdl.tag.content.EntryFieldTag;

/** 
 * This prints the url from the current entry field.
 */
public class EntryFieldUrl extends Tag {

    public EntryFieldUrl(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException 
    {
        // The URL lookup is left entirely to EntryFieldTag; if it returns null, PrintWriter prints
        // the text "null".
        out.print(EntryFieldTag.getEntryFieldUrl(scope));
    }

}
