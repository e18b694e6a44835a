/*
 * Supplies the Entries tag with the members of the list that is current in the scope, and reports
 * its entries type from configuration, with "list" as the default.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.ListType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public class ListEntriesTag extends Entries {
    public ListEntriesTag(Configuration config) {
        super(config);
    }


    @Override
    protected final EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq,
            CJournalRequest localJreq) {
        ListContext list = getList(scope);
        // When no list is in scope, a warning is logged and the members of the invalid list type
        // are returned instead of null, using the local request.
        if (list == null) {
            logMissingObjectWarning(scope, ListContext.class);
            return ListType.INVALID.getMembers(null, localJreq);
        }
        return list.getMembers(localJreq);
    }

    @Override
    protected ListContext getList(Scope scope) {
        return scope.getCurrent(ListContext.class);
    }

    @Override
    public String getTypeForEntriesTypeVariable(Scope scope) {
        return SimpleProperties.loadString(getConfiguration(), "entries_type", "list");
    }

}
