/*
 * Interface for a set of entries tied to a journal request, whose default methods are built on
 * getAllEntries and getEntries(SearchExpression). Label lookups turn labels into a search and fall
 * back to an empty iterator that keeps the request's sort order. iterator() delegates to
 * getAllEntries, so a set can be used directly in for-each loops.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Set;

@SDL
public interface EntrySet extends Iterable<Entry> {
    @SDL(ignore = true)
    CJournalRequest getJournalRequest();

    @SDL(ignore = true)
    default Context getContext() {
        return getJournalRequest().getContext();
    }

    @SDL(ignore = true)
    LabelNameIterator getLabelNames();

    @SDL(ignore = true)
    LabelNameIterator getLabelNames(Project project);

    @SDL(ignore = true)
    ProjectIterator getProjects();

    @SDL(ignore = true)
    default Project getOnlyProject() {
        // Returns a project only when exactly one exists; none and several both give null.
        ProjectIterator projects = getProjects();
        if (!projects.hasNext()) {
            return null;
        }
        Project first = projects.next();
        if (projects.hasNext()) {
            return null;
        }
        else {
            return first;
        }
    }

    @SDL(ignore = true)
    default EntryIterator getEntries(Set<? extends LabelName> labelNames) {
        // A null or empty label set, or labels that produce no search, yields an empty iterator
        // with the request's sort order rather than all entries.
        if (CollectionsUtil.isNullOrEmpty(labelNames)) {
            return EntryIterator.EmptyEntryIterator.withSortOrder(getJournalRequest().getSortOrder());
        }
        SearchExpression search = SdkServiceUtil.createSearchForAnyLabel(getContext(), labelNames);
        if (search == null) {
            return EntryIterator.EmptyEntryIterator.withSortOrder(getJournalRequest().getSortOrder());
        }
        else {
            return getEntries(search);
        }
    }

    @SDL(ignore = true)
    default EntryIterator getEntries(LabelName labelName) {
        // Unlike an empty label set, a null label means no restriction and returns all entries.
        if (labelName == null) {
            return getAllEntries();
        }
        else {
            return getEntries(ImmutableSet.of(labelName));
        }
    }

    @SDL(ignore = true)
    EntryIterator getEntries(Project project);

    @SDL(ignore = true)
    default EntryIterator getEntries(SearchExpression search) {
        // A null search returns everything; otherwise every entry is checked against the search,
        // which implementations may override with a search inside the request.
        if (search == null) {
            return getAllEntries();
        }
        else {
            return new FilteringEntryIterator(getAllEntries(), search);
        }
    }

    @SDL(ignore = true)
    EntryIterator getAllEntries();

    @Override
    @SDL(ignore = true)
    default EntryIterator iterator() {
        return getAllEntries();
    }

    @SDL(ignore = true)
    boolean contains(TractionId tractionId);

    @SDL(ignore = true)
    boolean containsInline(TractionId tractionId);

    @SDL(ignore = true)
    boolean isEmpty();

    @SDL(ignore = true)
    default boolean isSingleton() {
        return false;
    }

    @SDL(ignore = true)
    String getUrl(TractionUrlGenerator urlgen);

    @SDL(ignore = true)
    default String getEntriesType() {
        return null;
    }
}
