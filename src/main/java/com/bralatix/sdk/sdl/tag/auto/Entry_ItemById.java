/*
 * Supplies the item of the current entry whose id comes from the tag's "id" attribute, for the
 * item-tag base class to use, with loading done through the inherited loader helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemTag;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getItemById(int)}.
 */
public final class Entry_ItemById extends AbstractItemTag {
    
    public Entry_ItemById(Configuration config) {
        super(config);
    }

    @Override
	protected final Item getItem(Scope scope) throws AuthenticationException, JournalException {
        // Reading the attribute, converting it to an int and looking up the item all happen inside
        // the lambda, so they run only when the helper invokes it.
        return applyLoaderWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry()
                .getItemById(NativeTypeConversion.string2int(getAttributeValue("id", scope, null))));
    }
    
}
