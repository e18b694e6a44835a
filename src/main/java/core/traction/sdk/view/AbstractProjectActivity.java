/*
 * Base class for project activity views that report per-project counts. Subclasses produce the raw
 * count iterators in getCountsImpl and getRemainingCounts_. getCounts and getRemainingCounts pass
 * those iterators through wrapIterator, which can scale the counts relative to the largest, cap
 * them at max and skip offset entries. Subclasses can also call alreadyRequested, which uses a set
 * of project ids shared across calls on the same instance to tell whether a project was seen
 * before.
 */
package core.traction.sdk.view;

import com.google.common.collect.ImmutableSet;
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
import java.util.Set;

import tsi.sdk.JournalRequest_;

public abstract class AbstractProjectActivity implements ProjectActivity
{
	/*
	 * Ids of the projects that have already been requested.
	 */
	private final HashSet<Integer> seenProjects = new HashSet<>();
	
	/**
	 * Returns false the first time an id is seen and records it, then true afterwards. For
	 * example, two calls for project 7 return false, then true.
	 */
	protected final boolean alreadyRequested(Project proj)
	{
		final int id = proj.getId();
		if(seenProjects.contains(id))
			return true;
		else
			seenProjects.add(id);
		return false;
	}
	
	/**
	 * A max or offset of zero or less turns off the cap or the skip in wrapIterator.
	 */
	protected AbstractProjectActivity(JournalRequest_ jreq, int max, int offset)
	{
		this.jreq = jreq;
		this.max = max;
		this.offset = offset;
	}

	protected final JournalRequest_ jreq;
	private final int max;
	private final int offset;
	
	@Override
	public ProjectCount getCount(Project project, boolean showCount)
	{
		Objects.requireNonNull(project, "Project");
		// A single project bypasses wrapIterator, so max, offset and scaling are not applied. It
		// is requested even if it has no activity.
		return getCountsImpl(ImmutableSet.of(project), SortOrder.NONE, showCount, true).next();
	}
	
	@Override
	public ProjectCountIterator getCounts(Set<? extends Project> projects, SortOrder sort, boolean showCounts, boolean includeProjectsWithNoActivity)
	{
		return wrapIterator(getCountsImpl(projects, sort, showCounts, includeProjectsWithNoActivity), false);
	}
	
	protected abstract ProjectCountIterator getCountsImpl(Set<? extends Project> projects, SortOrder sort, boolean showCounts, boolean includeProjectsWithNoActivity);
	
	@Override
	public ProjectCountIterator getRemainingCounts(SortOrder sort, boolean showCounts, boolean includeProjectsWithNoActivity)
	{
		// Relative magnitudes are not collected by this overload.
		return getRemainingCounts(sort, showCounts, includeProjectsWithNoActivity, false);
	}
	
	@Override
	public ProjectCountIterator getRemainingCounts(SortOrder sort, boolean showCounts, boolean includeProjectsWithNoActivity, boolean collectRelativeMagnitudes)
	{
		return wrapIterator(getRemainingCounts_(sort, showCounts, includeProjectsWithNoActivity), collectRelativeMagnitudes);
	}
	
	protected abstract ProjectCountIterator getRemainingCounts_(SortOrder sort, boolean showCounts, boolean includeProjectsWithNoActivity);

	/**
	 * Order of steps: scaling first drains the whole source, then the cap wraps the result, then
	 * offset entries are skipped from the capped iterator.
	 */
	private final ProjectCountIterator wrapIterator(ProjectCountIterator ret, boolean collectRelativeMagnitudes)
	{
		/*
		 * If we need to scale everything, queue the results and populate our
		 * counts as we loop.
		 */
		if(collectRelativeMagnitudes)
		{
			// All entries are buffered so the largest count is known before any of them is scaled.
			final ArrayList<AlreadyCounted> countList = new ArrayList<>();
			int maximumCount = 0;

			while(ret.hasNext())
			{
				final AlreadyCounted wrapped = new AlreadyCounted(ret.next());
				countList.add(wrapped);
				int count = wrapped.getEntryCount();
				// For counts 4, 10 and 2, maximumCount ends at 10, which is the value passed to
				// scaleEntryCounts.
				if(count > maximumCount) maximumCount = count;
			}
			
			// Scale each count relative to the largest one.
			RelativeLabelUsageIterator.scaleEntryCounts(countList, maximumCount);
			
			// Reassign, overwriting the return value we already obtained.
			ret = new CollectionProjectCountIterator(countList, ret.getSortOrder());
		}
		if(max > 0)
			ret = new CapProjectCountIterator(ret, max, jreq);
		if(offset > 0)
			// Skip the first entries up to the offset.
			Iterators.advance(ret, offset);
		return ret;
	}
	
	/**
	 * Holds a fixed project and count taken from another ProjectCount, plus a relative count that
	 * scaling sets afterwards.
	 */
	public static class AlreadyCounted implements ProjectCount, RelativeEntryCount
	{
		private final Project proj;
		private final long count;
		
		public AlreadyCounted(ProjectCount fromCount)
		{
			this(fromCount.getProject(), fromCount.getCount());
		}
		
		public AlreadyCounted(Project proj, long count)
		{
			this.proj = proj;
			this.count = count;
		}

		@Override
		public final Project getProject()
		{
			return proj;
		}

		@Override
		public final long getCount()
		{
			return count;
		}

		@Override
		public final int getRelativeCount()
		{
			return relativeCount;
		}

		/**
		 * Stays 0 until setRelativeEntryCount is called.
		 */
		private int relativeCount;

		@Override
		public final int getEntryCount()
		{
			// The long count is cast to int for the RelativeEntryCount interface.
			return (int)getCount();
		}

		@Override
		public final int getRelativeEntryCount()
		{
			return getRelativeCount();
		}

		@Override
		public final void setRelativeEntryCount(int relativeEntryCount)
		{
			this.relativeCount = relativeEntryCount;
		}
		
		@Override
		public final String toString()
		{
			// Prints as the name followed by the count, for example "Docs (12)".
			return proj.getName() + " (" + count + ')';
		}
	}
}
