package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Dumps information about variables currently in scope.
 * 
 */
public class SdlScopeDump extends Tag {

    /**
     * Prints information about all of the current variables in scope.
     */
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // The dump is whatever the scope's toString yields, followed by a line break.
        out.println(getScopeContents(scope));
    }
    
    /**
     * Dumps the contents of the scope to a string
     * @return the string representation of the scope
     */
    public static final String getScopeContents(Scope scope) {
        return scope.toString();
    } /** getScopeContents **/
}
