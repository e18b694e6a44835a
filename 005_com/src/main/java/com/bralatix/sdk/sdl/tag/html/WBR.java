package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.HtmlUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * WBR tag.
 * This tag emits the HTML that marks a place where long text
 * may be broken if needed.
 * <h3>SDL</h3>
 * <code>&lt;wbr&gt;</code>
 */
public final class WBR extends Tag
    {
    /*
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter output) throws IOException
        {
        /*
         * Use the way we substitute non-space breaking to spot
         * breaks in the long URL text.
         */
        output.print(HtmlUtil.getNonSpaceBreaksHtml(scope.getContext()));
        }
    }
