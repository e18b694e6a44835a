/*
 * Writes the id of the original of the current PersonalDraft's goal, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Original_Id extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getId())
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // An IOException is not a RuntimeException, so it escapes both catches and propagates
            // from eval; any other runtime failure is only logged here.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
