/*
 * Writes one numbered unnamed property of the Token the scope currently holds. The position comes
 * from the tag's number attribute and is converted to an int before the lookup.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.Token;

import java.io.PrintWriter;

public final class Token_UnnamedProperty
                               extends Tag
{
    public Token_UnnamedProperty(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
     */
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope,out,() -> {
            final Token token = scope.getCurrent(Token.class);
            final String numberAsString = getAttributeValue("number", scope, null);
            final int number = NativeTypeConversion.string2int(numberAsString);
            // For number="3", string2int gives 3 and getUnnamedProperty(3) supplies the text.
            // Without the attribute, the null default is what reaches string2int. Parsing runs
            // inside the lambda, so it falls under the helper's error handling.
            return token.getUnnamedProperty(number);
        });
    }
}
