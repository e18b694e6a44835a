package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The current <i>string</i> Rapid Selector expression, prior to parsing.
 */
public class RsExpression extends Tag {

    @Override
    public void eval (Scope scope, PrintWriter out) throws IOException {
        // Prints the expression text as last submitted, before parsing, and only if it is
        // non-empty.
        printIfNotEmpty(out, scope.getContext().getFormParser().getPreviousRapidSelectorExpr());
    }

}
