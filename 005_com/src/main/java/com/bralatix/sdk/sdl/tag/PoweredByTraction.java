/*
 * Writes a fixed linked logo image into the page output. It reads no attributes and evaluates no
 * body, so the markup is identical on every call.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs a Powered by Traction logo. Example:
 * <pre>
 *  &lt;PoweredByTraction&#62;
 * </pre>
 * 
 * @sdl.tag name="PoweredByTraction"
 */
public class PoweredByTraction extends Tag 
{
    public PoweredByTraction(Configuration config) {
        super(config);
    }

    public void eval(final Scope s, final PrintWriter out) throws IOException
    {
        // Printed with print rather than println, so no line break follows the markup.
        out.print("<a href=\"http://vendor.example\"><img border=\"0\" src=\"/images/modern/powered_small2.gif\" alt=\"Powered by Traction\"></a>");
    }
}
