/*
 * Serves project counts from a precomputed results list instead of querying the journal.
 * getCountsImpl moves the entries for the requested projects out of that list. getRemainingCounts_
 * then iterates over what is left and removes entries as it advances. Because the list only
 * shrinks, the order of these calls decides what each one returns. includeProjectsWithNoActivity
 * is stored by each call and read by the iterator whenever it advances.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectCountIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import tsi.sdk.JournalRequest_;

public class SimpleProjectActivity extends AbstractProjectActivity {

    /**
     * Shared and mutated: entries are removed when getSpecificProjectCounts matches them and when
     * the remaining iterator consumes them.
     */
    private final List<AbstractProjectActivity.AlreadyCounted> results;
    private boolean includeProjectsWithNoActivity;

    public SimpleProjectActivity(final JournalRequest_ jreq, final int max, final int offset, final List<AbstractProjectActivity.AlreadyCounted> results) {
        super(jreq, max, offset);
        this.results = results;
    }

    @Override
    protected ProjectCountIterator getCountsImpl(final Set<? extends Project> projects, final ProjectActivity.SortOrder sort, final boolean showCounts,
            final boolean includeProjectsWithNoActivity) {
        this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;

        Set<? extends Project> currentProjects;
        if (sort == SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME) {
            // Projects with equal display names collapse to one in this set, so matching below
            // uses the full project set.
            final var treeSet = new TreeSet<Project>(Comparator.comparing(Project::getDisplayName));
            treeSet.addAll(projects);
            currentProjects = treeSet;
        } else {
            currentProjects = projects;
        }

        // Matching uses the full projects set, and the output follows the order of the results
        // list; only descending activity with counts re-sorts it.
        final var ret = getSpecificProjectCounts(projects);
        if (showCounts && sort == SortOrder.DESCENDING_ACTIVITY) {
            ret.sort(ProjectCount.DEFAULT_COMPARATOR);
        }
        return new CollectionProjectCountIterator(ret, sort);
    }

    @Override
    protected ProjectCountIterator getRemainingCounts_(final ProjectActivity.SortOrder sort, final boolean showCounts, final boolean includeProjectsWithNoActivity) {
        this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;
        if (showCounts && sort == SortOrder.DESCENDING_ACTIVITY) {
            // Sorts results in place, so the remaining iterator and any later copy see the sorted
            // order.
            results.sort(ProjectCount.DEFAULT_COMPARATOR);
        }
        return getRemainingResultsIterator(sort);
    }

    /**
     * Removes and returns entries whose project is in the set, and stops after projects.size()
     * matches. For projects {A, B} and results [A, C, B, D], it returns [A, B] and leaves [C, D].
     * Zero counts are kept here whatever the flag says.
     */
    private final ArrayList<AbstractProjectActivity.AlreadyCounted> getSpecificProjectCounts(final Set<? extends Project> projects) {
        final int sz = projects.size();
        final var ret = new ArrayList<AlreadyCounted>(sz);
        var iter = results.iterator();
        AlreadyCounted next;
        int matches = 0;
        while (matches < sz && iter.hasNext()) {
            next = iter.next();
            if (projects.contains(next.getProject())) {
                iter.remove();
                ret.add(next);
                matches++;
            }
        }
        return ret;
    }

    private RemainingResultsIterator getRemainingResultsIterator(final ProjectActivity.SortOrder sort) {
        return new RemainingResultsIterator(sort);
    }

    private class RemainingResultsIterator extends GenericTractionIterator<ProjectCount> implements ProjectCountIterator {

        private final ProjectActivity.SortOrder sortOrder;
        private AbstractProjectActivity.AlreadyCounted next;
        private Iterator<AbstractProjectActivity.AlreadyCounted> iter;

        private RemainingResultsIterator(final ProjectActivity.SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            reset();
        }

        @Override
        public void reset() {
            // Consuming removes elements, so a reset or copy only sees whatever has not yet been
            // consumed; the pending entry, already taken from the list, goes back to its head.
            if (next != null)
                results.add(0, next);
            iter = results.iterator();
            findNext();
        }

        // Consumes entries from the shared results list as it advances
        private void findNext() {
            next = null;
            AbstractProjectActivity.AlreadyCounted curr;
            while (iter.hasNext()) {
                curr = iter.next();
                iter.remove();
                // Entries skipped for a zero count are removed too, so a later reset or copy no
                // longer sees them.
                if (includeProjectsWithNoActivity || curr.getCount() > 0) {
                    next = curr;
                    break;
                }
            }
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public AbstractProjectActivity.AlreadyCounted next() {
            // After the last entry this returns null.
            final AbstractProjectActivity.AlreadyCounted ret = next;
            findNext();
            return ret;
        }

        @Override
        public ProjectActivity.SortOrder getSortOrder() {
            return sortOrder;
        }

        @Override
        public ProjectCountIterator copy() {
            // The copy builds a snapshot from the pending entry and the remaining entries that
            // pass the activity filter, without removing anything from results.
            final var pending = new ArrayList<AlreadyCounted>(results.size() + 1);
            if (next != null) {
                pending.add(next);
            }
            for (final AlreadyCounted candidate : results) {
                if (includeProjectsWithNoActivity || candidate.getCount() > 0) {
                    pending.add(candidate);
                }
            }
            return new CollectionProjectCountIterator(pending, sortOrder);
        }

    }
}
