/*
 * Computes journal entry counts for a set of projects, either all at once or one project at a
 * time. getCountsImpl drops null and invalid projects, sorts them by natural order for the
 * alphabetical sort, and stores that list and its flags in fields that later steps read. When
 * counts are shown in descending activity order, every project is counted and sorted before
 * returning. Otherwise an iterator walks the stored list and queries the journal only when a count
 * is needed. Both paths skip projects for which alreadyRequested is true, and both query through a
 * copy of jreq.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectCountIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;
import com.bralatix.sdk.view.StackedEntryFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.JournalRequest_;

public class EntryIteratorProjectActivity extends AbstractProjectActivity {

    /**
     * Each getCountsImpl call overwrites these flags, and getJournalRequest and the on-demand
     * iterator read them when they run, so an iterator follows the flags of the latest call.
     */
    private boolean showCounts;
    private boolean includeProjectsWithNoActivity;

    /**
     * The filtered project list of the latest getCountsImpl call; the on-demand iterator reads it
     * when it resets.
     */
    private List<? extends Project> currentProjects;

    public EntryIteratorProjectActivity(final JournalRequest_ jreq, final int max, final int offset) {
        super(jreq, max, offset);
    }

    @Override
    public ProjectCountIterator getCountsImpl(final Set<? extends Project> projects, final ProjectActivity.SortOrder sort, final boolean showCounts,
            final boolean includeProjectsWithNoActivity) {
        this.showCounts = showCounts;
        this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;

        var stream = projects.stream()
                .filter(Objects::nonNull)
                .filter(Project::isValid);
        // Only the alphabetical order sorts at this point, using Project's natural ordering; the
        // other orders keep the set's iteration order.
        if (sort == SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME) {
            stream = stream.sorted();
        }
        currentProjects = stream.toList();

        // Descending activity needs every count before the first result is known, so this branch
        // counts everything up front; every other combination defers counting.
        if (showCounts && sort == SortOrder.DESCENDING_ACTIVITY) {
            return new CollectionProjectCountIterator(fillInAndSortByCount(), SortOrder.DESCENDING_ACTIVITY);
        } else {
            return countOnDemand(sort);
        }
    }

    @Override
    protected ProjectCountIterator getRemainingCounts_(final ProjectActivity.SortOrder sort, final boolean showCounts, final boolean includeProjectsWithNoActivity) {
        // The remaining counts go through the same path, over every project readable in the
        // context.
        return getCountsImpl(jreq.ctx.getProjects().getRead(), sort, showCounts, includeProjectsWithNoActivity);
    }

    /**
     * Without counts, only whether a project has entries matters, so the copy asks for one result;
     * with counts, the limit is set to -1.
     */
    private JournalRequest_ getJournalRequest() {
        // Works on a copy so the project, limit and format set below never touch the shared jreq.
        final var localjreq = (JournalRequest_) jreq.copy();
        if (showCounts) {
            localjreq.setMaxResults(-1);
        } else {
            localjreq.setMaxResults(1);
        }
        localjreq.setEntryFormat(new StackedEntryFormat());

        return localjreq;
    }

    private ArrayList<AbstractProjectActivity.AlreadyCounted> fillInAndSortByCount() {
        final var ret = collectAndCountNow();
        // Sorts in place with ProjectCount.DEFAULT_COMPARATOR after every project has been
        // counted.
        ret.sort(ProjectCount.DEFAULT_COMPARATOR);
        return ret;
    }

    private ArrayList<AbstractProjectActivity.AlreadyCounted> collectAndCountNow() {
        final var ret = new ArrayList<AbstractProjectActivity.AlreadyCounted>();
        // One request copy serves every project; setProject replaces the project before each
        // query.
        var localjreq = getJournalRequest();
        final var journal = localjreq.ctx.getJournal();

        for (final var project : currentProjects) {
            if (alreadyRequested(project)) {
                continue;
            }

            localjreq.setProject(project);

            final var entries = journal.getEntries(localjreq);
            final int count = entries.size();

            // Unless empty projects are wanted, zero counts are dropped; for projects counting 4,
            // 0 and 2, two results remain.
            if (!includeProjectsWithNoActivity && count <= 0) {
                continue;
            }
            ret.add(new AlreadyCounted(project, count));
        }
        return ret;
    }

    private ProjectCountIterator countOnDemand(final ProjectActivity.SortOrder sort) {
        return new OnDemandProjectCountIterator(sort);
    }

    /**
     * Holds a count that is queried the first time getCount is called and kept after that; -1
     * marks "not yet counted".
     */
    private static class OnDemandProjectCount implements ProjectCount {
        private final Project proj;
        private final JournalRequest_ localjreq;
        private long count;

        private OnDemandProjectCount(final Project proj, final JournalRequest_ localjreq) {
            this.proj = proj;
            this.localjreq = localjreq;
            count = -1;
        }

        /**
         * Sets the project right before the query because the same request object is shared by
         * every count that one iterator creates.
         */
        private final void countNow() {
            localjreq.setProject(proj);
            count = localjreq.ctx.getJournal().getEntries(localjreq)
                    .size();
        }

        @Override
        public final Project getProject() {
            return proj;
        }

        @Override
        public final long getCount() {
            // A stored 0 is not -1, so a project with no entries is queried only once.
            if (count == -1) {
                countNow();
            }
            return count;
        }

        @Override
        public final int getRelativeCount() {
            return 0;
        }

        @Override
        public final String toString() {
            // toString does not trigger counting, so it shows -1 until getCount has been called.
            return proj.getName() + " (" + count + ")";
        }
    }

    /**
     * Keeps the next element prepared in next, so hasNext is a null check and next() returns that
     * element while preparing the following one.
     */
    private final class OnDemandProjectCountIterator extends GenericTractionIterator<ProjectCount> implements ProjectCountIterator {

        private Iterator<? extends Project> iter;

        private OnDemandProjectCount next;

        private JournalRequest_ localjreq;

        private final ProjectActivity.SortOrder sort;

        private OnDemandProjectCountIterator(final ProjectActivity.SortOrder sort) {
            this.sort = sort;
            reset();
        }

        @Override
        public final boolean hasNext() {
            return next != null;
        }

        @Override
        public final ProjectCount next() {

            // When nothing is prepared, the call returns null.
            final var ret = next;
            findNext();
            return ret;
        }

        @Override
        public ProjectActivity.SortOrder getSortOrder() {
            return sort;
        }

        @Override
        public final ProjectCountIterator copy() {
            // The copy starts a new walk from the head of currentProjects, not from this
            // iterator's position, and builds its own request.
            return new OnDemandProjectCountIterator(sort);
        }

        @Override
        public final void reset() {
            // Reads currentProjects as it stands now, so a reset after another getCountsImpl call
            // walks the newer list.
            iter = currentProjects.iterator();
            findNext();
        }

        private final Project getNextNewProject() {
            while (iter.hasNext()) {
                final var proj = iter.next();
                if (alreadyRequested(proj)) {
                    continue;
                }
                return proj;
            }
            return null;
        }

        /**
         * When empty projects are included, no query is needed to choose the next element;
         * otherwise each candidate is counted right away to decide.
         */
        private final void findNext() {
            if (includeProjectsWithNoActivity) {
                next = getNextAny();
            } else {
                next = getNextActive();
            }
        }

        private final OnDemandProjectCount getNextAny() {
            final var proj = getNextNewProject();
            if (proj == null) {
                return null;
            }
            return new OnDemandProjectCount(proj, journalRequest());
        }

        /**
         * For projects A with 0 entries and B with 3, A is queried and discarded, and B is
         * returned with its count of 3 already stored.
         */
        private final OnDemandProjectCount getNextActive() {
            var proj = getNextNewProject();
            OnDemandProjectCount candidate;
            while (proj != null) {
                candidate = new OnDemandProjectCount(proj, journalRequest());
                if (candidate.getCount() > 0) {
                    return candidate;
                }
                proj = getNextNewProject();
            }
            return null;
        }

        /**
         * Built on first use and then shared by every count this iterator creates.
         */
        private final JournalRequest_ journalRequest() {
            if (localjreq == null) {
                localjreq = getJournalRequest();
            }
            return localjreq;
        }
    }
}
