/*
 * Writes the type of the current PersonalDraft's goal, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Type extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getType())
             );
        } catch (NullPointerException e) {
            // A NullPointerException from a missing draft or goal, or from getType itself, is
            // logged here and nothing is written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
