package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

public final class PersonalDraft_lastModified extends DateTag
{
    /**
     * Perform the work for the evaluation of the tag.
     *
     * @param scope The scope of that the tag is being evaluated within.
     *
     * @return The object that the tag resolves to or null if the tag cannot
     *      produce a value due to a programmer or (corrupt data) error.
     */
    protected final Date getDate(Scope scope) {
        // Returns null, not a date, on any runtime failure, so DateTag callers must treat null as
        // "no value".
        try {
            com.bralatix.sdk.edit.PersonalDraft obj = (com.bralatix.sdk.edit.PersonalDraft) scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class);
            // A null lastModified value from the draft is passed through unchanged as null.
            return obj.lastModified();
        } catch (NullPointerException e) {
            // A missing current PersonalDraft shows up as a NullPointerException on obj.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
