/*
 * Writes, as text, the result of calling getOriginal on the goal's original of the current
 * PersonalDraft, so getOriginal runs twice in the chain.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_Goal_Original_Original extends Tag {
	public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The second getOriginal is called on the first one's result; if the first returns
            // null, the call throws and the NullPointerException catch logs it.
            write_if_not_null(out,
                    String.valueOf(scope.getVariable("current.PersonalDraft", PersonalDraft.class)
                            .getGoal()
                            .getOriginal()
                            .getOriginal())
            );
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
	}
}
