/*
 * Supplies the list of the scope's current journal request to the inherited list-tag machinery.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.tag.AbstractListTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_List extends AbstractListTag {

    public CJournalRequest_List(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    protected final ListContext getListContext(final Scope pScope) {
        // Null is passed as the fallback object, so callers of getListContext must expect null
        // when the lookup fails.
        return getObjectWithDefaultErrorHandling(
            pScope,
            () -> pScope.getCurrentJournalRequest().getList(),
            null);
    }
}
