/*
 * Writes the start page from the preferences of the current journal request's user to the writer
 * when the tag is evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CJournalRequest_User_preferences_StartPage extends Tag
{

    public CJournalRequest_User_preferences_StartPage(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // Preferences are fetched with the scope's context inside the lambda, so that lookup is
        // covered by the helper as well.
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).getStartPage());
    }

}
