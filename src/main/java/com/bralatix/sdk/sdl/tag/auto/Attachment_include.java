/*
 * Streams the current attachment's content into out under runIOOperationWithDefaultErrorHandling,
 * using the optional charset and maxAge tag attributes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.SimpleDurationUnit;

import java.io.IOException;
import java.io.PrintWriter;

// Write the attachment content to the output, using the optional "charset" and "maxAge" attributes. 
public final class Attachment_include extends Tag
{
    //constructor
    public Attachment_include (final Configuration conf)
    {
        super (conf);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        runIOOperationWithDefaultErrorHandling(scope, () -> {
        
        // Each attribute is read with a null default and then converted by IOUtil.getCharset or
        // SimpleDurationUnit.defaultParseValue. Java evaluates both arguments before print starts,
        // so a bad attribute value fails before any content is written.
        scope.getCurrentAttachment().print(IOUtil.getCharset(getAttributeValue("charset", scope, null)), SimpleDurationUnit.defaultParseValue(getAttributeValue("maxAge", scope, null)), out);
    });
    }
}
