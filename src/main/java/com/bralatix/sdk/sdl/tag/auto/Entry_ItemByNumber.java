/*
 * Supplies the item of the current entry at the position given by the tag's "number" attribute,
 * for the item-tag base class to use, with loading done through the inherited loader helper.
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
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getItemByNumber(int)}.
 */
public final class Entry_ItemByNumber extends AbstractItemTag {

    public Entry_ItemByNumber(Configuration config) {
        super(config);
    }

    @Override
	protected final Item getItem(Scope scope) throws AuthenticationException, JournalException {
        // The attribute read, the string-to-int conversion and the entry lookup are deferred into
        // the lambda, so any of them fails inside the helper call.
        return applyLoaderWithDefaultErrorHandling(scope, () -> scope.getCurrentEntry()
                .getItemByNumber(NativeTypeConversion.string2int(getAttributeValue("number", scope, null))));
    }
    
}
