package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Print the stylesheets of the current skin.
 * <p>
 * By default stylesheet links are printed. Setting attribute
 * {@code inline} to {@code true} prints the CSS inline instead.
 */
public class SkinStylesheets extends Tag
{
    public SkinStylesheets(Configuration config) {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // Any value that does not parse as a boolean means links are printed.
        boolean inline   = NativeTypeConversion.string2boolean(getAttributeValue("inline",   scope, null), false);
        if (!inline) {
            out.print(scope.getContext().getViewAssembly().getSkin().getStylesheetsHtml(scope.getContext()));
        } else {
            out.print(scope.getContext().getViewAssembly().getSkin().getStylesheetsHtmlInline(scope.getContext()));
        }
    }
}
