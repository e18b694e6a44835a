/*
 * Writes the context's non-space line-break HTML from HtmlUtil straight to the output and reads no
 * tag attributes.
 */
package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

public final class WBR extends Tag
{

    public WBR(final Configuration config) {
        super(config);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(HtmlUtil.getNonSpaceBreaksHtml(scope.getContext()));
    }
}
