package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Encoding;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes the rendered body to standard error.
 * Attributes:
 *   inline:  if present, the body is also written to the page; "pre" wraps it in pre, "br" appends a br
 *   after:   output after the body  
 *   before:  output printed before any of the body rendered
 *   newline: if true (the default), a newline follows the body on standard error
 */

public class Console extends Tag {
    public Console(Configuration config) {
        super(config);
    }

    
    public static final String ATTR_INLINE = "inline";
    public static final String ATTR_BEFORE = "before";
    public static final String ATTR_AFTER = "after";
    public static final String ATTR_NEWLINE = "newline";
    
    /**
     * The body is rendered once into a buffer so the same text can go to standard error and,
     * optionally, the page.
     */
    public void eval(Scope scope, PrintWriter out) throws IOException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        evalChildren(scope, pw);
        pw.flush();
        
        // Uses the internal encoding rather than the platform default for standard error output.
        PrintWriter infoOut = new PrintWriter( new OutputStreamWriter(System.err, Encoding.getInternalEncoding()));
        String output =  sw.toString();
        // Any value other than "true" (case ignored) suppresses the trailing newline.
        if (getAttributeValue(ATTR_NEWLINE, scope, "true").equalsIgnoreCase("true")) {
            infoOut.println( output );
            infoOut.flush();
        } else {
            infoOut.print( output );
            infoOut.flush();
        }
        String before = "";
        String after = "";
        
        String inline = getAttributeValue(ATTR_INLINE, scope, null);
    
        // Page output depends on the attribute being present; an inline value other than pre or br
        // still writes the body, with no wrapping.
        if ( hasAttribute(ATTR_INLINE )) {
            if ( null != inline ) {
                if ( inline.equalsIgnoreCase("pre")) {
                    before = "<pre>";
                    after = "</pre>";
                }
                else if ( inline.equalsIgnoreCase("br")) {
                    after = "<br>";
                }
            }
            // Explicit before and after attributes override the wrapping chosen by inline.
            before = getAttributeValue( ATTR_BEFORE, scope, before );
            after = getAttributeValue( ATTR_AFTER, scope, after );
            // println puts each part on its own line, so an empty before or after still emits a
            // blank line.
            out.println( before );
            out.println( output );
            out.println( after );
            out.flush();
        }
    }

}
