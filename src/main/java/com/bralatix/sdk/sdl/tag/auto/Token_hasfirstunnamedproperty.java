/*
 * Boolean tag that tests whether the Token the scope currently holds has a first unnamed property;
 * it reads no attributes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.token.Token;

public final class Token_hasfirstunnamedproperty
                                     extends BooleanTag
{
    public Token_hasfirstunnamedproperty(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    public final boolean isTrue(Scope scope) {
        // Both the Token lookup and the test run inside the lambda, so the helper handles a
        // failure in either, with false handed over as the fallback result.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            final Token token = scope.getCurrent(Token.class);
            return token.hasFirstUnnamedProperty();
        }, false);
    }
}
