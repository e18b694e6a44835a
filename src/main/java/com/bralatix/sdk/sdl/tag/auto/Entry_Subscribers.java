/*
 * Supplies AbstractUserSetTag with the current entry's subscribers as a UserSet, fetched lazily
 * inside the inherited object helper with null, so iteration and rendering of the users stay in
 * the base tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserSetTag;

public final class Entry_Subscribers extends AbstractUserSetTag {

    public Entry_Subscribers(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected UserSet getUserSet(Scope scope) {
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getSubscribers(),
                null);
    }

}
