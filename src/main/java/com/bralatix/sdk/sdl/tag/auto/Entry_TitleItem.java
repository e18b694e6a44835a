/*
 * Supplies AbstractItemTag with the current entry's title item, loaded through the inherited
 * applyLoaderWithDefaultErrorHandling helper rather than the object helper the other tags use;
 * getItem declares AuthenticationException and JournalException, so callers must handle both.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemTag;

public final class Entry_TitleItem extends AbstractItemTag {

    public Entry_TitleItem(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected Item getItem(Scope scope) throws AuthenticationException, JournalException {
        return applyLoaderWithDefaultErrorHandling(scope,
                () -> scope.getCurrentEntry().getTitleItem());
    }

}
