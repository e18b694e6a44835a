/*
 * Tests whether the context holds an ambiguous Rapid Selector expression and, if so, makes it the
 * current AmbiguousExpression for nested tags that read it.
 */
package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public class RsAmbiguous extends BooleanScopeTag {

    @Override
    public final boolean isTrue (Scope scope) {
        AmbiguousExpression exp = scope.getContext().getAmbiguousRapidSelectorExpression();
        if (null == exp) {
            return false;
        }
        scope.setCurrent(AmbiguousExpression.class, exp);
        return true;
    }

}
