/*
 * Writes the section id of the current PersonalDraft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_SectionId extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The section id goes to write_if_not_null as is, while a null draft or goal throws
            // and is logged instead.
            write_if_not_null(out,
                    scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getSectionId()
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
