/*
 * Prints the break markup that HtmlUtil picks for the current request context, and nothing else.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the non-space break HTML chosen for the current context.
 */
public final class WBR extends Tag {
    public WBR(Configuration config) {
        super(config);
    }


    /**
     * {@inheritDoc}
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
      // Output depends on the context alone; no attributes or children are read.
      out.print(HtmlUtil.getNonSpaceBreaksHtml(scope.getContext()));
    }
}
