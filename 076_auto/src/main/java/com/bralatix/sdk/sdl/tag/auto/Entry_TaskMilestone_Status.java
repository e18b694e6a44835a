/*
 * Writes the status of the current entry's task milestone for the current journal request,
 * converted to text with String.valueOf; lookup failures are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The SDL tag for rendering an entry task milestone 'status' attribute.
 *
 */
public final class Entry_TaskMilestone_Status
extends Tag {

public final void eval( Scope scope, PrintWriter out )
    throws IOException {
    try {
	write_if_not_null( out, String.valueOf( scope.getCurrentEntry().getTaskMilestone( scope.getCurrentJournalRequest()).getStatus() ));
    }
    catch (NullPointerException error) {
       logMissingObjectWarning( scope, error );
       // Returning here leaves the output untouched for this tag.
       return;
    }
    catch (RuntimeException error) {
       logWarning( scope, error, "Unexpected SDL tag evaluation error" );
       return;
    }
  }
}
