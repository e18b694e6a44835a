package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Prints the original expression of the ambiguous Rapid Selector expression
 * if one is found in the current scope.
 *
 * @see RsAmbiguous
 */
public class RsAmbiguousOriginalExpression extends Tag {

    /**
     * Configuration time constructor.
     *
     * @param config the configuration.
     */
    public RsAmbiguousOriginalExpression(Configuration config) {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        // This depends on an enclosing RsAmbiguous tag; without one, a warning is logged and
        // nothing is printed.
        AmbiguousExpression exp = scope.getCurrent(AmbiguousExpression.class);
        if (exp == null) {
            logMissingObjectWarning(scope, AmbiguousExpression.class);
            return;
        }

        out.print(exp.getOriginalExpression());
    }
}
