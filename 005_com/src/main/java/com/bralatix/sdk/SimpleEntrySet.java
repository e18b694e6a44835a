/*
 * Represents a fixed, immutable set of entries tied to one journal request, plus an optional
 * custom URL and entries type that the base class asks for. Instances come from the static
 * factories or from a Builder that gathers entries and hands the resulting ImmutableSet to
 * createInstance. Builder methods that take ids look entries up through the request's context
 * journal at the moment add is called, not at build time. Guava's ImmutableSet keeps insertion
 * order and drops duplicate entries, so an entry added twice appears once.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.SdkServiceUtil;

import java.util.Iterator;
import java.util.Set;

/**
 * A simple implementation of an entry set backed by an in-memory immutable
 * set of entries.
 * <p>
 * This implementation is useful for computed entry lists.
 */
public final class SimpleEntrySet extends AbstractEntrySet
{
    /**
     * Insertion-ordered and free of duplicates; may be empty, in which case isEmpty reports true
     * and iteration yields nothing.
     */
    private final ImmutableSet<Entry> entries;
    private final String customUrl;
    private final String customEntriesType;

    public static final class Builder {
        /**
         * Collects entries across add calls until build() turns them into the set used by the
         * instance.
         */
        private final ImmutableSet.Builder<Entry> entriesSetBuilder = ImmutableSet.builder();
        private final CJournalRequest jrequest;
        private String customUrl;
        private String customEntriesType;

        private Builder(CJournalRequest jrequest) {
            this.jrequest = jrequest;
        }

        /**
         * Fields that were never set pass through as null, meaning no custom URL and no custom
         * entries type.
         */
        public final EntrySet build() {
            return createInstance(jrequest, this.entriesSetBuilder.build(), customUrl, customEntriesType);
        }

        public final Builder setCustomUrl(String customUrl) {
            this.customUrl = customUrl;
            return this;
        }

        public final Builder setCustomEntriesType(String customEntriesType) {
            this.customEntriesType = customEntriesType;
            return this;
        }

        /**
         * A single id is resolved with the journal's getEntry under the same request, and its
         * exceptions reach the caller unchanged.
         */
        public final Builder add(TractionId entryId) throws AuthenticationException, JournalException {
            return add(jrequest.getContext().getJournal().getEntry(entryId, jrequest));
        }

        /**
         * The array goes straight to the journal's getEntries, with no filtering, and the result
         * is added through the matching overload.
         */
        public final Builder add(TractionId[] entryIds) {
            return add(jrequest.getContext().getJournal().getEntries(entryIds, jrequest));
        }

        public final Builder add(Set<? extends TractionId> entryIds) {
            // Ids are first passed through validUniqueEntryIds; if nothing remains, the journal is
            // not called and the builder is returned unchanged.
            TractionId[] entryIdsArray = SdkServiceUtil.validUniqueEntryIds(entryIds).toArray(TractionId[]::new);
            if (entryIdsArray.length > 0) {
                return add(jrequest.getContext().getJournal().getEntries(entryIdsArray, jrequest));
            }
            return this;
        }

        /**
         * Drains the iterator, so the caller cannot reuse it afterwards.
         */
        public final Builder add(EntryIterator entries) {
            while (entries.hasNext()) {
                add(entries.nextEntry());
            }
            return this;
        }

        public final Builder add(Entry entry) {
            this.entriesSetBuilder.add(entry);
            return this;
        }
    }

    public static final Builder builder(CJournalRequest jrequest) {
        return new Builder(jrequest);
    }

    /**
     * Empty-instance overloads chain downward, filling the missing custom URL and entries type
     * with null.
     */
    public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest) {
        return createEmptyInstance(jrequest, null);
    }

    public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest, String customUrl) {
        return createEmptyInstance(jrequest, customUrl, null);
    }

    public static final SimpleEntrySet createEmptyInstance(CJournalRequest jrequest, String customUrl, String customEntriesType) {
        return createInstance(jrequest, ImmutableSet.of(), customUrl, customEntriesType);
    }

    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries) {
        return createInstance(jrequest, entries, null);
    }

    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries, String customUrl) {
        // copyOf consumes the iterator, and duplicate entries collapse to a single element.
        return createInstance(jrequest, ImmutableSet.copyOf(entries), customUrl, null);
    }

    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, Iterator<? extends Entry> entries, String customUrl, String customEntriesType) {
        return new SimpleEntrySet(jrequest, ImmutableSet.copyOf(entries), customUrl, customEntriesType);
    }

    /**
     * The given ImmutableSet is stored as it is, with no copy.
     */
    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries) {
        return createInstance(jrequest, entries, null);
    }

    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl) {
        return createInstance(jrequest, entries, customUrl, null);
    }

    public static final SimpleEntrySet createInstance(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl, String customEntriesType) {
        return new SimpleEntrySet(jrequest, entries, customUrl, customEntriesType);
    }

    private SimpleEntrySet(CJournalRequest jrequest, ImmutableSet<Entry> entries, String customUrl, String customEntriesType) {
        super(jrequest);
        this.entries = entries;
        this.customUrl = customUrl;
        this.customEntriesType = customEntriesType;
    }

    @Override
    public final EntryIterator getAllEntries() {
        // Each call returns a new iterator over the stored set, so repeated calls each start from
        // the first entry.
        return new CollectionEntryIterator(entries, 100);
    }

    @Override
    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    protected final String getCustomUrl(TractionUrlGenerator urlgen) {
        // A null custom URL stays null; any other value is passed through urlgen.fullyQualify
        // before it is returned.
        return customUrl == null ? null : urlgen.fullyQualify(customUrl);
    }

    @Override
    protected final String getCustomEntriesType() {
        return customEntriesType;
    }
}
