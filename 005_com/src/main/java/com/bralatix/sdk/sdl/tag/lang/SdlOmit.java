package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag which throws away its contents.
 */
public final class SdlOmit extends Tag {
    /**
     * Evaluates this tag's children and discards their output.
     * 
     * @param scope current scope
     * @param out output target
     * @throws IOException on error
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // Children still run for their side effects, such as variable assignments, but their
        // rendered text never reaches the writer.
        evalChildrenIgnoringOutput(scope);
    } /** eval **/
}
