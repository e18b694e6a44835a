/*
 * Loops over LabelUsage results from the journal and exposes each one to the tag's children.
 * Attribute values are first combined into a bit set of usage flags. The label source is then
 * chosen in order: a parsed "labels" attribute, else the LabelGroup in the "current.LabelGroup"
 * variable, else the whole current journal request. Each iteration stores the label name, its
 * entries and its count as a string in a child scope, plus a relative count when "cloud" is true,
 * before evaluating children.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelUsage;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The LabelUsageTag class allows for the iteration over LabelUsage objects.
 *
 */
public class LabelUsageTag extends LoopTag {
	public LabelUsageTag(Configuration config)
	{
		super(config);
	}

	public static final String ATTR_LABELS = "labels";
	public static final String ATTR_INCLUDE_ZEROS = "includezeros";
	public static final String ATTR_SORT = "sort";
	public static final String ATTR_CLOUD = "cloud";
	public static final String VAR_LABELNAME_COUNT = "labelname.count";
	public static final String VAR_LABELNAME_ENTRIES = "labelname.entries";
    public static final String VAR_LABELNAME_RELATIVE_COUNT = "labelname.relativecount";
    
	public void eval(Scope scope, PrintWriter out) throws IOException {
		LabelUsageIterator iter = null;
		int loopcounter = 0;
		CJournalRequest jreq = scope.getCurrentJournalRequest();
        Context context = scope.getContext();

        // usage flags: 1 = include zeros, 2 = sort active, 4 = for cloud
        boolean includeZeros = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_INCLUDE_ZEROS, scope, null), false);
        // Flags are combined with OR; for example, includezeros="true", sort="active" and
        // cloud="false" give 1 | 2 = 3.
        int usageFlags = includeZeros ? 1 : 0;
        
        boolean forCloud = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_CLOUD, scope, null), false);

        if ("active".equals(getAttributeValue(ATTR_SORT, scope, null))) {
        	usageFlags |= 2;
        }

        if (forCloud)
        {
            usageFlags |= 4;
        }
        String labels = getAttributeValue(ATTR_LABELS, scope, null);
		if (labels != null) {
			LabelName[] l = null;
            try {
                l = context.getRapidSelector().parseLabelNames(labels, jreq.getProject());
            } catch (UnrecognizedLabelException e) {
                // A label list that cannot be parsed is only logged to the sdl debug stream. iter
                // stays null, so no children run and evalNones sees a count of zero.
                e.printStackTrace(Debug.sdl);
            }
			if (l != null) {
				iter = context.getJournal().getLabelUsage(l, jreq, usageFlags);
			}
		} else {
			try {
				// A variable holding something other than a LabelGroup raises ClassCastException,
				// which is swallowed so that the request-wide usage below is used instead.
				LabelGroup group = (LabelGroup)scope.getVariable("current.LabelGroup");
				if (group != null) {
					iter = context.getJournal().getLabelUsage(group, jreq, usageFlags);
				}
			} catch (ClassCastException e) {}
			if (iter == null) {
				iter = context.getJournal().getLabelUsage(jreq, usageFlags);
			}
		}
		Scope s = scope.create(this);
		if (iter != null) {
	        applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);
			while (iter.hasNext()) {
				LabelUsage labelusage = iter.nextLabelUsage();
				if (shouldContinueLoop(loopcounter++, iter, s, max)) {
					// Values are set on the child scope s, so only this tag's children see them;
					// the counts are stored as strings.
					s.setVariable(LabelNameTag.VAR_CURRENT_LABELNAME, labelusage.getLabelName());
					s.setVariable(VAR_LABELNAME_ENTRIES, labelusage.getEntries());
					s.setVariable(VAR_LABELNAME_COUNT, String.valueOf(labelusage.getEntryCount()));
					if (forCloud) {
					    s.setVariable(VAR_LABELNAME_RELATIVE_COUNT, String.valueOf(labelusage.getRelativeEntryCount()));
					}
					evalChildren(s, out);
				} else {
					break;
				}
			}
		}
		evalNones(loopcounter, s, out);
	}
}
