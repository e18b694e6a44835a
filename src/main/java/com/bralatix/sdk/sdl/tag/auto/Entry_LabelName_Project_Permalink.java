/*
 * Writes the permalink of the project of the current entry's label name, built with the scope's
 * current URL generator, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getPermalink(UrlGenerator)}.
 */
public final class Entry_LabelName_Project_Permalink extends Tag {
        
    public Entry_LabelName_Project_Permalink(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The URL generator is read from the same scope as the entry, and both reads happen inside
        // the lambda when the helper runs it.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getProject().getPermalink(cx.getCurrentUrlGenerator()));
    }
    
}
