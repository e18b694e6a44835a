/*
 * Supplies the last modification date of the current entry's traction id project, looked up with
 * the scope's context, to the date tag base via the getDate override, with null as the helper's
 * last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class Entry_TractionId_Project_LastModificationDate extends DateTag {
    public Entry_TractionId_Project_LastModificationDate(Configuration context) {
        super(context);
    }
    @Override
    protected final Date getDate(final Scope scope) {
        return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getTractionId().getProject().getLastModificationDate(scope.getContext()), null);
    }
    
}
