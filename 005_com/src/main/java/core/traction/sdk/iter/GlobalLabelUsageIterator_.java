/*
 * Builds a sorted list of label usage counts for one named label group across several projects,
 * then iterates over that list. getInitializedIterator collects the group's labels from each
 * project whose labels the user may see, merges labels with equal normalized names into one group,
 * asks the journal for one usage count per group, and turns the counts into usage objects. Bits of
 * usageFlags choose whether inactive labels and zero counts are kept, whether counts are scaled
 * against the largest one, and whether to sort by activity or by name. The iterator itself just
 * walks the finished list by index.
 */
package core.traction.sdk.iter;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.view.EntryFormat;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.SimpleGlobalLabelUsage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import tsi.sdk.JournalRequest_;

public class GlobalLabelUsageIterator_ implements GlobalLabelUsageIterator {
	/**
	 * Holds every label name sharing one normalized name, possibly from different projects; its
	 * list is handed to the journal as one collection, so those labels are counted together.
	 */
	private static final class MergedLabelNames {
		public final String normalizedName;
		public final ArrayList<LabelName> names;
		
		private MergedLabelNames(String normalizedName) {
			this.normalizedName = normalizedName;
			names = new ArrayList<>();
		}
		
		public void add(LabelName ln) {
			names.add(ln);
		}

		public SimpleGlobalLabelUsage getUsage(int count, JournalRequest_ jreqForEntryIterator) {
			return new SimpleGlobalLabelUsage(normalizedName,names,count,jreqForEntryIterator);
		}
	}

	/**
	 * The rapid selector format loses its first character, then every double quote and space is
	 * removed, so labels that differ only in those characters merge into one group.
	 */
	public static final String getNormalizedLabelNameString(LabelName ln) {
		// the rapid selector format without its first character, quotes and spaces
		return ln.getRapidSelectorFormat(ln.getProject()).substring(1).replace("\"","").replace(" ","");
	}
	
	public static final GlobalLabelUsageIterator_ getInitializedIterator(AbstractJournal<?> journal, JournalRequest_ jreq, Project[] projects, String labelGroupName, int usageFlags) {
		// flag 8: include inactive labels
		ArrayList<MergedLabelNames> mergedNames = getMergedLabelNames(projects, labelGroupName, jreq.ctx, (usageFlags & 8) != 0);
		// The counts array from getMergedLabelUsage is matched to mergedNames by index in
		// createUsageList, so it must hold one count per collection, in the order
		// getLabelNameCollections built them.
		return new GlobalLabelUsageIterator_(createUsageList(mergedNames,journal.getMergedLabelUsage(jreq,getLabelNameCollections(mergedNames)),usageFlags,getJournalRequestForEntryIterator(jreq)));
	}

	public final static JournalRequest_ getJournalRequestForEntryIterator(JournalRequest_ jreq) {
		// Works on a copy so the caller's request keeps its own search, project, sort order and
		// format settings; the altered copy is passed to every usage object.
		JournalRequest_ jreqForEntryIterator = (JournalRequest_) jreq.copy();
		// don't search
		jreqForEntryIterator.setSearchActive(false);
		// remove projects
		jreqForEntryIterator.setProjects(null);
		jreqForEntryIterator.setSortOrder(2);
		// plain entry format
		jreqForEntryIterator.setEntryFormat(new EntryFormat());
		return jreqForEntryIterator;
	}

	private final static ArrayList<MergedLabelNames> getMergedLabelNames(Project[] projects, String labelGroupName, Context ctx, boolean includeInactive) {
		// collects the label names of the named label group in every project whose labels are visible, grouped by normalized name
		HashMap<String,MergedLabelNames> normalName2mergedNames = new HashMap<>();
		for (Project p:projects) {
			if (ctx.getSecurityManager().checkSeeLabelsQ(p)) {
				LabelGroup forGroup = null;
				// If a project has several groups with the requested name, the last one met wins,
				// because the loop does not stop at the first match.
				for (LabelGroup g:p.getLabelGroups(ctx)) {
					if (g.getName().equals(labelGroupName))
						forGroup = g;
				}
				if (forGroup != null) {
					// getAll: get inactive labels also
					LabelNameIterator namesInGroup = includeInactive ? forGroup.getLabels().getAll() : forGroup.getLabels().getActive();
					while (namesInGroup.hasNext()) {
						LabelName ln = namesInGroup.next();
						// add this label name under its 'normalized' name
						MergedLabelNames mergedNames = getMergedLabelNames(getNormalizedLabelNameString(ln), normalName2mergedNames);
						mergedNames.add(ln);
					}
				}
			}
		}

		// The order here follows HashMap iteration and so is unspecified; the final list is sorted
		// in createUsageList.
		ArrayList<MergedLabelNames> ret = new ArrayList<>(normalName2mergedNames.values());
		return ret;
	}
	
