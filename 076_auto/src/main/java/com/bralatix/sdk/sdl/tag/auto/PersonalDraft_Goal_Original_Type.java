/*
 * Writes the type of the original of the current PersonalDraft's goal, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Original_Type extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getType())
             );
        } catch (NullPointerException e) {
            // Catches a null draft, goal or original, and any NullPointerException thrown by
            // getType itself; in either case the error is logged and the tag writes nothing.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
