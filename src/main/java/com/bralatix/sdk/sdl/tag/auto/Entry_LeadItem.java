/*
 * Supplies the current entry's lead item to the item-tag base class, loading it through the
 * inherited loader helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getLeadItem()}.
 */
public final class Entry_LeadItem extends AbstractItemTag {
    
    public Entry_LeadItem(Configuration config) {
        super(config);
    }

    @Override
	protected final Item getItem(Scope scope) throws AuthenticationException, JournalException {
        // The entry lookup and the lead item call both run inside the lambda, so they happen only
        // when the loader helper invokes it.
        return applyLoaderWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry().getLeadItem());
    }
    
}
