/*
 * Loops a template body over label usage for the current journal request. The labels are chosen
 * from the labels attribute, then the scope's current label group, then the whole request, in that
 * priority. getValues packs the includezeros, sort and cloud attributes into usage flags and wraps
 * the journal's iterator in a LabelUsageProvider. modifyScope publishes each LabelUsage as the
 * current label name and count variables.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public class LabelUsageTag extends IteratorLoopTag<LabelUsage, LabelUsageTag.LabelUsageProvider>
{
	public static final String ATTR_LABELS = "labels";
	public static final String ATTR_INCLUDE_ZEROS = "includezeros";
	public static final String ATTR_SORT = "sort";
	public static final String ATTR_CLOUD = "cloud";
	
	public static final String VAR_LABELNAME_COUNT = "labelname.count";
	public static final String VAR_LABELNAME_ENTRIES = "labelname.entries";
	public static final String VAR_LABELNAME_RELATIVE_COUNT = "labelname.relativecount";
	
	/**
	 * Holds one iterator. The first iterator() call returns it unchanged, and every later call
	 * runs reset() first, so the same object is handed out each time.
	 */
	public static final class LabelUsageProvider implements Iterable<LabelUsage>
	{
		private final LabelUsageIterator results;
		private final boolean forCloud;
		private boolean usedResults = false;
		
		public LabelUsageProvider(LabelUsageIterator results, boolean forCloud)
		{
			this.results = results;
			this.forCloud = forCloud;
		}
		
		@Override
		public final LabelUsageIterator iterator()
		{
			if (usedResults)
			{
				results.reset();
			}
			else
			{
				usedResults = true;
			}
			return results;
		}
		
		public final boolean forCloud() {
			return this.forCloud;
		}
	}
	
	@Override
	protected final LabelUsageProvider getValues(Scope scope, Scope localScope)
	{
		final CJournalRequest jreq = scope.getCurrentJournalRequest();
		final Context context = scope.getContext();
		final boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope), false);
		// Flags are 1 for include zeros, 2 for activity order when sort is exactly "active", and 4
		// for cloud. Example: includezeros and cloud both true with no sort give 1 | 4 = 5.
		int usageFlags = includeZeros ? 1 : 0;
		final boolean forCloud = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CLOUD, scope), false); 
		if ("active".equals(getAttributeValue(ATTR_SORT, scope)))
		{
			usageFlags |= 2;
		}
		if (forCloud)
		{
			usageFlags |= 4;
		}
		
		final String labels = getAttributeValue(ATTR_LABELS, scope);
		final LabelGroup group;
		if (labels != null)
		{
			LabelName[] labelNames;
			try
			{
				labelNames = context.getRapidSelector().parseLabelNames(labels, jreq.getProject());
			}
			catch (final UnrecognizedLabelException e)
			{
				// Unrecognized labels are logged with the raw attribute text and give null rather
				// than a provider.
				logWarning(scope, e, "Can't parse label names from '" + labels + "'");
				return null;
			}
			return new LabelUsageProvider(context.getJournal().getLabelUsage(labelNames, jreq, usageFlags), forCloud);
		}
		else if ((group = scope.getCurrent(LabelGroup.class)) != null)
		{
			return new LabelUsageProvider(context.getJournal().getLabelUsage(group, jreq, usageFlags), forCloud);
		}
		else
		{
			return new LabelUsageProvider(context.getJournal().getLabelUsage(jreq, usageFlags), forCloud);
		}
	}
	
	@Override
	protected void modifyScope(Scope scope, LabelUsageProvider values, LabelUsage current, int loopCounter)
	{
		scope.setCurrent(LabelName.class, current.getLabelName());
		scope.setVariable(VAR_LABELNAME_ENTRIES,
						  current.getEntries());
    	scope.putIntProperty(VAR_LABELNAME_COUNT, current.getEntryCount());
		// The relative count is set only for cloud loops, matching the cloud bit passed to the
		// query.
		if (values.forCloud())
		{
			scope.putIntProperty(VAR_LABELNAME_RELATIVE_COUNT, current.getRelativeEntryCount());
		}
	}
}
