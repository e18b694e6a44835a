/*
 * Loops a template body over label usage counted across the projects returned by
 * getProjects(context).getRead(), limited to one label group. getValues reads the tag attributes
 * into a GlobalLabelUsageProvider, whose iterator() runs the journal query with packed option
 * flags. modifyScope then publishes each GlobalLabelUsage as scope variables for the body. The
 * provider holds the journal request and options rather than results, so each iterator() call
 * queries the journal again.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public class GlobalLabelUsageTag extends IteratorLoopTag<GlobalLabelUsage, GlobalLabelUsageTag.GlobalLabelUsageProvider> {

	public static final String ATTR_LABEL_GROUP_NAME = "group";

	public static final String VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT = "globallabelusage.labelname.rapidselectorformat";
	public static final String VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME = "globallabelusage.labelname.shortname";
	public static final String VAR_GLOBAL_USAGE_LABELNAMES = "globallabelusage.labelnames";
	public static final String VAR_GLOBAL_USAGE_LABELNAMES_URL = "globallabelusage.labelnames.url";
	
	/**
	 * Immutable holder of the query options; iterating it calls getLabelUsage anew each time
	 * instead of replaying earlier results.
	 */
	public static final class GlobalLabelUsageProvider implements Iterable<GlobalLabelUsage>
	{
		private final CJournalRequest jrequest;
		private final String labelGroupName;
		private final boolean includeZeros, forTagCloud, sortByActivity;
		
		public GlobalLabelUsageProvider(CJournalRequest jrequest,
									    String labelGroupName,
		   					    	    boolean includeZeros,
		                                boolean forTagCloud,
		                                boolean sortByActivity)
		{
			this.jrequest = jrequest;
			this.labelGroupName = labelGroupName;
			this.includeZeros = includeZeros;
			this.forTagCloud = forTagCloud;
			this.sortByActivity = sortByActivity;
		}
		
		@Override
		public final GlobalLabelUsageIterator iterator()
		{
			final Context context = jrequest.getContext();
			return context.getJournal().getLabelUsage(jrequest,
			                             context.getJournal().getProjects(context).getRead(),
			                             labelGroupName,
			                             usageFlags());
		}
		
		/**
		 * @return whether the usage is intended for a tag cloud
		 */
		public final boolean isForTagCloud()
		{
			return forTagCloud;
		}

		/**
		 * Packs the options into the bit flags getLabelUsage takes: 1 for including zero counts, 2
		 * for sorting by activity, 4 for tag-cloud use. For example includeZeros and
		 * sortByActivity with no cloud give 1 | 2 = 3.
		 */
		private final int usageFlags()
		{
			int usageFlags = includeZeros ? 1 : 0;
			if (sortByActivity)
			{
				usageFlags |= 2;
			}
			if (forTagCloud)
			{
				usageFlags |= 4;
			}
			return usageFlags;
		}
	}
	
	@Override
	protected final GlobalLabelUsageProvider getValues(Scope scope, Scope localScope)
	{
		return new GlobalLabelUsageProvider(scope.getCurrentJournalRequest(),
											getLabelGroupName(scope),
									        includeZeros(scope),
									        isForTagCloud(scope),
									        sortByActivity(scope));
	}
	
	protected boolean includeZeros(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue("includezeros", scope), false);
	}
	
	protected boolean isForTagCloud(Scope scope)
	{
		return NativeTypeConversion.stringToBoolean(getAttributeValue("cloud", scope), false);
	}
	
	/**
	 * Only the exact, case-sensitive value "active" selects activity order; any other value or a
	 * missing attribute leaves the flag off.
	 */
	protected boolean sortByActivity(Scope scope)
	{
		if ("active".equals(getAttributeValue("sort", scope)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * With no group attribute the usage is limited to the topic label group.
	 */
	protected String getLabelGroupName(Scope scope)
	{
		return getAttributeValue(ATTR_LABEL_GROUP_NAME,
				                 scope,
				                 LabelType.TOPIC.name);
	}

	@Override
	protected void modifyScope(Scope scope,
			                   GlobalLabelUsageProvider values,
			                   GlobalLabelUsage current,
			                   int loopCounter)
	{
		scope.setVariable("labelname.count",
		                  String.valueOf(current.getEntryCount()));
		
		// Add the normalized label name, rapid selector format and the global label name URL
		scope.setVariable(VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT,
						  current.getNormalizedLabelName());

		// Takes the short name of the first label name only, so this line relies on each usage
		// yielding at least one label name.
		scope.setVariable(VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME,
		                current.getLabelNames().next().getShortName());

		scope.setVariable(VAR_GLOBAL_USAGE_LABELNAMES, current.getLabelNames());
		
		// The URL points at a rapid-selector query built by prefixing the normalized label name
		// with "::*:".
		scope.setVariable(VAR_GLOBAL_USAGE_LABELNAMES_URL, 
		          scope.getCurrentUrlGenerator().rapidSelector("::*:" + current.getNormalizedLabelName()));
		
		// If this is intended for a tag cloud then add the relative count
		if (values.isForTagCloud())
		{
			// Written only in cloud mode, the same option that set bit 4 in the query flags.
			scope.setVariable("labelname.relativecount",
			                  String.valueOf(current.getRelativeEntryCount()));		
		}
		
		scope.setVariable("labelname.entries",
		                  current.getEntries());
	}
}
