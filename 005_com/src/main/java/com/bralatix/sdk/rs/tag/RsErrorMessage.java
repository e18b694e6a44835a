/*
 * Prints the Rapid Selector error reported by the form parser, and prints nothing when there is
 * none.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RsErrorMessage extends Tag {

    @Override
    public void eval (Scope scope, PrintWriter out) throws IOException {
        String error = scope.getContext().getFormParser().getRapidSelectorError();
        if (null != error) {
            out.print(error);
        }
    }

}
