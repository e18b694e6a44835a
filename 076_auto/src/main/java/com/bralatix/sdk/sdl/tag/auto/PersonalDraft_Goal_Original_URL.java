/*
 * Writes the URL of the original of the current PersonalDraft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Original_URL extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The original builds its URL from the URL generator that is current in the scope, and
            // the value goes to write_if_not_null without conversion.
            write_if_not_null(out,
                    scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getURL(scope.getCurrentUrlGenerator())
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
