/*
 * Base for tags that list the references of the current item. getTractionIterator takes the item
 * from the scope and delegates to the subclass's getReferenceIterator, without consulting any
 * scope variables first.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Gets the References of the current item by
 * {@link #getReferenceIterator(Scope, Item)}.
 */
public abstract class ConfigurableItemReferencesTag extends ConfigurableReferencesTag {

    public ConfigurableItemReferencesTag(Configuration config) {
        super(config);
    }

    @Override
    protected final ReferenceIterator getTractionIterator(Scope scope, Scope localScope) {

        Item item = scope.getCurrentItem();

        // Without a current item, a warning is logged and null is returned, so the subclass method
        // is never called.
        if (item == null) {
            logMissingObjectWarning(scope, Item.class);
            return null;
        }

        return getReferenceIterator(scope, item);
    }

    /**
     * Called only with a non-null item.
     */
    protected abstract ReferenceIterator getReferenceIterator(Scope scope, Item item);

}
