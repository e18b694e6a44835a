/*
 * Decides whether an entry is included in search results, and erased entries never are. Types 1 to
 * 5 and 8 to 14 follow showSynthetic for the request, while types 15 and 17 are always left out.
 * Type 16 is kept only when its proxy include_in_index property is true, and that property
 * defaults to false.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;

/** Entry format for search */
public class SearchEntryFormat extends StackedEntryFormat {
    /** {@inheritDoc} */
    @Override
    public boolean includeEntry(CJournalRequest jreq, Entry entry) {
        if (entry.wasErased()) return false;

        switch (entry.getEntryType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return showSynthetic(jreq);
            case 15:
            case 17:
                return false;
            case 16:
                // proxy entries are included only if flagged for indexing
                return (SimpleProperties.loadBoolean(entry.getProperties(), PropNamespace.ns("proxy", "include_in_index"), false));
        }

        // Any type not named in the switch, such as 6 or 7, is always included.
        return true;
    }
}
