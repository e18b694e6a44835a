/*
 * Answers label, project and comment queries on top of the entry stream a subclass returns from
 * getAllEntries, filtering or walking that stream anew on each call. Entry IDs, projects and
 * sorted label names are gathered lazily in a single pass and cached in three fields.
 * compileIdsAndProjects fills the first two together and compileLabelNames fills the third.
 * Subclasses must call onEntriesChanged whenever the entries they return change, or the cached
 * IDs, projects, labels and the URL built from them go stale. Subclasses also supply an optional
 * custom URL and entries type, which replace the defaults when non-null.
 */
package com.bralatix.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.CollectionLabelNameIterator;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.iter.FilteringLabelNameIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.iter.ProjectIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public abstract class AbstractEntrySet implements EntrySet {

    private final CJournalRequest jrequest;

    /**
     * Returns an empty set for a null array. Null elements and names whose isValid is false are
     * dropped, and repeats collapse, so {a, null, a} yields {a}.
     */
    protected static final Set<LabelName> getValidLabelNames(final LabelName[] labels) {
        if (labels == null)
            return Collections.emptySet();

        final Set<LabelName> set = new HashSet<>();
        for (final LabelName ln : labels) {
            if (ln != null && ln.isValid())
                set.add(ln);
        }
        return set;
    }

    /**
     * Matches an entry when any of its labels, taken from getAll rather than only the normal
     * labels, has a name in the given set. An entry with no labels never matches.
     */
    protected static final Predicate<Entry> entryFilterForLabelNames(final Set<LabelName> labels) {
        return entry -> {
            final LabelIterator iter = entry.getAllLabels().getAll();
            while (iter.hasNext()) {
                if (labels.contains(iter.next().getLabelName())) return true;
            }
            return false;
        };
    }

    /**
     * Depth-first search that checks each comment's own ID before recursing into that comment's
     * thread, so a match at any nesting depth returns true. The passed iterator is consumed as it
     * goes.
     */
    protected static boolean containsComment(final TractionId id, final EntryIterator comments) {
        while (comments.hasNext()) {
            final Entry comment = comments.next();
            if (comment.getTractionId().equals(id))
                return true;
            if (containsComment(id, comment.getCommentThread().getComments()))
                return true;
        }
        return false;
    }

    // Cached:
    private Set<Project> projects = null;
    /**
     * Null means not yet computed. onEntriesChanged resets all three fields to null so the next
     * accessor rebuilds them.
     */
    private List<LabelName> labelNames = null;
    private Set<TractionId> entryIds = null;

    public AbstractEntrySet(final CJournalRequest jrequest) {
        this.jrequest = jrequest;
    }

    @Override
    public CJournalRequest getJournalRequest() {
        return jrequest;
    }

    @Override
    public LabelNameIterator getLabelNames() {
        return new CollectionLabelNameIterator(labelNames());
    }

    @Override
    public LabelNameIterator getLabelNames(final Project project) {
        // Filters the cached, already sorted label list with the project's own filter, so the
        // sorted order is kept.
        return new FilteringLabelNameIterator(getLabelNames(), project.getLabelNameProjectFilter());
    }

    @Override
    public ProjectIterator getProjects() {
        return new CollectionProjectIterator(projects());
    }

    @Override
    public Project getOnlyProject() {
        final Set<Project> projs = projects();
        // Null when the entries span no project or more than one.
        return projs.size() == 1 ? projs.iterator().next() : null;
    }

    @Override
    public EntryIterator getEntries(final LabelName label) {
        // A null label is dropped by getValidLabelNames, so it yields the empty iterator rather
        // than all entries.
        return getEntries(new LabelName[] { label });
    }

    @Override
    public EntryIterator getEntries(final LabelName[] labels) {
        final Set<LabelName> set = getValidLabelNames(labels);
        // With no usable label names nothing could match, so no entries are scanned.
        if (set.isEmpty())
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        return new FilteringEntryIterator(getAllEntries(), entryFilterForLabelNames(set));
    }

    @Override
    public EntryIterator getEntries(final Project project) {
        // A null or invalid project means no restriction, so every entry is returned.
        if (HasBasicProperties.isInvalidOrNull(project)) 
            return getAllEntries();
        return new FilteringEntryIterator(getAllEntries(), project.getEntryProjectFilter());
    }

    @Override
    public boolean contains(final TractionId id) {
        // Only the IDs of top-level entries are in this set, so comments are not found here but
        // through containsInline.
        return entryIds().contains(id);
    }

    @Override
    public boolean containsInline(TractionId id) {
        // Force document ID to ignore page/item.
        id = id.removeItem();

        // Search the comment threads of each top-level entry.
        final EntryIterator entries = getAllEntries();
        while (entries.hasNext()) {
            final boolean found = containsComment(id, entries.next().getCommentThread().getComments());
            if (found) return true;
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        // Each call asks getAllEntries for a fresh iterator and checks only whether it yields a
        // first entry.
        return getAllEntries().hasNext() ? false : true;
    }

    @Override
    public String getUrl(final TractionUrlGenerator urlgen) {
        final String customUrl = getCustomUrl(urlgen);
        // A non-null custom URL wins. Otherwise the URL lists every cached entry ID, which may
        // trigger a full scan of the entries.
        if (customUrl != null)
            return customUrl;
        else
            return urlgen.entries(entryIds());
    }

    @Override
    public String getEntriesType() {
        final String customEntriesType = getCustomEntriesType();
        // A null custom type falls back to the generic multi type.
        if (customEntriesType != null)
            return customEntriesType;
        else
            return "multi";
    }

    protected abstract String getCustomUrl(final TractionUrlGenerator urlgen);

    protected abstract String getCustomEntriesType();

    protected final Set<TractionId> entryIds() {
        if (entryIds == null)
            compileIdsAndProjects();
        return entryIds;
    }

    protected final Set<Project> projects() {
        if (projects == null)
            compileIdsAndProjects();
        return projects;
    }

    protected final List<LabelName> labelNames() {
        if (labelNames == null)
            compileLabelNames();
        return labelNames;
    }

    /**
     * Collects each entry ID, and the project taken from that ID, in one pass; the immutable
     * builders drop repeats but keep first-seen order. Both fields are assigned together, so
     * entryIds and projects always come from the same pass.
     */
    protected final void compileIdsAndProjects() {
        final ImmutableSet.Builder<TractionId> entryIdsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Project> projectsBuilder = ImmutableSet.builder();

        final EntryIterator entries = getAllEntries();
        while (entries.hasNext()) {
            final TractionId id = entries.next().getTractionId();
            entryIdsBuilder.add(id);
            projectsBuilder.add(id.getProject());
        }
        entryIds = entryIdsBuilder.build();
        projects = projectsBuilder.build();
    }

    /**
     * Gathers only normal labels, unlike entryFilterForLabelNames, which looks at all labels. The
     * LinkedHashSet removes repeats, then the copy is sorted by LabelName's natural order and
     * frozen as an immutable list.
     */
    protected final void compileLabelNames() {
        final Set<LabelName> labelNamesRaw = new LinkedHashSet<LabelName>();

        final EntryIterator entries = getAllEntries();
        while (entries.hasNext()) {
            final LabelIterator curlabels = entries.next().getAllLabels().getNormal();
            while (curlabels.hasNext()) {
                final LabelName curlabel = curlabels.nextLabel().getLabelName();
                labelNamesRaw.add(curlabel);
            }
        }

        final List<LabelName> sorted = new ArrayList<>(labelNamesRaw);
        Collections.sort(sorted);
        labelNames = ImmutableList.copyOf(sorted);
    }

    /**
     * Clears the caches without recomputing, so the cost falls on the next accessor call.
     */
    protected final void onEntriesChanged() {
        projects = null;
        labelNames = null;
        entryIds = null;
    }

}
