package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if there is an ambiguous rapid selector expression in the current scope
 * with the {@link AmbiguousExpression#wasEscaped()} set to true.
 *
 * @see AmbiguousExpression
 */
public class RsAmbiguousEscaped extends BooleanTag {

    /**
     * Configure time constructor.
     *
     * @param config the configuration.
     */
    public RsAmbiguousEscaped(Configuration config) {
        super(config);
    }

    @Override
    public boolean isTrue(Scope scope) {
        // This depends on an enclosing RsAmbiguous tag having set the expression; used outside
        // one, it logs a warning and evaluates false.
        AmbiguousExpression exp = scope.getCurrent(AmbiguousExpression.class);
        if (exp == null) {
            logMissingObjectWarning(scope, AmbiguousExpression.class);
            return false;
        }

        return exp.wasEscaped();
    }
}
