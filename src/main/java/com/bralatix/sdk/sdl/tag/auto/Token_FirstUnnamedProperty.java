/*
 * Tag that writes the first unnamed property of the Token found through scope.getCurrent, with the
 * lookup and the call both inside the lambda the inherited helper runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.Token;

import java.io.PrintWriter;

public final class Token_FirstUnnamedProperty extends Tag
{
    public Token_FirstUnnamedProperty(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrent(Token.class).getFirstUnnamedProperty());
	}
}
