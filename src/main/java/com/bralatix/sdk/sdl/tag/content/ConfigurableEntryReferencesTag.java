package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.FilteringReferenceIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * Gets Entry-References from a {@link ReferenceIterator} variable in the scope
 * when no fixed type is set: first the generic current
 * {@link ReferenceIterator} variable, then the references variable of the
 * current entry. This gives the possibility to override the behaviour of this
 * tag using custom variables. Otherwise the references are obtained by
 * {@link #getReferenceIterator(Scope, Entry)}.
 */
public abstract class ConfigurableEntryReferencesTag extends ConfigurableReferencesTag {

    public ConfigurableEntryReferencesTag(Configuration config) {
        super(config);
    }

    /**
     * Variable lookup is skipped when a fixed type id is set. A missing entry is only reported
     * after the generic variable has been tried.
     */
    @Override
    protected final ReferenceIterator getTractionIterator(Scope scope, Scope localScope) {

        Entry entry = scope.getCurrentEntry();

        // try to get the references from a variable
        if (fixedTypeId == null) {

            // first try a generic iterator variable to overwrite the use of
            // cache variables or requests
            ReferenceIterator iter = getIteratorFromVariable(scope, "current.ReferenceIterator");
            if (iter != null) {
                return iter;
            }

            if (entry != null) {
                iter = getIteratorFromVariable(scope, getReferencesVariableName(entry.getTractionId()));
                if (iter != null) {
                    return iter;
                }
            }
        }

        // no references variable found, get them from the entry
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        return getReferenceIterator(scope, entry);
    }

    protected final ReferenceIterator getIteratorFromVariable(Scope scope, String name) {
        try {
            ReferenceIterator iter = scope.getVariable(name, ReferenceIterator.class);
            if (iter == null) {
                return null;
            }
            // Reset so that an iterator already used by an earlier loop starts again from its
            // first reference.
            iter.reset();
            // Stored iterators are filtered by the tag's direction as well, so both paths respect
            // the direction attribute.
            return new FilteringReferenceIterator(iter, new DirectionFilter(getDirectionFromAttribute(this, scope)));
        } catch (Exception e) {
            // invalid iterator, do nothing and return null
            Debug.logWarning(Debug.sdl, e, getName() + ":References.getIteratorFromVariable");
        }
        return null;
    }

    protected abstract ReferenceIterator getReferenceIterator(Scope scope, Entry entry);

}
