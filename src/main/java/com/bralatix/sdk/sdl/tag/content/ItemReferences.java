/*
 * Returns an iterator over the current item's references, selected by a verb, by a numeric type
 * mask, or not filtered at all. A non-null fixedVerb, or a fixedDirection other than -1, replaces
 * the matching attribute.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.ItemReferenceSet;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates through items referenced by the current item
 */
public class ItemReferences extends References {
    public ItemReferences(Configuration config) {
        super(config);
    }

    
    protected Item getItem(Scope scope) {
        // Use the current item as the source
        Item item = scope.getCurrentItem();
        if (item == null) {
            logMissingObjectWarning(scope, Item.class);
            return null;
        }
        return item;
    }

    @Override
    protected final ReferenceIterator getReferenceIterator(Scope scope) {
        Item item = getItem(scope);
        if (item == null) {
          logMissingObjectWarning(scope, Item.class);
          return null;
        }
        
        ItemReferenceSet xrefs = item.getReferences();
        
        // -1 marks that no fixed direction is set, so the direction attribute decides.
        int direction = fixedDirection;
        if (direction == -1) {
            direction = getDirectionFromAttribute(this, scope);
        }
        
        String name = fixedVerb;
        if (name == null) {
            name = this.getAttributeValue("verb", scope, null);
        }
        // A verb, once found, takes precedence and typemask is never read.
        if (name != null) {
            return xrefs.getReferences(name, direction);
        }
        
        int referenceTypeMask = -1;
        String typemask = this.getAttributeValue("typemask", scope, null);
        if (typemask != null) {
          // A typemask that cannot be parsed falls back to -1, the same as no typemask.
          referenceTypeMask = NativeTypeConversion.string2int(typemask, -1);
        }
        
        // For example, typemask "3" filters with mask 3 in the chosen direction; -1 returns all
        // references, ignoring direction.
        if (referenceTypeMask != -1) {
          return xrefs.getReferences(referenceTypeMask, direction);
        } else {
          return xrefs.getAllReferences();
        }
    }

}
