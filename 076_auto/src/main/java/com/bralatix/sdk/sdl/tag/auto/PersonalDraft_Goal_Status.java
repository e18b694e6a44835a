/*
 * Writes the status of the current PersonalDraft's goal as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Status extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // getStatus needs the scope's context, and its result is passed through String.valueOf
            // before write_if_not_null receives it.
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getStatus(scope.getContext()))
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
