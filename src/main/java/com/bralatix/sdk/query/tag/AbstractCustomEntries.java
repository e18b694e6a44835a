package com.bralatix.sdk.query.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AbstractEntrySet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.ViewType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This class offers a general-purpose solution for querying entries only
 * accessible via custom URLs, such as search entries or custom views.
 */
@Beta
public abstract class AbstractCustomEntries extends ConfiguredEntries {

    public AbstractCustomEntries(Configuration config) {
        super(config);
    }

    /**
     * Entry set whose custom URL and entries type are worked out from the tag's attributes when
     * asked, not when the set is built.
     */
    private final class EntrySetWithDynamicCustomUrl extends AbstractEntrySet {

        private final EntryIterator entries;
        private final Scope scope;
        private final CJournalRequest stickyJreq;
        private boolean entriesUsed = false;

        private EntrySetWithDynamicCustomUrl(EntryIterator entries, CJournalRequest localJreq, Scope scope, CJournalRequest stickyJreq) {
            super(localJreq);
            this.entries = entries;
            this.scope = scope;
            this.stickyJreq = stickyJreq;
        }

        @Override
        public final EntryIterator getAllEntries() {
            // The first call returns the iterator untouched; each later call resets it first, so
            // repeated callers all start from the beginning of the same iterator.
            if (entriesUsed) {
                TractionIterator.reset(entries);
            } else {
                entriesUsed = true;
            }

            return entries;
        }

        @Override
        protected final String getCustomUrl(TractionUrlGenerator urlgen) {
            // The set's own journal request is passed as the local request, alongside the sticky
            // one kept from construction.
            return AbstractCustomEntries.this.getCustomUrl(scope, stickyJreq, getJournalRequest(), urlgen);
        }

        @Override
        protected final String getCustomEntriesType() {
            return AbstractCustomEntries.this.getTypeForEntriesTypeVariable(scope);
        }

    }

    @Override
    protected final EntrySet getEntrySet(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq) {
        return new EntrySetWithDynamicCustomUrl(getCustomEntryIterator(scope, localJreq), localJreq, scope, stickyJreq);
    }

    /**
     * Return the explicit list of entry types to include in the filter.
     *
     * @param scope The scope to evaluate expressions in
     * @return A Set of Strings of type names to include in the filter
     */
    protected final Set<String> getIndexEntryTypes(Scope scope) {
        // A linked set keeps the listed type order and drops duplicates.
        Set<String> ret = new LinkedHashSet<>();
        NativeTypeConversion.stringToList(this.getEntryTypeFilterSpecificTypes(scope), ret);
        return ret;
    }

    /**
     * Return an EntryIterator over the entries derived from this tag, based on
     * whatever variables are in the scope and in the localJreq
     *
     * @param scope The scope to evaluate expressions in
     * @param localJreq The JournalRequest with custom attributes applied
     * @return An EntryIterator that can be used
     */
    protected abstract EntryIterator getCustomEntryIterator(Scope scope, CJournalRequest localJreq);

    /**
     * Return the GWTRPC custom request URL which can be used with the evaluated
     * attributes.
     *
     * @param scope Scope to evaluate attributes using.
     * @param stickyJreq CJournalRequest including the sticky modifications
     * @param localJreq CJournalRequest including local, per-document attributes
     * @param urlgen Generator to use for the URL.
     * @return The GWTRPC URL, or null if should not override the URL
     */
    protected String getCustomUrl(Scope scope, CJournalRequest stickyJreq, CJournalRequest localJreq, TractionUrlGenerator urlgen) {
        // Null, empty and named types give three different results: no override, the current URL,
        // or a view URL for the converted type.
        String customViewType = this.getType(scope);
        if (customViewType == null) {
            // if they didn't specify, just don't do any custom URL
            return null;
        } else if (customViewType.isEmpty()) {
            // Using an empty string is a signal that the custom URL should really be empty, so the journal request will render
            return urlgen.here();
        } else {
            return urlgen.view(ViewType.normalTypeToGwtrpcType(customViewType));
        }
    }
}
