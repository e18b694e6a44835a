/*
 * Supplies a foreach loop with the current page's on-this-page entries, sorted by each entry's
 * label display name as resolved against the current journal request.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.Comparator;

public final class OnThisPageTag extends SimpleAbstractForeach<OnThisPageEntry> {
    
    public static final Comparator<OnThisPageEntry> getOnThisPageLabelDisplayNameComparator(final CJournalRequest jrequest) {
        return Comparator.comparing((e) -> e.getLabelDisplayName(jrequest),
                (ln1, ln2) -> {
                    // Names starting with a colon sort after all others, and names in the same
                    // group compare case-insensitively, e.g. "beta" < "Zeta" < ":alpha".
                    if (ln1.startsWith(":")) {
                        if (!ln2.startsWith(":")) {
                            return 1;// :l1 > l2
                        }
                    }else if (ln2.startsWith(":")) {
                        return -1; // l1 < :l2
                    }
                    
                    return String.CASE_INSENSITIVE_ORDER.compare(ln1, ln2);
                });
    }

    
    @Override
    public final Iterable<OnThisPageEntry> getSource(Scope scope) {
        return scope.getCurrentOnThisPage().getAll(
                getOnThisPageLabelDisplayNameComparator(scope.getCurrentJournalRequest()));
    }

}
