package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceSet;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterate over all references of the current entry, in the direction given by
 * the tag's attribute.
 */
public class UrlUrlgenReferencesAll extends UrlUrlgenReferences
{
    public UrlUrlgenReferencesAll(Configuration config)
    {
        super(config);
    }

    /**
     * Get the ReferenceIterator to use.
     *
     * @param scope The scope to use.
     *
     * @return the ReferenceIterator, or null if there is no current entry.
     */
    @Override
    public ReferenceIterator getReferenceIterator(Scope scope)
    {
        // Stays null when there is no current entry, so callers must handle a null iterator.
        ReferenceIterator iter = null;
        Entry msg = scope.getCurrentEntry();

        if (msg != null) {
            ReferenceSet xrefs = msg.getReferences();
            // The direction comes from this tag's own attribute, resolved against the current
            // scope.
            int direction = getDirectionFromAttribute(this, scope);

            iter = xrefs.getAllReferences(direction);
        }

        return iter;
    }

    /**
     * Get the main reference type. All references are used, so there is none.
     *
     * @return null.
     */
    public ReferenceType getMainType()
    {
        // No single type applies because every reference is iterated.
        return null;
    }


}
