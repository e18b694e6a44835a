/*
 * Computes per-project activity counts, with subclasses supplying the raw iterators through
 * getCounts_ and getRemainingCounts_. The public entry points pass those iterators through
 * wrapIterator, which can drain them to compute relative magnitudes, then caps them to max and
 * skips offset items. A set of seen project ids, filled by alreadyRequested, lasts as long as the
 * instance, so subclasses can avoid reporting a project twice across calls.
 */
package core.traction.sdk.view;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.CollectionProjectCountIterator;
import com.bralatix.sdk.iter.ProjectCountIterator;
import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import core.traction.sdk.RelativeEntryCount;
import core.traction.sdk.iter.CapProjectCountIterator;
import core.traction.sdk.iter.RelativeLabelUsageIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

import tsi.sdk.JournalRequest_;

public abstract class AbstractProjectActivity implements ProjectActivity {
	/**
	 * Ids recorded by alreadyRequested; the set is never cleared, so it spans every call on this
	 * instance.
	 */
	private final HashSet<Integer> seenProjects;

	protected final JournalRequest_ jreq;
	/**
	 * Upper limit on returned counts; zero or less turns the cap off in wrapIterator.
	 */
	private final int max;
	/**
	 * Number of leading counts to skip; zero or less skips none.
	 */
	private final int offset;
	
	protected AbstractProjectActivity(final JournalRequest_ jreq, final int max, final int offset) {
		seenProjects = new HashSet<Integer>();
		
		this.jreq = jreq;
		this.max = max;
		this.offset = offset;
	}
	
	/**
	 * Returns false and records the id the first time a project id appears, and true on each later
	 * call with that id, even for a different Project object.
	 */
	protected final boolean alreadyRequested(final Project proj) {
		final int id = proj.getId();
		if (seenProjects.contains(id))
			return true;
		
		seenProjects.add(id);
		return false;
	}
	
	@Override
	public ProjectCount getCount(final Project project, final boolean showCount) {
		Objects.requireNonNull(project, "Project");
		
		// Bypasses wrapIterator, so max and offset do not apply here, and asks the subclass to
		// include projects without activity.
		return getCounts_(new Project[] { project }, SortOrder.NONE, showCount, true).next();
	}

	@Override
	public ProjectCountIterator getCounts(final Project[] projects, final SortOrder sort, final boolean showCounts, final boolean includeProjectsWithNoActivity) {
		return wrapIterator(getCounts_(projects, sort, showCounts, includeProjectsWithNoActivity), false);
	}

	@Override
	public ProjectCountIterator getRemainingCounts(final SortOrder sort, final boolean showCounts,
			final boolean includeProjectsWithNoActivity) {
		return getRemainingCounts(sort, showCounts, includeProjectsWithNoActivity, false);
	}

	
	@Override
	public ProjectCountIterator getRemainingCounts(final SortOrder sort, final boolean showCounts,
			final boolean includeProjectsWithNoActivity, final boolean collectRelativeMagnitudes) {
		return wrapIterator(getRemainingCounts_(sort, showCounts, includeProjectsWithNoActivity), collectRelativeMagnitudes);
	}
	
	protected abstract ProjectCountIterator getCounts_(final Project[] projects, final SortOrder sort, final boolean showCounts, final boolean includeProjectsWithNoActivity);
	
	protected abstract ProjectCountIterator getRemainingCounts_(final SortOrder sort, final boolean showCounts,
			final boolean includeProjectsWithNoActivity);
	
	private final ProjectCountIterator wrapIterator(ProjectCountIterator ret, final boolean collectRelativeMagnitudes) {
		if (collectRelativeMagnitudes) {
        	// Drains the whole source iterator first so the maximum is known before scaling; for
        	// counts 5, 20 and 10 the maximum is 20, and it goes with the list to
        	// scaleEntryCounts.
        	final ArrayList<AlreadyCounted> countList = new ArrayList<>();
        	int maximumCount = 0;
        	while (ret.hasNext()) {
        		final AlreadyCounted wrapped = new AlreadyCounted(ret.next());
        		countList.add(wrapped);
        		final int count = wrapped.getEntryCount();
        		if (count > maximumCount)
        			maximumCount = count;
        	}
        	
        	RelativeLabelUsageIterator.scaleEntryCounts(countList, maximumCount);
        	
        	// The drained values are served again from a collection iterator that keeps the source
        	// iterator's sort order.
        	ret = new CollectionProjectCountIterator(countList, ret.getSortOrder());
        }
        
        if (max > 0)
        	ret = new CapProjectCountIterator(ret, max, jreq);
        
        // The skip runs on the already capped iterator, and Iterators.advance stops early if fewer
        // than offset items remain.
        if (offset > 0)
        	Iterators.advance(ret, offset);
        
        return ret;
	}
	
	/**
	 * Holds a count fixed at construction; the relative count stays 0 until setRelativeEntryCount
	 * assigns it.
	 */
	public static class AlreadyCounted implements ProjectCount, RelativeEntryCount {
		private final Project proj;
		private final long count;
		private int relativeCount;

		public AlreadyCounted(final ProjectCount fromCount) {
			this(fromCount.getProject(), fromCount.getCount());
		}
		
		public AlreadyCounted(final Project proj, final long count) {
			this.proj = proj;
			this.count = count;
		}
		
		@Override
		public final Project getProject() {
			return proj;
		}
		
		@Override
		public final long getCount() {
			return count;
		}
	
		@Override
		public final int getRelativeCount() {
			return relativeCount;
		}
		
		@Override
		public final int getEntryCount() {
			// Narrows the long count to int for the RelativeEntryCount contract.
			return (int)getCount();
		}
	
		@Override
		public final int getRelativeEntryCount() {
			return getRelativeCount();
		}
	
		@Override
		public final void setRelativeEntryCount(final int relativeEntryCount) {
			this.relativeCount = relativeEntryCount;
		}
		
		@Override
		public final String toString() {
			return proj.getName() + " (" + count + ")";
		}
	}
}
