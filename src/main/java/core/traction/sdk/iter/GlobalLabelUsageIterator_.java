/*
 * Builds a fixed list of label usage records across several projects and iterates over it.
 * getInstance collects the visible label names of a named label group in each project and groups
 * names whose normalized strings match. It then asks the journal for one usage count per group and
 * turns the counts into SimpleGlobalLabelUsage objects, filtered, optionally scaled and sorted
 * according to the query options. Each record carries a journal request adjusted for listing
 * entries. After construction the iterator only walks the list by index.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.view.EntryFormat;

import core.traction.sdk.AbstractJournalImpl;
import core.traction.sdk.SimpleGlobalLabelUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import tsi.sdk.JournalRequest_;

/**
 * A fixed-size {@link GlobalLabelUsageIterator} implementation that gets its
 * data up-front (from merged label names and a merged usage count).
 * 
 *
 */
@SuppressWarnings("serial")
public class GlobalLabelUsageIterator_ implements GlobalLabelUsageIterator {

	/**
	 * Sort by activity with lowest activity first.
	 */
	public static final Comparator<GlobalLabelUsage> ORDER_BY_ACTIVITY =
			Comparator.comparing(GlobalLabelUsage::getEntryCount);
	
	/**
	 * Compares normalized label names while ignoring case; createUsageList uses it whenever
	 * SORT_BY_ACTIVITY is absent.
	 */
	public static final Comparator<GlobalLabelUsage> ORDER_BY_NAME =
			Comparator.comparing(GlobalLabelUsage::getNormalizedLabelName, String.CASE_INSENSITIVE_ORDER);
	
	/**
	 * Holds every LabelName that shares one normalized string and turns the group into a single
	 * usage record with one count.
	 */
	private static final class MergedLabelNames {
		
		public final String normalizedName;
		public final ArrayList<LabelName> names;

		private MergedLabelNames(String normalizedName) {
			this.normalizedName = normalizedName;
			this.names = new ArrayList<LabelName>();
		}
		
		public void add(LabelName ln) {
			this.names.add(ln);
		}
		
		public SimpleGlobalLabelUsage getUsage(int count, final JournalRequest_ jreqForEntryIterator) {
			return new SimpleGlobalLabelUsage(this.normalizedName, this.names, count, jreqForEntryIterator);
		}
	}
	
	/**
	 * Takes the label's rapid selector format for its own project, drops the first character,
	 * strips double quotes and spaces, and lowercases the rest. For example, remainders "Big Cat"
	 * and bigcat both become bigcat and so merge into one group.
	 */
	public static final String getNormalizedLabelNameString(LabelName ln) {
		return ln.getRapidSelectorFormat(ln.getProject()).substring(1).replace("\"", "").replace(" ", "").toLowerCase();
	}
	
	/**
	 * Get a {@link GlobalLabelUsageIterator_} instance.
	 * 
	 * @param journal Journal to query use counts for
	 * @param jreq JournalRequest used to query the merged usage counts; a copy of
	 *   it from {@link #getJournalRequestForEntryIterator(JournalRequest_)} is used
	 *   for the lazy entry iterators
	 * @param projects projects to find label names for and to use when getting
	 *   merged usage counts
	 * @param labelGroupName label group name to use when finding label names
	 * @param options {@link UsageQueryOption}s, determining what kind of data
	 *   should be returned
	 * @return a {@link GlobalLabelUsageIterator} for the given parameters
	 */
	public static final GlobalLabelUsageIterator_ getInstance(final AbstractJournalImpl<?> journal,
			JournalRequest_ jreq,
			Collection<? extends Project> projects, String labelGroupName, Set<UsageQueryOption> options) {
		// getLabelNameCollections keeps the order of mergedNames, and createUsageList pairs
		// counts[i] with mergedNames.get(i). So the counts from getMergedLabelUsage must line up
		// index for index with the collections passed in.
		final ArrayList<MergedLabelNames> mergedNames = getMergedLabelNames(jreq.ctx, projects, labelGroupName,getActiveStatusFilter(options));
		return new GlobalLabelUsageIterator_(createUsageList(mergedNames,
				journal.getMergedLabelUsage(jreq, getLabelNameCollections(mergedNames)),options,
				getJournalRequestForEntryIterator(jreq)));
	}
	
	/**
	 * The setters act on the request returned by jreq.copy(), not on jreq. The copy has search
	 * turned off, no project restriction, newest-first order and a fresh EntryFormat, and every
	 * usage record from one getInstance call shares it.
	 */
	public static final JournalRequest_ getJournalRequestForEntryIterator(final JournalRequest_ jreq) {
		final JournalRequest_ jreqForEntryIterator = (JournalRequest_) jreq.copy();
		jreqForEntryIterator.setSearchActive(false);
		jreqForEntryIterator.setProjects(null);
		jreqForEntryIterator.setSortOrder(CJournalRequest.SORT_NEWEST_FIRST);
		jreqForEntryIterator.setEntryFormat(new EntryFormat());
		return jreqForEntryIterator;
	}
	
