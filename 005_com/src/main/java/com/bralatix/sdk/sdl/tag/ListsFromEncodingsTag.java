/*
 * Builds the lists for a loop tag, either from a comma-separated encodings attribute or from the
 * lists of the entries named by a tractionid attribute. getValues checks encodings first, so if
 * both attributes are present the tractionid one is ignored. Each returned Iterable is lazy: lists
 * are created, or entries are fetched from the journal, only when iterator() is called, and this
 * happens again on every call.
 */
package com.bralatix.sdk.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ListsFromEncodingsTag extends ListsTag {

    private static final String ATTR_ENCODINGS = "encodings";

    private static final class ListsFromEncodings implements Iterable<ListContext> {

        private final Context context;
        private final Collection<String> encodings;

        private ListsFromEncodings(Context context, Collection<String> encodings) {
            this.context = context;
            this.encodings = encodings;
        }

        @Override
        public final Iterator<ListContext> iterator() {
            // Each encoding string goes to the factory exactly as split produced it, with no
            // trimming, so "a, b" yields "a" and " b".
            return encodings.stream().map(context.getSdkFactory()::createListContext).iterator();
        }

    }

    private static final class ListsFromEntries implements Iterable<ListContext> {

        private final Context context;
        private final TractionId[] entryIds;

        private ListsFromEntries(Context context, TractionId[] entryIds) {
            this.context = context;
            this.entryIds = entryIds;
        }

        @Override
        public final Iterator<ListContext> iterator() {
            // Each entry contributes all of its lists in turn, and nothing removes duplicates, so
            // a list shared by two entries is visited twice.
            return getEntries().stream().map(Entry::getLists).flatMap(Collection::stream).iterator();
        }

        private final EntryIterator getEntries() {
            return context.getJournal().getEntries(entryIds, context.createCleanJournalRequest());
        }

    }

    @Override
    protected final Iterable<? extends ListContext> getValues(Scope scope) {
        Set<String> encodings = getEncodings(scope);
        if (encodings != null) {
            return new ListsFromEncodings(scope.getContext(), encodings);
        }
        TractionId[] entryIds = getEntryIds(scope);
        if (entryIds != null) {
            return new ListsFromEntries(scope.getContext(), entryIds);
        }
        logMissingObjectWarning(scope, new MissingObjectException(
                "No encodings or tractionid attributes on this tag to determine the target lists."));
        // This point is reached only when both attributes are missing; a blank encodings attribute
        // never gets here.
        return null;
    }

    private final Set<String> getEncodings(Scope scope) {
        String encodings = getAttributeValue(ATTR_ENCODINGS, scope);
        // A missing attribute returns null, which lets getValues fall back to tractionid. A blank
        // attribute instead returns an empty set, which blocks that fallback and produces no
        // lists.
        if (encodings == null) {
            return null;
        } else if (StringUtils.isBlank(encodings)) {
            return ImmutableSet.of();
        }
        // Repeated encodings collapse in the set in first-seen order, so "a,b,a" gives {a, b}.
        return ImmutableSet.copyOf(encodings.split(","));
    }

    private final TractionId[] getEntryIds(Scope scope) {
        // Trimming to null makes a blank tractionid attribute count as absent, which differs from
        // how a blank encodings attribute is handled.
        String tractionIdsSpec = StringUtils.trimToNull(getAttributeValue("tractionid", scope));
        if (tractionIdsSpec == null) { // no tractionid attribute
            return null;
        }
        return scope.getContext().getRapidSelector().parseTractionIds(tractionIdsSpec);
    }

}
