/*
 * Writes the key of the project of the current PersonalDraft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Project_Key extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The key is passed on unconverted; a missing draft, goal or project throws before
            // write_if_not_null runs, so nothing is written.
            write_if_not_null(out,
                    scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getProject()
                            .getKey()
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
