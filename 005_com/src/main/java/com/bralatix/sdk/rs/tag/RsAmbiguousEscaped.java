/*
 * Reports whether the current ambiguous expression, such as one set by RsAmbiguous, was escaped.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class RsAmbiguousEscaped extends BooleanTag {

    @Override
    public boolean isTrue (Scope scope) {
        AmbiguousExpression exp = scope.getCurrent(AmbiguousExpression.class);
        if ( null == exp ){
            // With no current expression it logs a warning and evaluates false.
            logMissingObjectWarning(scope, AmbiguousExpression.class);
            return false;
        }
        return exp.wasEscaped();
    }

}