	private static final ArrayList<MergedLabelNames> getMergedLabelNames(Context ctx,
			Collection<? extends Project> projects, String labelGroupName, ActiveStatusFilter statusFilter) {
		HashMap<String,MergedLabelNames> normalName2mergedNames = new HashMap<String,MergedLabelNames>();
		// Puts each label name into the group for its normalized string, creating the group on
		// first use.
		Consumer<LabelName> add = labelName -> getMergedLabelNames(getNormalizedLabelNameString(labelName), normalName2mergedNames).add(labelName);
		// Drops invalid projects and those whose labels the security manager refuses. Removes
		// duplicate projects so their labels are not added twice, and skips projects lacking the
		// named group. The status filter then picks which labels of each group are streamed.
		projects.stream()
				.filter(Project::isValid)
				.filter(ctx.getSecurityManager()::checkSeeLabelsQ)
				.distinct()
				.map(project -> project.getLabelGroup(ctx, labelGroupName))
				.filter(Objects::nonNull)
				.map(LabelGroup::getLabels)
				.map(labelNames -> labelNames.get(statusFilter))
				.flatMap(TractionIterator::stream)
				.forEach(add);
		// HashMap values come back in no defined order. This order is the one the counts are
		// indexed against; the display order is set later by sorting.
		return new ArrayList<MergedLabelNames>(normalName2mergedNames.values());
	}

	private static final MergedLabelNames getMergedLabelNames(String normalLnString,
			HashMap<String, MergedLabelNames> normalName2mergedNames) {
		return normalName2mergedNames.computeIfAbsent(normalLnString,MergedLabelNames::new);
	}

	private static final List<Collection<LabelName>> getLabelNameCollections(ArrayList<MergedLabelNames> mergedNames) {
		ArrayList<Collection<LabelName>> ret = new ArrayList<Collection<LabelName>>(mergedNames.size());
		for (MergedLabelNames mln : mergedNames) {
			ret.add(mln.names);
		}
		return ret;
	}
	
	private static final ArrayList<SimpleGlobalLabelUsage> createUsageList(List<MergedLabelNames> mergedNames, int[] counts, Set<UsageQueryOption> options, JournalRequest_ jreqForEntryIterator) {
		ArrayList<SimpleGlobalLabelUsage> list = new ArrayList<SimpleGlobalLabelUsage>();
		
		final boolean collectRelativeMagnitudes = options.contains(UsageQueryOption.COLLECT_RELATIVE_MAGNITUDE);
		final boolean sortByActivity = options.contains(UsageQueryOption.SORT_BY_ACTIVITY);
		final boolean includeZeros = options.contains(UsageQueryOption.INCLUDE_ZERO_ACTIVITY);
		
		int max = 0; // keep track of the highest number of hits, is going to be used to calculate relative magnitude
		
		// Worked example: counts {0, 3, 5} without INCLUDE_ZERO_ACTIVITY keep only the second and
		// third groups, leaving max at 5. With that option all three are kept. If no count is
		// positive, max stays 0.
		for (int i = 0; i < counts.length; i++) {
			if (counts[i]!=0 || includeZeros) {
				if (counts[i]>max) {
					max = counts[i];
				}
				list.add(mergedNames.get(i).getUsage(counts[i],jreqForEntryIterator));
			}
		}
		
		// Scaling uses the largest count among the kept entries and runs before sorting.
		if (collectRelativeMagnitudes) {
			RelativeLabelUsageIterator.scaleEntryCounts(list, max);
		}
		
		// Activity order is ascending, lowest count first; otherwise names sort
		// case-insensitively.
		if (sortByActivity) {
			list.sort(ORDER_BY_ACTIVITY);
		}
		else {
			list.sort(ORDER_BY_NAME);
		}
		
		return list;
	}

	/**
	 * With INCLUDE_INACTIVE_LABELS both active and inactive labels are collected; without it only
	 * active ones are.
	 */
	private static final ActiveStatusFilter getActiveStatusFilter(final Set<UsageQueryOption> options) {
		if (options.contains(UsageQueryOption.INCLUDE_INACTIVE_LABELS)) {
			return ActiveStatusFilter.EITHER;
		}
		else {
			return ActiveStatusFilter.ACTIVE;
		}
	}
	
	private final ArrayList<SimpleGlobalLabelUsage> list;
	private final int count;
	
	/**
	 * Position of the next element to return; reset sets it back to 0.
	 */
	private int index;
	
	private GlobalLabelUsageIterator_(ArrayList<SimpleGlobalLabelUsage> list) {
		this.list = list;
		this.count = list.size();
		this.index = 0;
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	@Override public boolean hasNext() {
		return this.index< this.count;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	@Override public GlobalLabelUsage next()
	{
		return nextGlobalLabelUsage();
	}

	/**
	 * @see com.bralatix.sdk.iter.GlobalLabelUsageIterator#nextGlobalLabelUsage()
	 */
	@Override public GlobalLabelUsage nextGlobalLabelUsage()
	{
		// Reads, then advances the index. Callers must check hasNext first, since past the end
		// ArrayList.get throws IndexOutOfBoundsException.
		return this.list.get(this.index++);
	}

	/**
	 * @see com.bralatix.sdk.iter.TractionIterator#copy()
	 */
	@Override public GlobalLabelUsageIterator copy()
	{
		// The copy shares the same list instance rather than a duplicate and starts at index 0, so
		// only its position is independent.
		return new GlobalLabelUsageIterator_(this.list);
	}

	/**
	 * @see com.bralatix.sdk.iter.TractionIterator#size()
	 */
	@Override public int size()
	{
		return this.count;
	}

	/**
	 * @see java.util.Iterator#remove()
	 */
	@Override public void remove()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see com.bralatix.sdk.iter.TractionIterator#reset()
	 */
	@Override public void reset()
	{
		this.index = 0;
	}
}
