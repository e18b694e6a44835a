/*
 * Prints the original text of the current ambiguous expression, such as one made current by
 * RsAmbiguous.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class RsAmbiguousOriginalExpression extends Tag {

    @Override
    public void eval (Scope scope, PrintWriter out) throws IOException {
        AmbiguousExpression exp = scope.getCurrent(AmbiguousExpression.class);
        // With no current expression only a warning is logged and nothing is printed.
        if (null == exp){
            logMissingObjectWarning(scope, AmbiguousExpression.class);
        }
        else {
            out.print(exp.getOriginalExpression());
        }
    }

}
