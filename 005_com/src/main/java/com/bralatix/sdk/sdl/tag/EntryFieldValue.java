/*
 * Template tag that prints the current entry field's value and falls back to the tag's default
 * attribute when that value is blank.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public final class EntryFieldValue extends Tag {

    /**
     * Name of the attribute whose value is printed when the entry field value is null, empty or
     * only whitespace.
     */
    public static final String ATTR_DEFAULT = "default";

    public EntryFieldValue(Configuration config) {
        super(config);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope,
     *      java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out)
    throws IOException 
    {
        String value = EntryFieldTag.getEntryFieldValue(scope);
        // isBlank counts null, empty and whitespace-only as blank, so a value of three spaces
        // prints the default; with no default attribute an empty string is printed.
        if (StringUtils.isBlank(value)) 
            value = getAttributeValue(ATTR_DEFAULT, scope, "");
        out.print(value);
    }

}
