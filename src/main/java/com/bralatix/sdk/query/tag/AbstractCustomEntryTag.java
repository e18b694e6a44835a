/*
 * Entry tag whose single entry comes from a subclass's getSingleEntry instead of a query. It
 * installs CustomSingleEntries as the query helper, which wraps that entry in a one-entry set or
 * produces an empty set when there is no entry.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractCustomEntryTag extends AbstractEntryTag {

    protected class CustomSingleEntries extends SingleEntries {

        protected CustomSingleEntries(Configuration config) {
            super(config);
        }

        @Override
        protected final EntrySet getAlreadyCompiledEntrySet(Scope scope) {
            Entry singleEntry;
            try {
                singleEntry = AbstractCustomEntryTag.this.getSingleEntry(scope);
            } catch (AuthenticationException | DocumentLoadFailedException e) {
                // Report the error on the view and fall back to an empty set
                scope.getContext().getTractionView().addErrorMessage(e.getMessage());
                singleEntry = null;
            }

            // The current journal request is passed as a method reference, so it is read only when
            // singleEntry is null and the empty set needs a request.
            return AbstractCustomEntryTag.this.createSingletonEntrySet(scope, singleEntry, scope::getCurrentJournalRequest);
        }
    }

    public AbstractCustomEntryTag(Configuration config) {
        super(config);
    }

    @Override
    protected SingleEntries createSingleEntries(Configuration config) {
        // This override runs from AbstractEntryTag's constructor, before any field of a subclass
        // is initialised.
        return new CustomSingleEntries(config);
    }

    protected abstract Entry getSingleEntry(Scope scope) throws AuthenticationException, JournalException;
}
