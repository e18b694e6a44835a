/*
 * Writes the original version of the current personal draft's milestone as its String.valueOf
 * text; lookup failures are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the original version of the milestone of the current personal draft as a string.
 */
public final class PersonalDraft_Milestone_Original extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The object's toString decides the text, and a null original version is written as
            // "null" rather than skipped.
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
