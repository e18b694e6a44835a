/*
 * Boolean tag: true when the current journal request reports hadMoreResults.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_hadMoreResults extends BooleanTag
{

    public CJournalRequest_hadMoreResults(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // Only the request itself is read here; false is passed to the helper as the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().hadMoreResults(), false);
    }

}
