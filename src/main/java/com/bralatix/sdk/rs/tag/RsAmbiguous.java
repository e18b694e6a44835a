package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * This logical tag checks to see if the context holds an ambiguous rapid
 * selector expression. If so, the expression is made current in the scope and
 * is available to the sub scope in the tag.
 *
 * @see RsAmbiguousOriginalExpression
 * @see RsAmbiguousTokens
 */
public class RsAmbiguous extends BooleanScopeTag {

    /**
     * Configuration time constructor.
     *
     * @param config the configuration.
     */
    public RsAmbiguous(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        AmbiguousExpression exp = scope.getContext().getAmbiguousRapidSelectorExpression();
        if (exp == null) {
            return false;
        }

        // Setting the expression as current is what lets nested RsAmbiguousTokens,
        // RsAmbiguousEscaped and RsAmbiguousOriginalExpression tags find it.
        scope.setCurrent(AmbiguousExpression.class, exp);

        return true;
    }
}
