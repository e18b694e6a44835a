package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.html.SelectUser;
import com.tractionsoftware.commons.util.ObjectsUtil;

/**
 * User select tag for the collection of active users.
 */
public final class Select_UserSet_Active extends SelectUser {
    
    public Select_UserSet_Active(Configuration config) {
        super(config);
    }
    
    /**
     * The "sort" attribute is read on every call with a null default and converted by
     * enumFromString, also with a null fallback; the helper's fallback is null when the users
     * cannot be fetched.
     */
    @Override
    protected UserIterator getUserIterator(Scope scope, UserSet.SortOrder order) {
        // the sort order comes from the "sort" attribute; the passed order is not used
        return getObjectWithDefaultErrorHandling(scope, 
                () -> scope.getContext().getJournal().getUsers().getActive(
                        ObjectsUtil.enumFromString(UserSet.SortOrder.class, getAttributeValue("sort", scope, null), null)),
                null);
    }

} // end class Select_UserSet_Active
