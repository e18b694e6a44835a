/*
 * Template tag that writes the account name of the current Principal in the scope, using the base
 * class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Principal_AccountName extends Tag
{
    /******************/
    /* Public Methods */
    /******************/

    public Principal_AccountName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // The Principal is fetched from the scope only when the helper calls this lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                    () -> scope.getCurrent(Principal.class)
                            .getAccountName());
    }
}
