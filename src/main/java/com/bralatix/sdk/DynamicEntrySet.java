/*
 * Entry set whose entries come from caller-supplied code rather than from a stored query. The
 * createSimpleInstance overloads fill omitted lambdas with null and build a private
 * SimpleDynamicEntrySet, which passes its journal request to the getAll function for each listing.
 * A search is merged into a copied request before getAll is called again. When the optional URL or
 * entries-type lambda is null, the matching method returns null.
 */
package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * <p>
 * This is an extension of {@link AbstractEntrySet} meant for usage with extension points - e.g. sdl where the query of all
 * entry information is based on other java data.
 * </p><p>
 * Simple instances are created by passing lambdas to the
 * {@link #createSimpleInstance(com.bralatix.sdk.CJournalRequest, java.util.function.Function)} method.  The {@code getAll} is
 * required (all other lambdas can be {@code null}).
 * </p>
 */
@Beta
public abstract class DynamicEntrySet extends AbstractEntrySet {
    private static final class SimpleDynamicEntrySet extends DynamicEntrySet {
        private final Function<CJournalRequest, ? extends EntryIterator> getAll;
        private final Function<TractionUrlGenerator, String> getCustomUrl;
        private final Supplier<String> getCustomEntriesType;

        private SimpleDynamicEntrySet(CJournalRequest jrequest,
                Function<CJournalRequest, ? extends EntryIterator> getAll,
                Function<TractionUrlGenerator, String> getCustomUrl,
                Supplier<String> getCustomEntriesType) {
            super(jrequest);
            this.getAll = getAll;
            this.getCustomUrl = getCustomUrl;
            this.getCustomEntriesType = getCustomEntriesType;
        }

        @Override
        public final EntryIterator getAllEntries() {
            // Calls getAll each time, so every iteration runs the supplied code again.
            return getAll.apply(getJournalRequest());
        }

        @Override
        public final EntryIterator getEntries(SearchExpression search) {
            // Pushes the search into the request handed to getAll instead of filtering all entries
            // afterwards, and adds it to the request returned by copy() rather than to the set's
            // own request.
            JournalRequest jreq = getJournalRequest().copy();
            jreq.addConjunctionOrSetSearch(search);
            return getAll.apply(jreq);
        }

        @Override
        protected final String getCustomUrl(TractionUrlGenerator urlgen) {
            if (getCustomUrl == null) {
                return null;
            }
            else {
                return getCustomUrl.apply(urlgen);
            }
        }

        @Override
        protected final String getCustomEntriesType() {
            if (getCustomEntriesType == null) {
                return null;
            }
            else {
                return getCustomEntriesType.get();
            }
        }
    }

    /**
     * Both shorter overloads pass null for the lambdas they omit, so only the URL and entries-type
     * behaviour differs.
     */
    public static final EntrySet createSimpleInstance(CJournalRequest jrequest,
            Function<CJournalRequest, ? extends EntryIterator> getAll) {
        return createSimpleInstance(jrequest, getAll, null);
    }

    public static final EntrySet createSimpleInstance(CJournalRequest jrequest,
            Function<CJournalRequest, ? extends EntryIterator> getAll, Function<TractionUrlGenerator, String> getCustomUrl) {
        return createSimpleInstance(jrequest, getAll, getCustomUrl, null);
    }

    public static final EntrySet createSimpleInstance(CJournalRequest jrequest,
            Function<CJournalRequest, ? extends EntryIterator> getAll, Function<TractionUrlGenerator, String> getCustomUrl,
            Supplier<String> getCustomEntriesType) {
        return new SimpleDynamicEntrySet(jrequest, getAll, getCustomUrl, getCustomEntriesType);
    }

    public DynamicEntrySet(CJournalRequest jrequest) {
        super(jrequest);
    }
}
