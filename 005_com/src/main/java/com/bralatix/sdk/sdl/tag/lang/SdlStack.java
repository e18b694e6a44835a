package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Dumps a stack trace.
 */
public class SdlStack extends Tag {
    /**
     * Prints a stack trace of the current program.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        out.println(getSdlStackTrace(scope));
    } /** eval **/
    
    /**
     * Dumps the ProgramCounter stack to a string
     * @return the stack trace
     */
    public static final String getSdlStackTrace(Scope scope) {
        // The scope appends its own frames into the buffer; the result is empty if nothing is
        // appended.
        StringBuilder stackbuffer = new StringBuilder();
        scope.buildStackTrace(stackbuffer);
        return stackbuffer.toString();
    } /** getSdlStackTrace **/
}
