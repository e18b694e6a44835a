/*
 * Boolean tag that tests whether the scope's current Token has an unnamed property at the position
 * named by the number attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;
import com.bralatix.sdk.token.Token;

public final class Token_hasunnamedproperty
                                 extends BooleanTag
{
    public Token_hasunnamedproperty (Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    public final boolean isTrue(Scope scope) {
        return isTrueWithDefaultErrorHandling(scope, () -> {
            final Token token = scope.getCurrent(Token.class);
            final String numberAsString = getAttributeValue("number", scope, null);
            final int number = NativeTypeConversion.string2int(numberAsString);
            // number="2" converts to 2 and asks hasUnnamedProperty(2). Attribute reading and
            // conversion sit inside the lambda, so a bad or missing number is handled by the
            // helper, with false as the fallback.
            return token.hasUnnamedProperty(number);
        }, false);
    }
}
