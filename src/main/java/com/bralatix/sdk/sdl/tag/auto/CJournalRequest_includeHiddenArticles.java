/*
 * Boolean tag: true when the current journal request reports includeHiddenArticles.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_includeHiddenArticles extends BooleanTag
{

    public CJournalRequest_includeHiddenArticles(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The request is fetched inside the lambda; false is the default supplied to the helper.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().includeHiddenArticles(), false);
    }

}
