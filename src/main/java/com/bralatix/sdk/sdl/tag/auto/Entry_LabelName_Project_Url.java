/*
 * Writes a URL for the project of the current entry's label name, built with the scope's URL
 * generator and the tag's "type" attribute, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getUrl(UrlGenerator,String)}.
 */
public final class Entry_LabelName_Project_Url extends Tag {
        
    public Entry_LabelName_Project_Url(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The "type" attribute is read with null as its third argument, and is read inside the
        // lambda along with the rest of the chain.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getProject().getUrl(cx.getCurrentUrlGenerator(), getAttributeValue("type", cx, null)));
    }
    
}
