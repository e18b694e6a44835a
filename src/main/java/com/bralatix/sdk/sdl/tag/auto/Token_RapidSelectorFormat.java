/*
 * Tag that writes the rapid selector format of the Token found through scope.getCurrent; unlike
 * the other Token tags it passes the scope itself into that call, inside the helper's lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.token.Token;

import java.io.PrintWriter;

public final class Token_RapidSelectorFormat extends Tag
{
    public Token_RapidSelectorFormat(Configuration pConfiguration)
    {
        super(pConfiguration);
    }
	@Override
	final public void eval(Scope scope, PrintWriter pWriter) {
        writeNonEmptyWithDefaultErrorHandling(scope, pWriter, () -> scope.getCurrent(Token.class).getRapidSelectorFormat(scope));
	}
}
