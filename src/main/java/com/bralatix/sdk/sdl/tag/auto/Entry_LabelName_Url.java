/*
 * Writes a URL for the current entry's label name, built with the scope's URL generator and the
 * tag's "status" attribute, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getUrl(UrlGenerator,String)}.
 */
public final class Entry_LabelName_Url extends Tag {
    
    public Entry_LabelName_Url(Configuration config) {
        super(config);
    }

    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // Both the URL generator and the "status" attribute, read with null as its third argument,
        // are fetched inside the lambda when the helper runs it.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getUrl(cx.getCurrentUrlGenerator(), getAttributeValue("status", cx, null)));
    }
    
}
