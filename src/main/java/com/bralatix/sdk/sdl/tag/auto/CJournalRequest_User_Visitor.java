/*
 * Boolean tag: true when the user of the current journal request reports isVisitor.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_Visitor extends BooleanTag
{

    public CJournalRequest_User_Visitor(Configuration config) 
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // getCurrentJournalRequest and getUser run lazily inside the lambda; false is the default
        // given to the helper.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().isVisitor(), false);
    }

}
