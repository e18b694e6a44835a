package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.GlobalLabelUsage;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.iter.GlobalLabelUsageIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Tag implementation that lets you iterate over labels (by group) using the
 * label usage of the Journal itself, rather than a Filter.
 */
public class GlobalLabelUsageTag extends LoopTag {

	public static final String ATTR_LABEL_GROUP_NAME = "group";

	public static final String VAR_GLOBAL_USAGE_LABELNAMES = "globallabelusage.labelnames";
	public static final String VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME = "globallabelusage.labelname.shortname";
	public static final String VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT = "globallabelusage.labelname.rapidselectorformat";

	//
	// url generation shortcut, so you don't need to use the UrlGenerator tag
	public static final String VAR_GLOBAL_USAGE_LABELNAMES_URL = "globallabelusage.labelnames.url";

	public GlobalLabelUsageTag(Configuration config) {
		super(config);
	}

	@Override
	public void eval(final Scope scope, final PrintWriter out)
			throws IOException {

		//
		// build-up dynamic journal / labelusage params from the
		// config

		// flags: 1 = include empty, 2 = sort by active, 4 = for cloud view
		final boolean includeZeros = NativeTypeConversion.stringToBoolean(
				getAttributeValue("includezeros", scope, null), false);
		// Flags are combined bitwise: 1 includes zero-count labels, 2 sorts by activity, 4
		// prepares cloud output.
		int usageFlags = (includeZeros ? 1
				: 0);

		final boolean forCloud = NativeTypeConversion.stringToBoolean(
				getAttributeValue("cloud", scope, null), false);
		// Only the exact string "active" turns on activity sorting.
		if ("active".equals(getAttributeValue("sort", scope, null))) {
			usageFlags |= 2;
		}
		if (forCloud) {
			usageFlags |= 4;
		}

		// label group name
		final String labelGroupName = getAttributeValue(ATTR_LABEL_GROUP_NAME,
				scope, LabelType.TOPIC.name);

		//
		// Attempt to load label usage from the journal...
		int loopcounter = 0;

		final GlobalLabelUsageIterator iter = scope.getContext().getJournal()
				.getLabelUsage(scope.getCurrentJournalRequest(),
						scope.getContext().getJournal()
						.getProjects(scope.getContext()).getRead(),
						labelGroupName, usageFlags);

		// One child scope is reused for every row, so variables left from earlier rows stay until
		// overwritten.
		Scope s = scope.create(this);

		if (iter != null) {
			// Skip is applied before counting; loopcounter then counts only rows after the skipped
			// ones.
			applySkipAttribute(scope, iter);
			final int max = getMaxAttribute(scope);

			while (iter.hasNext()) {
				final GlobalLabelUsage labelusage = iter
						.nextGlobalLabelUsage();

				// The counter goes up before the check, so evalNones sees how many rows were
				// attempted, including the one that stopped the loop.
				if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
					break;
				}

				// for the rapid selector set of variables
				s.setVariable("labelname.count",
						String.valueOf(labelusage.getEntryCount()));

				// globallabelusage.labelname.rapidselectorformat is normalized
				// label name in the rapidselector format...
				s.setVariable(VAR_GLOBAL_USAGE_LABELNAME_RS_FORMAT,
						labelusage.getNormalizedLabelName());

				// globallabelusage.labelname.shortname is the original
				// label name (with capitalization)... only use the first
				// label name, if there are multiple normalized forms.
				s.setVariable(VAR_GLOBAL_USAGE_LABELNAME_SHORTNAME,
						labelusage.getLabelNames().next().getShortName());

				// labelusage.getLabelNames() returns all possible shortNames
				// that match the input name, just provide them in case they
				// choose to iterate them instead.
				s.setVariable(VAR_GLOBAL_USAGE_LABELNAMES,
						labelusage.getLabelNames());

				// generate a selector URL for convenience
				s.setVariable(
						VAR_GLOBAL_USAGE_LABELNAMES_URL,
						scope.getCurrentUrlGenerator().rapidSelector(
								"::*:" + labelusage.getNormalizedLabelName()));

				// The relative count is set only in cloud mode and may keep an earlier value in a
				// shared scope otherwise.
				if (forCloud)
					s.setVariable("labelname.relativecount",
							String.valueOf(labelusage.getRelativeEntryCount()));

				// labelname.entries presents the entries the label is used on.
				s.setVariable("labelname.entries", labelusage.getEntries());

				// Evaluate the children.
				evalChildren(s, out);
			}
		}

		// Evaluate the none children (if necessary).
		evalNones(loopcounter, s, out);
	}
}
