/*
 * Writes the volume of the current journal request as text during evaluation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

final public class CJournalRequest_Volume extends Tag
{

    public CJournalRequest_Volume(Configuration config)
    {
        super(config);
    }

    @Override
	public final void eval(Scope scope, PrintWriter writer)
    {
        // The volume goes through String.valueOf, so it reaches the writer helper as a string; a
        // volume of 3 becomes "3".
        writeNonEmptyWithDefaultErrorHandling(scope, writer,
                () -> String.valueOf(scope.getCurrentJournalRequest().getVolume()));
    }

}
