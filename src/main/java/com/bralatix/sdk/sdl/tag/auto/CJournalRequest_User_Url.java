/*
 * Writes the URL of the current journal request's user, built with the scope's current URL
 * generator, to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CJournalRequest_User_Url extends Tag
{

    public CJournalRequest_User_Url(Configuration config) 
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // The URL generator is fetched from the same scope inside the lambda, so both lookups fall
        // under the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> scope.getCurrentJournalRequest().getUser().getUrl(scope.getCurrentUrlGenerator()));
    }

}
