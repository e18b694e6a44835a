package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loops over the members of a list, by default the current list set by an enclosing list tag.
 */
public class ListEntriesTag extends Entries {

    public ListEntriesTag(final Configuration config) {
        super(config);
    }

    @Override
    protected final EntrySet getEntrySet(final Scope scope,
                                         final CJournalRequest stickyJreq,
                                         final CJournalRequest localJreq) {
        ListContext list = getList(scope);
        if (list == null) {
            // The warning is logged each time the tag runs without a current list.
            logMissingObjectWarning(scope, ListContext.class);

            // not just return no entries but make _sure_ that we can't possibly
            // return entries, by asking the invalid list type for its members.
            return ListType.INVALID.getMembers(null, localJreq);
        }

        // Only localJreq is passed on; stickyJreq is not used when getting list members.
        return list.getMembers(localJreq);
    }

    /**
     * return the list to get entries from. subclasses can override
     */
    @Override
    protected ListContext getList(final Scope scope) {
        return scope.getCurrent(ListContext.class);
    }

    @Override
    public String getTypeForEntriesTypeVariable(Scope scope) {
        // The type name comes from the configuration's entries_type property, with "list" used
        // when it is not set.
        return SimpleProperties.loadString(getConfiguration(), "entries_type", "list");
    }
}
