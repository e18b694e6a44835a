/*
 * Writes the URL of the project of the current PersonalDraft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Project_Url extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // getUrl receives the scope's current URL generator; a failure inside it is caught and
            // logged like any other runtime error.
            write_if_not_null(out,
                    scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getProject()
                            .getUrl(scope.getCurrentUrlGenerator())
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
