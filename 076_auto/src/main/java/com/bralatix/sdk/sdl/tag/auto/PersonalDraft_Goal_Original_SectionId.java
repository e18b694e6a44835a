/*
 * Writes the section id of the original of the current PersonalDraft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Original_SectionId extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out,
                    scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getSectionId()
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