	private final static MergedLabelNames getMergedLabelNames(String normalLnString, HashMap<String, MergedLabelNames> normalName2mergedNames) {
		// helper method
		return normalName2mergedNames.computeIfAbsent(normalLnString, MergedLabelNames::new);
	}

	private final static List<Collection<LabelName>> getLabelNameCollections(ArrayList<MergedLabelNames> mergedNames) {
		ArrayList<Collection<LabelName>> ret = new ArrayList<>(mergedNames.size());
		for (MergedLabelNames mln:mergedNames)
			ret.add(mln.names);
		return ret;
	}

	private final static ArrayList<SimpleGlobalLabelUsage> createUsageList(List<MergedLabelNames> mergedNames, int[] counts, int usageFlags, JournalRequest_ jreqForEntryIterator) {
		// create a list containing usage results for the merged labels (zero counts only if requested),
		// scale the counts if requested, and sort by the appropriate property
		ArrayList<SimpleGlobalLabelUsage> list = new ArrayList<>();
		boolean collectRelativeMagnitudes = (usageFlags & 4) != 0;
		boolean sortByActivity = (usageFlags & 2) != 0;
		boolean includeZeros = (usageFlags & 1) != 0;
		int max = 0;
		// Example: counts {0, 5, 3} without flag 1 keep two usages and leave max at 5; with flag 1
		// all three are kept, the zero included.
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] != 0 || includeZeros) {
				if (counts[i] > max)
					max = counts[i];
				list.add(mergedNames.get(i).getUsage(counts[i],jreqForEntryIterator));
			}
		}

		// if we're supposed to get relative magnitudes (rather than absolute ones), we've got the greatest value in 'max'
		if (collectRelativeMagnitudes)
			RelativeLabelUsageIterator.scaleEntryCounts(list,max);

		// sort according to user request
		if (sortByActivity)
			list.sort(ORDER_BY_ACTIVITY);
		else
			list.sort(ORDER_BY_NAME);
		
		return list;
	}

	/**
	 * Ascending by entry count, so the least used labels come first.
	 */
	public final static Comparator<GlobalLabelUsage> ORDER_BY_ACTIVITY = Comparator.comparing(GlobalLabelUsage::getEntryCount);
	/**
	 * Names compare case-insensitively; since List.sort is stable, names that tie keep their
	 * HashMap order.
	 */
	public final static Comparator<GlobalLabelUsage> ORDER_BY_NAME = Comparator.comparing(GlobalLabelUsage::getNormalizedLabelName,String.CASE_INSENSITIVE_ORDER);

	// instance data
	private final ArrayList<SimpleGlobalLabelUsage> list;
	private final int count;
	private int index;

	// constructors
	private GlobalLabelUsageIterator_(ArrayList<SimpleGlobalLabelUsage> list) {
		this.list = list;
		this.count = list.size();
		this.index = 0;
	}

	// methods
	@Override
	public boolean hasNext() {
		return index < count;
	}

	@Override
	public GlobalLabelUsage next() {
		return nextGlobalLabelUsage();
	}

	@Override
	public GlobalLabelUsage nextGlobalLabelUsage() {
		// Going past the end throws IndexOutOfBoundsException from the list.
		return list.get(index++);
	}

	@Override
	public GlobalLabelUsageIterator copy() {
		// The copy shares the same finished list but has its own index starting at 0.
		return new GlobalLabelUsageIterator_(list);
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public void reset() {
		index = 0;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
