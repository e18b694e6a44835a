/*
 * Supplies an item iterator over the current entry's body items, which the inherited items tag
 * then consumes.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractItemsTag;

public final class Entry_BodyItems extends AbstractItemsTag {


public Entry_BodyItems (Configuration configuration) {
    super (configuration);
}
    

@Override
protected final ItemIterator getItemIterator (Scope scope) {
    // getBodyItems is called only when the helper calls the lambda, and null goes with it as the
    // helper's third argument.
    return getObjectWithDefaultErrorHandling (scope,() -> scope.getCurrentEntry().getBodyItems(), null);
}


}
