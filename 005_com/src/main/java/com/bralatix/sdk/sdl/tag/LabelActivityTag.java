/*
 * Loops over label activity entries from the journal. Each entry exposes its label name and its
 * current, added and removed counts to the children as scope variables. The labels come from one
 * of three sources, tried in order: the labels attribute, the current label group variable, or
 * every label for the current journal request. Up to four sort keys and the includezeros flag go
 * to the journal query. The skip and max attributes then limit the loop, and the "none" content is
 * rendered when nothing was visited.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LabelActivity;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class LabelActivityTag extends LoopTag
{
	public LabelActivityTag(Configuration config)
	{
		super(config);
	}

	public	static	final	String		ATTR_LABELS		= "labels";
	public	static	final	String		ATTR_INCLUDE_ZEROS	= "includezeros";

	public	static	final	String		ATTR_SORT1		= "sort1";
	public	static	final	String		ATTR_SORT2		= "sort2";
	public	static	final	String		ATTR_SORT3		= "sort3";
	public	static	final	String		ATTR_SORT4		= "sort4";

	public	static	final	String		SORT_LABEL_ASC		= "+label";
	public	static	final	String		SORT_LABEL_DESC		= "-label";

	public	static	final	String		SORT_TOTAL_ASC		= "+total";
	public	static	final	String		SORT_TOTAL_DESC		= "-total";

	public	static	final	String		SORT_ADDED_ASC		= "+added";
	public	static	final	String		SORT_ADDED_DESC		= "-added";

	public	static	final	String		SORT_REMOVED_ASC	= "+removed";
	public	static	final	String		SORT_REMOVED_DESC	= "-removed";

	/**
	 * Internal sort codes that are passed to the journal; 0 means no sort is requested for that
	 * key.
	 */
	private static final int		NO_SORT			= 0;
	
	private static final int		SORT_LABEL_ASCE		= 1;
	private static final int		SORT_LABEL_DESCE	= 2;
	private static final int		SORT_TOTAL_ASCE		= 3;
	private static final int		SORT_TOTAL_DESCE	= 4;
	private static final int		SORT_ADDED_ASCE		= 5;
	private static final int		SORT_ADDED_DESCE	= 6;
	private static final int		SORT_REMOVED_ASCE	= 7;
	private static final int		SORT_REMOVED_DESCE	= 8;

	/**
	 * Maps a sort attribute to its code by exact, case-sensitive match. For example, "-total"
	 * gives 4, while null, "total" or any unknown text gives NO_SORT.
	 */
	private static final int parseSortAttribute (String sort)
	{
		int ret;
		if (sort == null)
		{
			ret = NO_SORT;
		}
		else if (sort.equals(SORT_LABEL_ASC))
		{
			ret = SORT_LABEL_ASCE;
		}
		else if (sort.equals(SORT_LABEL_DESC))
		{
			ret = SORT_LABEL_DESCE;
		}
		else if (sort.equals(SORT_TOTAL_ASC))
		{
			ret = SORT_TOTAL_ASCE;
		}
		else if (sort.equals(SORT_TOTAL_DESC))
		{
			ret = SORT_TOTAL_DESCE;
		}
		else if (sort.equals(SORT_ADDED_ASC))
		{
			ret = SORT_ADDED_ASCE;
		}
		else if (sort.equals(SORT_ADDED_DESC))
		{
			ret = SORT_ADDED_DESCE;
		}
		else if (sort.equals(SORT_REMOVED_ASC))
		{
			ret = SORT_REMOVED_ASCE;
		}
		else if (sort.equals(SORT_REMOVED_DESC))
		{
			ret = SORT_REMOVED_DESCE;
		}
		else
		{
			ret = NO_SORT;
		}
		return ret;
	}

	public void eval (Scope scope, PrintWriter out)
		throws IOException
	{
		int loopcounter = 0;
		LabelActivityIterator iter = null;

		CJournalRequest jreq = scope.getCurrentJournalRequest();
		Context context = scope.getContext();
		Journal journal = context.getJournal();
		// Keys sort1 to sort4 are passed to the journal in priority order; an unset key is sent as
		// NO_SORT.
		int sort1 = parseSortAttribute(getAttributeValue(ATTR_SORT1, scope, null));
		int sort2 = parseSortAttribute(getAttributeValue(ATTR_SORT2, scope, null));
		int sort3 = parseSortAttribute(getAttributeValue(ATTR_SORT3, scope, null));
		int sort4 = parseSortAttribute(getAttributeValue(ATTR_SORT4, scope, null));

		boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope, null), false);
		// flag 1 asks the journal to include labels with a zero count
		int usageFlags = includeZeros ? 1 : 0;

		String labels = getAttributeValue(ATTR_LABELS, scope, null);
		if (labels != null)
		{
			LabelName[] l = null;
			// An unrecognized label is logged to the SDL debug stream and leaves l null. No
			// iterator is then built, so only the "none" content can appear.
			try
			{
				l = context.getRapidSelector().parseLabelNames(labels, jreq.getProject());
			}
			catch (UnrecognizedLabelException e)
			{
				e.printStackTrace(Debug.sdl);
			}
			if (l != null)
			{
				iter = journal.getLabelActivity(l, jreq, usageFlags, sort1, sort2, sort3, sort4);
			}
		}
		else
		{
			LabelGroup group = null;
			// A current label group variable that is not a LabelGroup throws ClassCastException.
			// It is ignored, and the query falls back to all labels.
			try
			{
				group = (LabelGroup) scope.getVariable(LabelGroups.VAR_CURRENT_LABEL_GROUP);
				if (group != null)
				{
					iter = journal.getLabelActivity(group, jreq, usageFlags, sort1, sort2, sort3, sort4);
				}
			}
			catch (ClassCastException e)
			{
			}
			// Reached when no group is set or the group query returned null.
			if (iter == null)
			{
				iter = journal.getLabelActivity(jreq, usageFlags, sort1, sort2, sort3, sort4);
			}
		}

		Scope s = scope.create(this);

		if (iter != null) // otherwise none
		{
			// Skip is applied to the iterator itself, before the loop counts entries against max.
			applySkipAttribute(scope, iter);

			int max = getMaxAttribute(scope);

			while (iter.hasNext())
			{
				LabelActivity labelactivity = iter.nextLabelActivity();
				// The entry is read from the iterator before shouldContinueLoop decides;
				// loopcounter grows on every check, including the one that ends the loop.
				if (!shouldContinueLoop(loopcounter++, iter, s, max))
				{
					break;
				}
				else
				{
					// labelname.count and labelname.count.current both hold the entry count as
					// text.
					String current = String.valueOf(labelactivity.getEntryCount());

					LabelNameTag.setCurrentLabelName(s, labelactivity.getLabelName());

					s.setVariable("labelname.count", current);
					s.setVariable("labelname.count.current", current);
					s.setVariable("labelname.count.added", String.valueOf(labelactivity.getAddedCount()));
					s.setVariable("labelname.count.removed", String.valueOf(labelactivity.getRemovedCount()));

					evalChildren(s, out);
				}
			}
		}
		// loopcounter is 0 when there was no iterator or no entries, which is the case the "none"
		// content is meant for.
		evalNones(loopcounter, s, out);
	}
}
