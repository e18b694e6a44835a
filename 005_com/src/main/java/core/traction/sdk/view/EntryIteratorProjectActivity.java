/*
 * Counts each project's journal entries by running one entry query per project, either all at once
 * or lazily while iterating. getCounts_ stores its flags and project array in fields that the
 * inner iterator reads later, then either counts and sorts every project up front or returns an
 * on-demand iterator. Both paths go through alreadyRequested, so a project is handed out at most
 * once per instance, and getRemainingCounts_ over all readable projects yields only the ones not
 * yet returned.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.Journal;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectCountIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;
import com.bralatix.sdk.view.StackedEntryFormat;

import java.util.ArrayList;
import java.util.Arrays;

import tsi.sdk.JournalRequest_;

public class EntryIteratorProjectActivity extends AbstractProjectActivity {
	/**
	 * Set by each getCounts_ call and read later by on-demand iterators, so a newer call changes
	 * what an older iterator still in use sees.
	 */
	private boolean showCounts;
	private boolean includeProjectsWithNoActivity;
	private Project[] currentProjects;
		
	public EntryIteratorProjectActivity(final JournalRequest_ jreq, final int max, final int offset) {
		super(jreq, max, offset);
	}

	@Override
	protected ProjectCountIterator getCounts_(final Project[] projects, final SortOrder sort, final boolean showCounts,
            final boolean includeProjectsWithNoActivity) {
		this.showCounts = showCounts;
		this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;
		currentProjects = projects;

        if (sort == SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME)
            Arrays.sort(currentProjects);

        // Only a descending-activity sort with counts shown counts everything now; every other
        // combination counts lazily in array order.
        if (showCounts && sort == SortOrder.DESCENDING_ACTIVITY)
        	return new CollectionProjectCountIterator(fillInAndSortByCount(), SortOrder.DESCENDING_ACTIVITY);
        else
        	return countOnDemand(sort);
    }
	
	@Override
	protected ProjectCountIterator getRemainingCounts_(final SortOrder sort, final boolean showCounts,
			final boolean includeProjectsWithNoActivity) {
		// Passes every readable project; those already requested are skipped further on.
		return getCounts_(jreq.ctx.getProjects().getRead(), sort, showCounts, includeProjectsWithNoActivity);
	}

	private JournalRequest_ getJournalRequest() {
		// Works on a copy so the shared jreq keeps its settings; max results is -1 when counts are
		// shown and 1 otherwise.
		final JournalRequest_ localjreq = (JournalRequest_) jreq.copy();
    	if (showCounts)
            localjreq.setMaxResults(-1);
    	else
            localjreq.setMaxResults(1);
    	localjreq.setEntryFormat(new StackedEntryFormat());
    	return localjreq;
	}
	
	private ArrayList<AlreadyCounted> fillInAndSortByCount() {
		final ArrayList<AlreadyCounted> ret = collectAndCountNow();
		ret.sort(ProjectCount.DEFAULT_COMPARATOR);
		return ret;
	}
	
	private ArrayList<AlreadyCounted> collectAndCountNow() {
		final ArrayList<AlreadyCounted> ret = new ArrayList<>();
		final JournalRequest_ localjreq = getJournalRequest();
		final Journal journal = localjreq.ctx.getJournal();
		
		for (final Project project : currentProjects) {
			// A project is marked as requested before its count is known, so one left out for
			// having no entries is still skipped later.
			if (alreadyRequested(project))
				continue;
			
        	localjreq.setProject(project);
        	final EntryIterator entries = journal.getEntries(localjreq);
        	final int count = entries.size();
			if (includeProjectsWithNoActivity || (count > 0)) {
        		ret.add(new AlreadyCounted(project, count));
			}
		}
		
		return ret;
	}
	
	private ProjectCountIterator countOnDemand(final SortOrder sort) {
		return new OnDemandProjectCountIterator(sort);
	}
	
	private static class OnDemandProjectCount implements ProjectCount {
		private final Project proj;
		private final JournalRequest_ localjreq;
		/**
		 * -1 means not yet counted; the first getCount runs the query, and toString shows -1 until
		 * then.
		 */
		private long count;
		
		private OnDemandProjectCount(final Project proj, final JournalRequest_ localjreq) {
			this.proj = proj;
			this.localjreq = localjreq;
			
			count = -1;
		}
		
		private final void countNow() {
			// The request is shared with the iterator's other counts, so the project is set right
			// before each query.
			localjreq.setProject(proj);
        	count = localjreq.ctx.getJournal().getEntries(localjreq).size();
		}
		
		@Override
		public final Project getProject() {
			return proj;
		}
		
		@Override
		public final long getCount() {
			if (count == -1)
				countNow();
			
			return count;
		}

		@Override
		public final int getRelativeCount() {
			return 0;
		}
		
		@Override
		public final String toString() {
			return proj.getName() + " (" + count + ")";
		}
	}
	
	/**
	 * Works by look-ahead: next already holds the upcoming count, so hasNext is a null check, and
	 * next() returns it and then finds the one after, returning null once exhausted instead of
	 * throwing.
	 */
	private final class OnDemandProjectCountIterator extends GenericTractionIterator<ProjectCount> implements ProjectCountIterator {
		private int index;
		private OnDemandProjectCount next;
		private JournalRequest_ localjreq;
		private final SortOrder sort;
		
		private OnDemandProjectCountIterator(final SortOrder sort) {
			this.sort = sort;
			
			reset();
		}

		@Override
		public final boolean hasNext() {
			return next != null;
		}

		@Override
		public final ProjectCount next() {
			final ProjectCount ret = next;
			findNext();
			return ret;
		}

		@Override
		public final ProjectCount nextProjectCount() {
			return next();
		}

		@Override
		public SortOrder getSortOrder() {
			return sort;
		}

		@Override
		public final ProjectCountIterator copy() {
			return new OnDemandProjectCountIterator(sort);
		}

		@Override
		public final void reset() {
			// Restarts at index 0, which copy also does through its constructor, but projects
			// already in the seen set are still skipped, so nothing is handed out again.
			index = 0;
			findNext();
		}
		
		private final Project getNextNewProject() {
			while (index < currentProjects.length) {
        		final Project proj = currentProjects[index++];
				if (alreadyRequested(proj))
					continue;
				
				return proj;
			}
			
			return null;
		}
		
		private final void findNext() {
			if (includeProjectsWithNoActivity)
				next = getNextAny();
			else
				next = getNextActive();
		}
		
		private final OnDemandProjectCount getNextAny() {
			final Project proj = getNextNewProject();
			if (proj == null)
				return null;
			return new OnDemandProjectCount(proj, journalRequest());
		}

		private final OnDemandProjectCount getNextActive() {
			for (Project proj = getNextNewProject(); proj != null; proj = getNextNewProject()) {
				final OnDemandProjectCount candidate = new OnDemandProjectCount(proj, journalRequest());
				// Filtering by activity runs each candidate's query during look-ahead, so when
				// no-activity projects are excluded every count is known before it is returned.
				if (candidate.getCount() > 0)
					return candidate;
			}
			
			return null;
		}

		private final JournalRequest_ journalRequest() {
			// Created on first use and shared by every count this iterator produces.
			if (localjreq == null)
				localjreq = getJournalRequest();
			return localjreq;
		}
	}
}
