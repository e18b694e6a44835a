/*
 * Builds a new content entry from a saved personal draft by running the base form operation over
 * the draft's stored form properties and values. During that run, the first data source that is an
 * AbstractEntrySource or a ClassicEntrySource picks a matching loader. Once the run has finished,
 * getNewEntry hands off to that loader, which asks its source to load the draft and keeps the
 * result for later calls.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.PersonalDraft;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.ClassicEntrySource;

public final class LoadNewEntryFromDraftFormOperation extends FormOperation {
    
    private final PersonalDraft sdkDraft;
    private NewEntryLoader loader;

    public LoadNewEntryFromDraftFormOperation(final Context context, final PersonalDraft sdkDraft) {
        // Both the form properties and the form values are read from the draft itself, so the base
        // operation sees the form as it was saved.
        super(context, LoadDraftDataFormOperation.getFormProperties(sdkDraft), LoadDraftDataFormOperation.getSavedFormValues(sdkDraft));
        this.sdkDraft = sdkDraft;
    }

    @Override
    protected final void onDataSourceCreated(final Form fm, final DataSource source) {
        // Only the first matching data source sets the loader; later callbacks leave it alone. A
        // source of any other type leaves loader null.
        if (loader == null) {
            if (source instanceof AbstractEntrySource) {
                loader = new AbstractEntrySourceNewEntryLoader((AbstractEntrySource)source);
            } else if (source instanceof ClassicEntrySource) {
                loader = new ClassicEntrySourceNewEntryLoader((ClassicEntrySource)source);
            }
        }
    }

    public final NewContentEntry getNewEntry() throws AuthenticationException, JournalException, NamingCollisionException {
        // The loader is chosen only while the operation runs, so calling this earlier fails.
        if (!hasRun()) {
            throw new IllegalStateException();
        }
        // A null loader here means that no data source during the run was of a supported type.
        if (loader == null) {
            throw new ConfigurationException("These form data don't seem to represent a draft entry.");
        }
        return loader.get();
    }

    private abstract static class NewEntryLoader {
        
        /**
         * The flag, not a null check on the result, marks completion, so a null result is still
         * cached. If load throws, the flag stays false and the next get tries again.
         */
        private boolean loaded = false;
        private NewContentEntry result;

        public final NewContentEntry get() throws AuthenticationException, JournalException, NamingCollisionException {
            if (!loaded) {
                result = load();
                loaded = true;
            }
            return result;
        }

        protected abstract NewContentEntry load() throws AuthenticationException, JournalException, NamingCollisionException;
    }

    private final class AbstractEntrySourceNewEntryLoader extends NewEntryLoader {

        private final AbstractEntrySource source;

        private AbstractEntrySourceNewEntryLoader(final AbstractEntrySource source) {
            this.source = source;
        }

        @Override
        protected final NewContentEntry load() throws AuthenticationException,
                JournalException, NamingCollisionException {
            // Uses the outer operation's draft, so each loader loads the same draft it was built
            // for.
            return source.loadDraft(sdkDraft);
        }

    }

    private final class ClassicEntrySourceNewEntryLoader extends NewEntryLoader {

        private final ClassicEntrySource source;

        private ClassicEntrySourceNewEntryLoader(ClassicEntrySource source) {
            this.source = source;
        }

        @Override
        protected final NewContentEntry load() throws AuthenticationException,
                JournalException {
            return source.loadDraft(sdkDraft);
        }

    }
}
