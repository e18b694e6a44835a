/*
 * Writes the "separator" attribute through the enclosing join, which adds it only when it has
 * buffered new content.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class JoinSeparatorTag extends Tag {

    public JoinSeparatorTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        JoinTag.writeSeparatorIfRequired(this, scope, getAttributeValue("separator", scope), out);
    }
    
}
