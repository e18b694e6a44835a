/*
 * Loops a template body over per-label activity, where each entry gives a label's entry, added and
 * removed counts. getValues picks what to measure: the labels attribute first, then the scope's
 * current label group, then the whole journal. It can reorder the journal's results by up to four
 * sort attributes. modifyScope exposes each LabelActivity as the current label name plus integer
 * count properties. Sorting is done in memory by draining the journal's iterator into a list.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.CollectionLabelActivityIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.tag.LabelNameTag;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ComparatorsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LabelActivityTag extends IteratorLoopTag<LabelActivity, LabelActivityTag.Results>
{
	/**
	 * Wraps an already-built iterator; iterator() hands back that same object on every call, with
	 * no reset between calls.
	 */
	public static final class Results implements Iterable<LabelActivity>
	{
		private final LabelActivityIterator labelActivity;

		private Results(LabelActivityIterator labelActivity)
		{
			this.labelActivity = labelActivity;
		}

		@Override
		public final LabelActivityIterator iterator()
		{
			return labelActivity;
		}
	}

	/**
	 * Numeric sort codes produced by parseSortAttribute and mapped to comparators by
	 * getComparator(int); SORT_NONE maps to no comparator.
	 */
	public static final int SORT_NONE        = 0;
	public static final int SORT_LABEL_ASC   = 1;
	public static final int SORT_LABEL_DESC  = 2;
	public static final int SORT_TOTAL_ASC   = 3;
	public static final int SORT_TOTAL_DESC  = 4;
	public static final int SORT_ADDED_ASC   = 5;
	public static final int SORT_ADDED_DESC  = 6;
	public static final int SORT_REMOVED_ASC = 7;
	public static final int SORT_REMOVED_DESC = 8;

	public static final String ATTR_LABELS = "labels";
	public static final String ATTR_INCLUDE_ZEROS = "includezeros";
	public static final String ATTR_SORT1 = "sort1";
	public static final String ATTR_SORT2 = "sort2";
	public static final String ATTR_SORT3 = "sort3";
	public static final String ATTR_SORT4 = "sort4";
	/**
	 * Values accepted by the sort1 to sort4 attributes, where a leading + means ascending and -
	 * means descending.
	 */
	public static final String ATTR_SORT_LABEL_ASC = "+label";
	public static final String ATTR_SORT_LABEL_DESC = "-label";
	public static final String ATTR_SORT_TOTAL_ASC = "+total";
	public static final String ATTR_SORT_TOTAL_DESC = "-total";
	public static final String ATTR_SORT_ADDED_ASC = "+added";
	public static final String ATTR_SORT_ADDED_DESC = "-added";
	public static final String ATTR_SORT_REMOVED_ASC = "+removed";
	public static final String ATTR_SORT_REMOVED_DESC = "-removed";

	public static final LabelActivityIterator getSortedLabelActivity(LabelActivityIterator iter,
																	 int sort1,
																	 int sort2,
																	 int sort3,
																	 int sort4)
	{
		// When no comparator results, the iterator is returned as is and keeps the journal's
		// order. Otherwise every element is read into a list, sorted and rewrapped.
		Comparator<LabelActivity> comp = getComparator(sort1, sort2, sort3, sort4);
		if (comp != null)
		{
			List<LabelActivity> list = new ArrayList<>();
			CollectionsUtil.addFromIterator(iter, list);
			list.sort(comp);
			return new CollectionLabelActivityIterator(list);
		}
		return iter;
	}

	/**
	 * Unrecognized codes and SORT_NONE give null and are skipped, so the list handed to
	 * createCompositeComparator keeps the order sort1 to sort4 with the gaps removed. For example,
	 * sort1 unset and sort2 = -total give a list holding only the descending total comparator.
	 */
	private static final Comparator<LabelActivity> getComparator(int sort1,
			                                                     int sort2,
			                                                     int sort3,
			                                                     int sort4)
	{
	    // A list to hold the comparators
	    List<Comparator<LabelActivity>> list = new ArrayList<>();

	    // Add the sorts if they are not null
	    CollectionsUtil.addIfNotNull(getComparator(sort1), list);
	    CollectionsUtil.addIfNotNull(getComparator(sort2), list);
	    CollectionsUtil.addIfNotNull(getComparator(sort3), list);
	    CollectionsUtil.addIfNotNull(getComparator(sort4), list);

	    // Let the comparator util create a composite
	    return ComparatorsUtil.createCompositeComparator(list);
	}

	private static final Comparator<LabelActivity> projectComparator()
	{
		return Comparator.comparing((LabelActivity result) -> result.getLabelName().getProject());
	}

	/**
	 * Orders by project first and label name second. Descending reverses both keys, so -label puts
	 * the last project first and, within it, the last label name first.
	 */
	private static final Comparator<LabelActivity> projectAndLabelNameComparator(boolean reversed)
	{
		// A project comparator that is reversed if we want descending order
		Comparator<LabelActivity> proj = projectComparator();
		if (reversed)
		{
			proj = proj.reversed();
		}
		// A comparator on the label name, reversed if we want descending order
		Comparator<LabelActivity> labelName = Comparator.comparing(LabelActivity::getLabelName);
		if (reversed)
		{
			labelName = labelName.reversed();
		}
		return proj.thenComparing(labelName);
	}

	/**
	 * Codes outside 1 to 8, including SORT_NONE, match no case and return null.
	 */
	private static final Comparator<LabelActivity> getComparator(int sort)
	{
		Comparator<LabelActivity> comparator = null;
		switch (sort)
		{
		case SORT_LABEL_ASC:
			comparator = projectAndLabelNameComparator(false);
			break;

		case SORT_LABEL_DESC:
			comparator = projectAndLabelNameComparator(true);
			break;

		case SORT_TOTAL_ASC:
			comparator = Comparator.comparing(LabelActivity::getEntryCount);
			break;

		case SORT_TOTAL_DESC:
			comparator = Comparator.comparing(LabelActivity::getEntryCount).reversed();
			break;

		case SORT_ADDED_ASC:
			comparator = Comparator.comparing(LabelActivity::getAddedCount);
			break;

		case SORT_ADDED_DESC:
			comparator = Comparator.comparing(LabelActivity::getAddedCount).reversed();
			break;

		case SORT_REMOVED_ASC:
			comparator = Comparator.comparing(LabelActivity::getRemovedCount);
			break;

		case SORT_REMOVED_DESC:
			comparator = Comparator.comparing(LabelActivity::getRemovedCount).reversed();
			break;
		}
		return comparator;
	}

	/**
	 * Blank and unrecognized values both give SORT_NONE. Matching is exact and case-sensitive, so
	 * "+Total", or "total" without a sign, is ignored rather than rejected.
	 */
	private static final int parseSortAttribute(String sort)
	{
		if (StringUtils.isBlank(sort))
		{
			return SORT_NONE;
		}

		int retval = SORT_NONE;
		switch (sort)
		{
		case ATTR_SORT_ADDED_ASC:
			retval = SORT_ADDED_ASC;
			break;

		case ATTR_SORT_ADDED_DESC:
			retval = SORT_ADDED_DESC;
			break;

		case ATTR_SORT_REMOVED_ASC:
			retval = SORT_REMOVED_ASC;
			break;

		case ATTR_SORT_REMOVED_DESC:
			retval = SORT_REMOVED_DESC;
			break;

		case ATTR_SORT_TOTAL_ASC:
			retval = SORT_TOTAL_ASC;
			break;

		case ATTR_SORT_TOTAL_DESC:
			retval = SORT_TOTAL_DESC;
			break;

		case ATTR_SORT_LABEL_ASC:
			retval = SORT_LABEL_ASC;
			break;

		case ATTR_SORT_LABEL_DESC:
			retval = SORT_LABEL_DESC;
			break;
		}

		return retval;
	}

	@Override
	protected Results getValues(Scope scope, Scope localScope)
	{
		final CJournalRequest jreq = scope.getCurrentJournalRequest();
		final Context context = scope.getContext();
		final Journal journal = context.getJournal();
		// Example: sort1 = "-total" and sort2 = "+label" parse to 4 and 1, ordering by entry count
		// descending, with project and label name ascending as the next comparator.
		final int sort1 = parseSortAttribute(getAttributeValue(ATTR_SORT1, scope));
		final int sort2 = parseSortAttribute(getAttributeValue(ATTR_SORT2, scope));
		final int sort3 = parseSortAttribute(getAttributeValue(ATTR_SORT3, scope));
		final int sort4 = parseSortAttribute(getAttributeValue(ATTR_SORT4, scope));

		final boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope), false);
		// Only the include-zeros bit, value 1, is passed here; this tag sets no activity or cloud
		// flags.
		final int usageFlags = includeZeros ? 1 : 0;

		final String labels = getAttributeValue(ATTR_LABELS, scope);
		final LabelGroup group;
		// An explicit labels attribute wins over a label group in the scope. With neither, the
		// activity covers the whole journal request.
		if (labels != null)
		{
			LabelName[] labelNames;
			try
			{
				labelNames = context.getRapidSelector().parseLabelNames(labels, jreq.getProject());
			}
			catch (final UnrecognizedLabelException e)
			{
				// A label name the rapid selector cannot recognize makes getValues log a warning
				// and return null instead of a Results.
				logWarning(scope, e, "Failed to identify label names for labelactivity tag");
				return null;
			}
			return new Results(getSortedLabelActivity(journal.getLabelActivity(labelNames, jreq, usageFlags),
													  sort1,
													  sort2,
													  sort3,
													  sort4));
		}
		else if ((group = scope.getCurrent(LabelGroup.class)) != null)
		{
			return new Results(getSortedLabelActivity(journal.getLabelActivity(group, jreq, usageFlags),
													  sort1,
													  sort2,
													  sort3,
													  sort4));
		}
		else
		{
			return new Results(getSortedLabelActivity(journal.getLabelActivity(jreq, usageFlags),
													  sort1,
													  sort2,
													  sort3,
													  sort4));
		}
	}

	@Override
	protected void modifyScope(Scope scope, Results values, LabelActivity current, int loopCounter)
	{
		// count and count.current both receive the entry count; added and removed come from their
		// own counts, alongside the current label name.
		final int count = current.getEntryCount();
		LabelNameTag.setCurrentLabelName(scope, current.getLabelName());
		scope.putIntProperty("labelname.count", count);
		scope.putIntProperty("labelname.count.current", count);
		scope.putIntProperty("labelname.count.added", current.getAddedCount());
		scope.putIntProperty("labelname.count.removed", current.getRemovedCount());
	}
}
