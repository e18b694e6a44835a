/*
 * Template tag that prints the current file's content into the page output, parsing the optional
 * charset and maxAge attributes and handing both, with the writer, to the file's print method.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.SimpleDurationUnit;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_include extends Tag {

    public File_include(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Both attribute reads sit inside the lambda, so they run only when the IO helper invokes
        // it; null is the default passed for a missing attribute.
        runIOOperationWithDefaultErrorHandling(
                scope,
                () -> scope.getCurrentFile().print(
                        IOUtil.getCharset(getAttributeValue("charset", scope, null)),
                        SimpleDurationUnit.defaultParseValue(getAttributeValue("maxAge", scope, null)),
                        out));
    }
}
