package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.htmldescription
 * @category Reference
 * @response Return the HTML description of the current Reference
 * @sample <sdl:reference.htmldescription/>
 */
public final class Reference_HtmlDescription extends Tag
{
    public Reference_HtmlDescription(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // This mirrors the plain description tag but reads the HTML form. The helper writes the
        // text as returned by the getter, with no further escaping in this class.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                () -> aScope.getCurrentReference().getHtmlDescription());
    }
}
