package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Output the fully qualified edate of the current URL, if not empty.
 */
public class FQEdate extends Tag {
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // Prints nothing when the fully qualified edate is empty.
        printIfNotEmpty(out, scope.getContext().getUrl().getFqedate());
    }
}
