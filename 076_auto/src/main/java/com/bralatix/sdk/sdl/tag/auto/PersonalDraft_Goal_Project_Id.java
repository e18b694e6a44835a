/*
 * Writes the id of the project of the current PersonalDraft's goal, converted to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Project_Id extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getProject()
                            .getId())
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Runtime failures other than NullPointerException are logged under a general message,
            // and eval returns normally with no output.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
