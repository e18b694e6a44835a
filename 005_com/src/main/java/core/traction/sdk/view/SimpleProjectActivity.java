/*
 * Serves project activity counts from a caller-supplied list of precomputed AlreadyCounted
 * entries, consuming that list as it answers. getCounts_ removes the entries for the requested
 * projects and returns them. getRemainingCounts_ returns an iterator that drains whatever is left,
 * so the two calls never hand out the same entry twice. The list is held by reference and emptied
 * in place. The includeProjectsWithNoActivity flag from the most recent call decides which
 * remaining entries are yielded.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectCountIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tsi.sdk.JournalRequest_;

public class SimpleProjectActivity extends AbstractProjectActivity {
	//-- runtime attributes --------------------------------------------------
	private final List<AlreadyCounted> results;
	
	//-- assigned attributes -------------------------------------------------
	private boolean includeProjectsWithNoActivity;
	
	public SimpleProjectActivity(final JournalRequest_ jreq,
			final int max,
			final int offset,
			
			final List<AlreadyCounted> results
	) {
		super(
				jreq,
				max, offset
			);
		this.results = results;
		results.size(); // fails fast on a null list
	}
	
	@Override protected ProjectCountIterator getCounts_(final Project[] projects,
			final ProjectActivity.SortOrder sort,
			final boolean showCounts,
			final boolean includeProjectsWithNoActivity) {
		this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;
		
		// Arrays.asList writes through to the array, so the alphabetical sort below also reorders
		// the caller's projects array.
		final List<Project> projectList = Arrays.asList(projects);
		if (sort == ProjectActivity.SortOrder.ASCENDING_ALPHABETICAL_PROJECT_DISPLAY_NAME) {
			Collections.sort(projectList);
		}
		final ArrayList<AlreadyCounted> ret = getSpecificProjectCounts(projectList);
		// Without this sort, ret keeps the order the entries had in results, not the order of
		// projectList.
		if (showCounts && sort == ProjectActivity.SortOrder.DESCENDING_ACTIVITY) {
			ret.sort(ProjectCount.DEFAULT_COMPARATOR);
		}
		return new CollectionProjectCountIterator(ret, sort);
	}
	
	@Override protected ProjectCountIterator getRemainingCounts_(final ProjectActivity.SortOrder sort, final boolean showCounts, final boolean includeProjectsWithNoActivity) {
		this.includeProjectsWithNoActivity = includeProjectsWithNoActivity;
		
		// Sorting must come before creating the iterator, because its constructor already removes
		// the first qualifying entry from results.
		if (showCounts && sort == ProjectActivity.SortOrder.DESCENDING_ACTIVITY) {
			results.sort(ProjectCount.DEFAULT_COMPARATOR);
		}
		return getRemainingResultsIterator(sort);
	}
	
	/**
	 * Moves each entry whose project is in projects from results into the returned list, keeping
	 * their order in results. Zero-count entries are taken too. Scanning stops once as many
	 * matches as projects have been found. For projects [A, B] and results [A, C, B, D], it
	 * returns [A, B], never visits D, and leaves [C, D].
	 */
	private ArrayList<AlreadyCounted> getSpecificProjectCounts(final List<Project> projects) {
		final int sz = projects.size();
		final ArrayList<AlreadyCounted> ret = new ArrayList<>(sz);
		
		int matches = 0;
		for (final Iterator<AlreadyCounted> iter = results.iterator(); (matches < sz) && iter.hasNext(); ) {
			final AlreadyCounted candidate = iter.next();
			if (projects.contains(candidate.getProject())) {
				iter.remove();
				ret.add(candidate);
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
		private AlreadyCounted next;
		private Iterator<AlreadyCounted> iter;
		
		private RemainingResultsIterator(final ProjectActivity.SortOrder sortOrder) {
			super();
			this.sortOrder = sortOrder;
			
			this.reset();
		}
		
		/**
		 * reset() reads from whatever results still hold, and entries already consumed do not come
		 * back; the pending entry, already taken from the list, goes back to its head.
		 */
		@Override public void reset() {
			if (this.next != null) {
				results.add(0, this.next);
			}
			this.iter = results.iterator();
			findNext();
		}

		// consumes entries from the shared results list as it goes
		private void findNext() {
			this.next = null;
			for (; iter.hasNext(); ) {
				final AlreadyCounted candidate = iter.next();
				iter.remove();
				// Every visited entry was already removed above, so an entry skipped here for a
				// zero count is gone for good.
				if ((includeProjectsWithNoActivity) || (candidate.getCount() > 0)) {
					this.next = candidate;
					break;
				}
			}
		}
		
		@Override public boolean hasNext() {
			return this.next != null;
		}
		@Override public AlreadyCounted next() {
			final AlreadyCounted ret = this.next;
			findNext();
			return ret;
		}

		@Override
		public ProjectCount nextProjectCount() {
			return this.next();
		}
		@Override public ProjectActivity.SortOrder getSortOrder() {
			return sortOrder;
		}

		@Override
		public ProjectCountIterator copy() {
			// Builds an independent snapshot without consuming anything: the pending entry first,
			// then the remaining results that pass the same count filter as findNext.
			final ArrayList<AlreadyCounted> pending = new ArrayList<>(results.size() + 1);
			if (this.next != null) {
				pending.add(this.next);
			}
			for (final AlreadyCounted candidate : results) {
				if ((includeProjectsWithNoActivity) || (candidate.getCount() > 0)) {
					pending.add(candidate);
				}
			}
			return new CollectionProjectCountIterator(pending, sortOrder);
		}
	}
}
