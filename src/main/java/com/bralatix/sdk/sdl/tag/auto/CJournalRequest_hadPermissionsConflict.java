/*
 * Boolean tag: true when the current journal request reports hadPermissionsConflict.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_hadPermissionsConflict extends BooleanTag
{

    public CJournalRequest_hadPermissionsConflict(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The request lookup runs inside the lambda so the helper handles its failure; false is
        // the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().hadPermissionsConflict(), false);
    }

}
